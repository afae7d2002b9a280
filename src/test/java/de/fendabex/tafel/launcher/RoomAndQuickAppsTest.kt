/*
 * Checks the room and class pickers and the quick-app buttons. A pick in either list dialog must
 * store the choice and reload that day from the server. A quick app either starts an installed
 * launcher activity or opens a URL on the server. When the app is missing, it shows a toast and
 * starts nothing.
 */
package de.fendabex.tafel.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RoomAndQuickAppsTest : LauncherTestSupport() {

    @Test
    fun pickingARoomAndAClassReloadsTheirDay() {
        val activity = launch().get()
        click(activity.window.decorView, "Raum wählen")
        // Item 1 is Physik 1, the second room in the server's room list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        waitUntil { "Raum Physik 1" in texts(activity) }
        assertEquals("Physik 1", client.selectedRoom)
        assertTrue(texts(activity), "Jetzt: 5. Stunde 11:35–12:20 · 9c · Physik" in texts(activity))
        assertTrue(texts(activity), "Raumwechsel · Heute 6. Std · 9c Chemie · Fr. Aydin · Chemie 2 → R 108" in texts(activity))

        click(activity.window.decorView, "Klasse wählen")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)   // "10a" after "Klasse des Raums", 8b, 9c, 6a
        // The chosen class replaces the room's class, while the room stays Physik 1.
        waitUntil { "Unterricht · Klasse 10a" in texts(activity) }
        assertTrue(texts(activity), "Jetzt: 5. Stunde 11:35–12:20 · 10a · Informatik" in texts(activity))
        assertTrue(texts(activity), "Raum Physik 1" in texts(activity))
    }

    @Test
    fun quickAppsStartTheAppOrOpenTheWebAddressOrSaySo() {
        val geogebra = ComponentName("org.geogebra.android", "org.geogebra.android.Main")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Registering a MAIN/LAUNCHER activity for this package makes the package manager treat
        // the app as installed.
        packages.addActivityIfNotPresent(geogebra)
        packages.addIntentFilterForActivity(geogebra, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = launch().get()
        val screen = activity.window.decorView
        val started = shadowOf(activity)

        // Matched by prefix, since the button label goes on after the separator.
        click(screen, "GeoGebra · ")
        assertEquals(geogebra, started.nextStartedActivity.component)
        click(screen, "📁 Materialien")
        val web = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse(server.url + "/materialien"), web.data)
        // No app is registered for this entry, so nothing is started and a toast names it as
        // unavailable on this board.
        click(screen, "💾 Dateien")
        assertNull(started.nextStartedActivity)
        assertEquals("Dateien & USB-Stick ist auf dieser Tafel nicht verfügbar.", ShadowToast.getTextOfLatestToast())
    }
}
