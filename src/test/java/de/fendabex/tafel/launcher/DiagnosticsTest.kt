/*
 * Covers the diagnostics dialog of MainActivity. In the first test, a key pressed while the dialog
 * is open is captured and given an action, the mapping is saved, and a fresh launch must still use
 * it. In the second test, a chosen profile and the captured keys are uploaded, and the test checks
 * what the server recorded.
 */
package de.fendabex.tafel.launcher

import android.view.KeyEvent
import android.view.View
import de.fendabex.tafel.launcher.model.ButtonAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest : LauncherTestSupport() {

    @Test
    fun aCapturedKeyGetsAnActionThatTheHomeScreenKeeps() {
        val activity = launch().get()
        click(activity.window.decorView, "Diagnose")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val view = dialog.window!!.decorView
        assertTrue(texts(view), "Keine System-Eingänge gefunden." in texts(view))

        // KEYCODE_F12 is 142, so the capture line must read Key 142 with scan code 88.
        press(activity, KeyEvent.KEYCODE_F12, 88)
        assertTrue(texts(view), " · Key 142 · Scan 88 · " in texts(view))
        click(view, ButtonAction.TOGGLE_BLANK.label)
        click(view, "Zuweisen")
        press(activity, 139, 164)   // the freeze key: its mapping is replaced
        click(view, ButtonAction.HOME.label)
        click(view, "Zuweisen")
        click(view, "Speichern")
        dialog.dismiss()
        // The relaunch reads the saved profile, so the test first waits until the looper has
        // processed the dismissal.
        waitUntil { !dialog.isShowing }

        val restarted = launch().get()
        // The count checks that reassigning the 139/164 key replaced its entry rather than adding
        // a second one.
        assertEquals(6, restarted.state.profile.frontButtons.size)
        assertEquals(ButtonAction.HOME, restarted.state.profile.matchFrontButton(139, 164)?.action)
        val blank = blankOf(restarted)
        // F12 has to toggle the blank view on after the relaunch, so its mapping must have been
        // persisted and not only kept in the closed dialog.
        press(restarted, KeyEvent.KEYCODE_F12, 88)
        assertEquals(View.VISIBLE, blank.visibility)
    }

    @Test
    fun uploadSendsTheChosenProfileAndTheCaptures() {
        val activity = launch().get()
        click(activity.window.decorView, "Diagnose")
        val view = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        press(activity, KeyEvent.KEYCODE_F12, 88)
        click(view, "Promethean ActivPanel 9")
        click(view, "Hochladen")
        waitUntil { "Hochgeladen als Profil promethean_ap9" in texts(view) }
        // single() also checks that exactly one diagnostics upload reached the server.
        val upload = server.diagnostics.single()
        assertEquals("promethean_ap9", upload.getJSONObject("profile").getString("id"))
        assertEquals(88, upload.getJSONArray("captured_keys").getJSONObject(0).getInt("scanCode"))
        // No room was picked, so the upload carries R 204, the room the home screen loads by
        // default.
        assertEquals("R 204", upload.getString("room"))
    }
}
