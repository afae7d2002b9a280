package de.fendabex.tafel.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn -B -Pstart test`): the stand-in server on 127.0.0.1, MainActivity on a 1920x1080
 * landscape screen, the texts on the screen printed and a screenshot in target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class LauncherStart : LauncherTestSupport() {

    @Test
    fun start() {
        println("BoardControl-Stand-in läuft auf ${server.url}")
        val activity = launch().get()
        println(texts(activity))
        val view = activity.window.decorView
        // Width and height come from the layout done by setup(). At mdpi the qualifiers give
        // 1920x1080 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so the quality 100 is
        // ignored.
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirmfoto: target/launcher.png")
    }
}
