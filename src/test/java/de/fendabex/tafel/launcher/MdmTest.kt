/*
 * Tests remote commands that arrive through the heartbeat. The server queues a command, the
 * launcher's heartbeat fetches it, and the launcher then posts an acknowledgement as executed or
 * failed. For an install, the test waits for the session's status broadcast, then resends that
 * intent with a final EXTRA_STATUS to play the installer's callback. Unknown command types and
 * downloads answered with 404 must be acknowledged as failed.
 */
package de.fendabex.tafel.launcher

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import de.fendabex.tafel.launcher.mdm.AppInstallStatusReceiver
import de.fendabex.tafel.launcher.ui.MainActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MdmTest : LauncherTestSupport() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Queues an install, lets the heartbeat deliver it and returns the session's status broadcast. */
    private fun installThroughHeartbeat(): Pair<String, Intent> {
        // 300,000 bytes, which the launcher must report as 0,3 MB, with a decimal comma.
        val apk = server.serveFile("geogebra.apk", ByteArray(300_000) { it.toByte() })
        // Queued before launch, so the first heartbeat already returns the command.
        val id = server.queueCommand(client.deviceId, "install_app", JSONObject().put("url", apk).put("label", "GeoGebra"))
        launch()
        // A status broadcast means the file was downloaded and an installer session was committed.
        waitUntil { shadowOf(app).broadcastIntents.any { it.action == AppInstallStatusReceiver.ACTION_INSTALL_STATUS } }
        // Robolectric's session reports its commit at once, without a status: that is read as a failure
        waitUntil { server.acks[id] != null }
        // The last status broadcast is returned so each test can resend it with the final status
        // it wants.
        return id to shadowOf(app).broadcastIntents.last { it.action == AppInstallStatusReceiver.ACTION_INSTALL_STATUS }
    }

    @Test
    fun heartbeatDeliversAnInstallAndSuccessIsAcknowledged() {
        // Set before launch, so the first heartbeat must report this room.
        client.selectedRoom = "R 108"
        val (id, status) = installThroughHeartbeat()
        // first() is the heartbeat sent at launch.
        val heartbeat = server.heartbeats.first()
        assertEquals("R 108", heartbeat.getString("room"))
        assertEquals("clevertouch_ce86sg", heartbeat.getString("profile_id"))
        assertEquals("android", heartbeat.getString("active_input"))
        assertTrue(heartbeat.has("volume") && heartbeat.getBoolean("screen_on") && heartbeat.getJSONObject("hardware_info").has("model"))
        // Advancing the looper clock by one interval triggers the next heartbeat without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.HEARTBEAT_INTERVAL_MS))
        waitUntil { server.heartbeats.size == 2 }
        assertEquals(id, status.getStringExtra(AppInstallStatusReceiver.EXTRA_COMMAND_ID))
        assertEquals("0,3", status.getStringExtra(AppInstallStatusReceiver.EXTRA_SIZE_MB))

        // The ack map keeps only the last acknowledgement per command, so this success result
        // replaces the earlier failed one.
        app.sendBroadcast(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitUntil { server.acks[id]?.getString("status") == "executed" }
        // The success text is sent in the error_message field.
        assertEquals("App GeoGebra (0,3 MB) lautlos im Hintergrund installiert.", server.acks[id]?.getString("error_message"))
    }

    @Test
    fun aFailedSessionIsAcknowledgedAsFailed() {
        val (id, status) = installThroughHeartbeat()
        app.sendBroadcast(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"))
        waitUntil { server.acks[id]?.getString("error_message") == "Installation fehlgeschlagen: INSTALL_FAILED_INVALID_APK" }
        assertEquals("failed", server.acks[id]?.getString("status"))
    }

    @Test
    fun unknownCommandsAndFailedDownloadsAreAcknowledgedAsFailed() {
        val reboot = server.queueCommand(client.deviceId, "reboot", JSONObject())
        // No file is registered under this name, so the download gets the server's 404.
        val missing = server.queueCommand(client.deviceId, "install_app", JSONObject().put("url", server.url + "/files/fehlt.apk").put("label", "Fehlt"))
        launch()
        // Both commands come in the same heartbeat, and each must be acknowledged under its own
        // id.
        waitUntil { server.acks.containsKey(reboot) && server.acks.containsKey(missing) }
        assertEquals("Unbekannter Befehl: reboot", server.acks[reboot]?.getString("error_message"))
        assertEquals("failed", server.acks[missing]?.getString("status"))
        assertTrue(server.acks[missing]!!.getString("error_message").startsWith("Installation von Fehlt nicht möglich"))
    }
}
