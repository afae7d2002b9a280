package de.fendabex.tafel.launcher.ui

import android.app.AlertDialog

/**
 * Forwards a registration result, with the dialog and three strings, to MainActivity.
 */
class BoardRegistrationResultHandler(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val first: String,
    private val second: String,
    private val third: String
) : (Any?) -> Any? {
    /**
     * The argument must be a kotlin.Result<String>; anything else fails the unchecked cast when
     * the result is read.
     */
    override fun invoke(p: Any?): Any? {
        return activity.handleBoardRegistrationResult(
            dialog,
            first,
            second,
            third,
            p as kotlin.Result<String>
        )
    }
}
