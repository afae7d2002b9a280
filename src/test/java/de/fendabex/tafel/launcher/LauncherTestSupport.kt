/*
 * Base class of the Robolectric tests. Before each test it starts a fresh BoardControlStandIn,
 * points the launcher's server URL at it, and stops it afterwards. launch() builds MainActivity
 * and waits until its first load ends online or offline. Because the server answers on other
 * threads, waitUntil keeps running the main looper while polling. texts, find and click walk the
 * view tree by the text of TextViews.
 */
package de.fendabex.tafel.launcher

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import boardcontrol.BoardControlStandIn
import de.fendabex.tafel.launcher.network.CentralServerClient
import de.fendabex.tafel.launcher.ui.MainActivity
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the stand-in server for each test and drives MainActivity against it. */
abstract class LauncherTestSupport {
    lateinit var server: BoardControlStandIn
    /**
     * A getter, so every access builds a new CentralServerClient; values set through one instance
     * are read back only through what that class persists.
     */
    val client get() = CentralServerClient(RuntimeEnvironment.getApplication())

    @Before
    fun startServer() {
        server = BoardControlStandIn()
        // Set before any launch so MainActivity talks to this test's server, which listens on a
        // port chosen by the system.
        client.serverUrl = server.url
    }

    @After
    fun stopServer() = server.stop()

    fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits for either status text, so a launch against an unreachable URL also returns
        // instead of timing out.
        waitUntil { "Aktuell vom Server" in texts(controller.get()) || "Offline" in texts(controller.get()) }
        return controller
    }

    /** A key press as a front button sends it. */
    fun press(activity: MainActivity, keyCode: Int, scanCode: Int) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, scanCode))

    /** The blank view that lies over the whole screen. */
    fun blankOf(activity: MainActivity): View =
        (activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(1)

    /**
     * Polls for up to 10 seconds. Each round first runs the pending main-looper tasks, then checks
     * the condition, then sleeps 20 ms so network threads can progress. On timeout the test fails.
     */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Bedingung nicht erreicht")
    }

    /** All texts shown in the activity's window, one per line. */
    fun texts(activity: MainActivity): String = texts(activity.window.decorView)

    /**
     * Depth-first text dump: a TextView, which includes Buttons, adds its text and a newline, a
     * group joins its children in order, and any other view adds nothing.
     */
    fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /** Clicks the first view whose text starts with the given words. */
    fun click(root: View, text: String) {
        // fail never returns normally, so a missing text ends the test here.
        val view = find(root, text) ?: return fail("Nicht gefunden: $text")
        view.performClick()
        // Runs the work the click posted, so the caller's next check already sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first match in depth-first child order. Because matching is by prefix, a short
     * text also selects a longer label, and the earliest such view wins.
     */
    fun find(view: View, text: String): TextView? = when {
        view is TextView && view.text.startsWith(text) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
