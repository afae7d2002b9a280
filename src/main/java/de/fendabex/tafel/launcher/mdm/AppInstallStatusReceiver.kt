/*
 * Handles the result broadcasts of PackageInstaller sessions that are tagged with this receiver's
 * own action. The intent also carries a command ID, a label and a size as extras. When the user
 * must confirm, the receiver starts the system's confirmation screen. On success or failure it
 * shows a toast and sends an acknowledgement for the command through CentralServerClient, but only
 * when a command ID is present.
 */
package de.fendabex.tafel.launcher.mdm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast

import de.fendabex.tafel.launcher.network.CentralServerClient

class AppInstallStatusReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AppInstallStatus"
        /**
         * onReceive ignores every broadcast whose action is not exactly this string.
         */
        const val ACTION_INSTALL_STATUS = "de.fendabex.tafel.launcher.ACTION_INSTALL_STATUS"
        const val EXTRA_COMMAND_ID = "command_id"
        const val EXTRA_LABEL = "label"
        const val EXTRA_SIZE_MB = "size_mb"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_INSTALL_STATUS) {
            // A missing status extra defaults to STATUS_FAILURE, so such a broadcast takes the
            // failure branch.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
            // An absent command ID becomes blank, which suppresses both acknowledgements below.
            val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: ""
            val label = intent.getStringExtra(EXTRA_LABEL) ?: "App"
            val sizeMb = intent.getStringExtra(EXTRA_SIZE_MB) ?: ""

            Log.i(TAG, "Installations-Ergebnis empfangen: status=$status, message=$message, commandId=$commandId, label=$label")

            // A new client is created for each broadcast. It is only used in the success and
            // failure branches.
            val centralClient = CentralServerClient(context)

            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    Log.i(TAG, "Benutzerinteraktion für $label erforderlich (Gerät ist kein Device Owner).")
                    // Standard-Installer Flow: Intent für UI Dialog starten
                    val userActionIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From API 33 the typed overload is used. Older releases fall back to the
                        // untyped one below.
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }

                    // If the confirmation intent is missing, nothing happens, and no
                    // acknowledgement is sent in this branch.
                    if (userActionIntent != null) {
                        // A receiver's context is not an Activity, so the confirmation screen must
                        // be started in a new task.
                        userActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(userActionIntent)
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    Log.i(TAG, "Lautlose Installation von $label erfolgreich abgeschlossen.")
                    Toast.makeText(context, "MDM: $label erfolgreich im Hintergrund aktualisiert.", Toast.LENGTH_SHORT).show()

                    // Success is acknowledged as "executed", and the errorMessage field carries a
                    // success text that includes the reported size in MB.
                    if (commandId.isNotBlank()) {
                        centralClient.sendAckCommandAsync(
                            commandId = commandId,
                            status = "executed",
                            errorMessage = "App $label ($sizeMb MB) lautlos im Hintergrund installiert."
                        )
                    }
                }
                else -> {
                    // When the installer gives no message, the numeric status code is reported
                    // instead. A broadcast with no status and no message therefore shows the
                    // default STATUS_FAILURE code.
                    val errorMsg = message.ifBlank { "Statuscode $status" }
                    Log.e(TAG, "Installation von $label fehlgeschlagen: $errorMsg")
                    Toast.makeText(context, "MDM: Fehler bei Installation von $label: $errorMsg", Toast.LENGTH_LONG).show()

                    // Failures are acknowledged as "failed" with the same text that the toast
                    // shows.
                    if (commandId.isNotBlank()) {
                        centralClient.sendAckCommandAsync(
                            commandId = commandId,
                            status = "failed",
                            errorMessage = "Installation fehlgeschlagen: $errorMsg"
                        )
                    }
                }
            }
        }
    }
}
