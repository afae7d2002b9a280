/*
 * Checks what MainActivity shows against BoardControlStandIn. This covers the room's lessons,
 * changes, announcements and input state, and the fallback to saved or built-in data when the
 * server URL points at a closed port. It also covers board registration, including a rejected
 * password. Each launch() waits for the online or offline status line. The screen is read as the
 * newline-joined texts of all TextViews.
 */
package de.fendabex.tafel.launcher

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import de.fendabex.tafel.launcher.model.BoardProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : LauncherTestSupport() {

    @Test
    fun showsTheRoomsDayFromTheServer() {
        // The screen text has one line per TextView, so each check is a substring match on the
        // whole window text.
        val screen = texts(launch().get())
        assertTrue(screen, "BoardControl · Lindenhof-Schule" in screen)
        assertTrue(screen, "Raum R 204 · Tafel " in screen)
        assertTrue(screen, "Jetzt: 5. Stunde 11:35–12:20 · 8b · Mathematik" in screen)
        assertTrue(screen, "Danach: 6. Stunde 12:20–13:05 · 8b · Deutsch" in screen)
        assertTrue(screen, "Vertretung · Heute 6. Std · 8b Deutsch · Fr. Lindner" in screen)
        assertTrue(screen, "Klausur · Morgen 2. Std · 10a Englisch" in screen)
        assertTrue(screen, "Sportfest am Freitag" in screen)
        assertTrue(screen, "HDMI 2 · Seitenanschluss · Kein Signal" in screen)
        assertTrue(screen, "✎ Tafel schreiben" in screen)
    }

    @Test
    fun offlineKeepsTheCachedOrBuiltInStateAndALocalProfileWins() {
        // Port 1 on localhost refuses the connection, so the launch goes offline. With nothing
        // saved yet, it shows the built-in state, whose fifth period is Englisch, not the server's
        // Mathematik.
        client.serverUrl = "http://127.0.0.1:1"
        var screen = texts(launch().get())
        assertTrue(screen, "Offline: Server nicht erreichbar" in screen && "eingebauter Stand" in screen)
        assertTrue(screen, "Jetzt: 5. Stunde 11:35–12:20 · 8b · Englisch" in screen)

        // Pointing back at the server lets the launch save the server's day. The local profile
        // saved next must then be shown instead of the server's.
        client.serverUrl = server.url
        val local = BoardProfile.defaultProfiles()[0].copy(name = "Eigenes CE86SG")
        client.saveLocalProfile(local)
        screen = texts(launch().get())
        assertTrue(screen, "Mathematik" in screen && "Eingänge · Eigenes CE86SG" in screen)

        // Offline again, the day now comes from the state saved at the last online launch
        // (Mathematik). The local profile still wins.
        client.serverUrl = "http://127.0.0.1:1"
        screen = texts(launch().get())
        assertTrue(screen, "Offline" in screen && "gespeicherter Stand" in screen && "Mathematik" in screen)
        assertTrue(screen, "Eingänge · Eigenes CE86SG" in screen)
    }

    @Test
    fun registersTheBoardAndKeepsTheDialogOnAWrongPassword() {
        val activity = launch().get()
        click(activity.window.decorView, "Tafel anmelden")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = dialog.window!!.decorView
        waitUntil { find(form, "Gymnasium Ahornweg") != null }
        click(form, "Gymnasium Ahornweg")
        // Indexes follow the depth-first order of editTexts: [1] takes the password, [2] the room
        // and [3] the board name.
        val fields = editTexts(form)
        fields[1].setText("falsch")
        // Typing, clearing and retyping the room checks that the name field follows every change
        // and ends as Tafel plus the room.
        fields[2].setText("P")
        fields[2].setText("")
        fields[2].setText("Physik 1")
        assertEquals("Tafel Physik 1", fields[3].text.toString())

        // The wrong password gets a 403 from the server. The dialog must stay open and show that
        // message instead of closing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { "Falsches Anmeldepasswort" in texts(form) }
        assertTrue(dialog.isShowing)

        fields[1].setText("tafel-ahornweg")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing && "Raum Physik 1" in texts(activity) }
        // single() also proves that the rejected attempt stored no device, because register
        // returns before writing to devices.
        assertEquals("Tafel Physik 1", server.devices.values.single().getString("name"))
        assertTrue(texts(activity), "BoardControl · Gymnasium Ahornweg" in texts(activity))
        assertTrue(texts(activity), "Jetzt: 5. Stunde 11:35–12:20 · 9c · Physik" in texts(activity))
    }

    /**
     * Collects EditTexts depth-first in child order; the indexes used for fields depend on this
     * order.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
