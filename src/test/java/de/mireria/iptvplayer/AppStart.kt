package de.mireria.iptvplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the host's part only. Starts the stand-ins, launches MainActivity under
 * Robolectric, prints the texts of the first screen and writes its main window to target/start.png.
 * Not part of `mvn test` (the name matches no test pattern); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val standIn = freshStandIn()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The app connects to the line server's line on its own; its start page is the first screen.
        runCatching { rule.waitUntil(60_000) { rule.onAllNodes(hasText("gültig bis", true)).fetchSemanticsNodes().isNotEmpty() } }
        println("First screen: " + rule.texts().joinToString(" | "))
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bild = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bild))
            File("target/start.png").outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/start.png")
        standIn.stop()
    }
}
