/*
 * Exercises input selection and front-button keys on MainActivity. Clicking an input previews it,
 * and the internal input can open the board page as a VIEW intent. The input key cycles through
 * connected inputs, while the freeze, blank and home keys change the preview, the overlay and open
 * dialogs. Each press() sends one key-down carrying both a key code and a scan code, matching what
 * the profile's front-button mappings are looked up by.
 */
package de.fendabex.tafel.launcher

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InputsAndButtonsTest : LauncherTestSupport() {

    @Test
    fun choosingAnInputPreviewsItAndTheInternalOneOpensTheTafel() {
        val activity = launch().get()
        // Clicking an external input makes it the active one and shows a preview placeholder while
        // that preview is being set up.
        click(activity.window.decorView, "Einschub-PC (OPS)")
        assertEquals("ops", activity.activeInputId)
        assertTrue(texts(activity), "Vorschau von Einschub-PC (OPS) wird aufgebaut …" in texts(activity))

        click(activity.window.decorView, "Tafel-System (Android)")
        assertTrue(texts(activity), "System-Vorschau (Tafel-System (Android))" in texts(activity))
        // The board page must be opened as ACTION_VIEW on the server URL with a trailing slash.
        click(activity.window.decorView, "Tafel auf gewählten Eingang umschalten")
        val tafel = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tafel.action)
        assertEquals(Uri.parse(server.url + "/"), tafel.data)
    }

    @Test
    fun theInputButtonCyclesThroughTheConnectedInputs() {
        val activity = launch().get()
        // 178/249 is the input button of the default profile. press returns dispatchKeyEvent's
        // result, which is true only when the key was consumed.
        assertTrue(press(activity, 178, 249))
        assertEquals("ops", activity.activeInputId)
        assertTrue(texts(activity), "▶ Einschub-PC (OPS)" in texts(activity))
        repeat(3) { press(activity, 178, 249) }
        assertEquals("android", activity.activeInputId)   // usbc1 is followed by android: hdmi2 has no signal
    }

    @Test
    fun freezeHoldsThePreviewBlankCoversTheScreenAndHomeClosesDialogs() {
        val activity = launch().get()
        click(activity.window.decorView, "Einschub-PC (OPS)")
        // 139/164 freezes the preview, so switching input while frozen must not replace it. The
        // second press unfreezes it and shows the current input.
        press(activity, 139, 164)
        assertTrue("Vorschau eingefroren" in texts(activity))
        click(activity.window.decorView, "Tafel-System (Android)")
        assertFalse("System-Vorschau" in texts(activity))
        press(activity, 139, 164)
        assertTrue(texts(activity), "System-Vorschau (Tafel-System (Android))" in texts(activity) && "eingefroren" !in texts(activity))

        val blank = blankOf(activity)
        // 140/152 toggles the overlay on and then off again; blankOf finds that overlay by its
        // position in the layout.
        press(activity, 140, 152)
        assertEquals(View.VISIBLE, blank.visibility)
        press(activity, 140, 152)
        assertEquals(View.GONE, blank.visibility)

        click(activity.window.decorView, "Raum wählen")
        // Key code 3 is KEYCODE_HOME. It must close the room dialog that is still open.
        press(activity, 3, 102)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun anUnmappedKeyKeepsTheDefaultHandling() {
        val activity = launch().get()
        // An unmapped key must return false, so the system's default handling applies, and it must
        // leave the active input unchanged.
        assertFalse(press(activity, KeyEvent.KEYCODE_A, 30))
        assertEquals("android", activity.activeInputId)
    }
}
