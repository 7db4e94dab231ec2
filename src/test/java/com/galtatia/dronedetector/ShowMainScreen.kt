/*
 * Launches MainActivity from a launcher intent on a 400 by 800 dp screen and prints every text in
 * the unmerged semantics tree. It then draws the window's decor view into a bitmap and writes it
 * out as a PNG. Rendering takes the native graphics path, so the picture shows real pixels.
 */
package com.galtatia.dronedetector

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtatia.dronedetector.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start on this machine (not a test: `mvn -q test -Dtest=ShowMainScreen`): opens MainActivity
 * as the launcher does, with the microphone granted, prints the texts on the screen and writes a
 * picture of it to target/main-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowMainScreen {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Collects texts depth-first, a node's own before its children's, from the unmerged tree, so
     * texts inside merged nodes are listed too.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    @Test
    fun show() {
        grantMic()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(launcher).use { scenario ->
            rule.waitForIdle()
            // The pause and the second idle give late work time to reach the screen before it is
            // read.
            Thread.sleep(500)
            rule.waitForIdle()
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
            // The path is relative to the working directory the tests run in.
            val png = File("target/main-screen.png").absoluteFile
            scenario.onActivity { a ->
                val root = a.window.decorView
                // The bitmap takes the decor view's laid-out size.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen picture: $png")
        }
    }
}
