package de.fendabex.tafel.launcher.ui

import android.app.AlertDialog

/**
 * Forwards a registration result, with the dialog, school name, room and board name, to
 * MainActivity.
 */
class BoardRegistrationResultHandler(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val schoolName: String,
    private val room: String,
    private val boardName: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        return activity.handleBoardRegistrationResult(
            dialog,
            schoolName,
            room,
            boardName,
            result
        )
    }
}
