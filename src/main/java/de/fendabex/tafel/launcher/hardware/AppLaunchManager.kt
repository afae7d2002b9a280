package de.fendabex.tafel.launcher.hardware

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Starts the board's apps: the installed package, else its web address (a path is taken relative
 * to the central server's address).
 */
class AppLaunchManager(
    private val context: Context,
    private val serverUrl: () -> String
) {

    /** Opens the Tafel app, or its web version on the server when the app is missing. */
    fun openTafelBoard(): Boolean = openApp(TAFEL_PACKAGE, "/")

    /** Returns false when neither the package nor a web address can be opened. */
    fun openApp(packageName: String, webUrl: String): Boolean {
        // A blank package name skips the package lookup, so only the web address is tried.
        val launchIntent = packageName.takeIf { it.isNotBlank() }
            ?.let { context.packageManager.getLaunchIntentForPackage(it) }
        val intent = launchIntent ?: webUrl.takeIf { it.isNotBlank() }?.let {
            val address = if (it.startsWith("/")) serverUrl().trimEnd('/') + it else it
            Intent(Intent.ACTION_VIEW, Uri.parse(address))
        } ?: return false
        return try {
            // NEW_TASK is needed because the context need not be an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        const val TAFEL_PACKAGE = "de.fendabex.tafel.board"
    }
}
