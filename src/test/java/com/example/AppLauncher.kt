/*
 * Runs the app once under Robolectric as a launcher rather than a check, and asserts nothing. It
 * starts StubBackend, launches MainActivity, and advances the main looper. Then it prints every
 * text, field value and content description on screen, and saves a PNG of the window.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.stub.StubBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * "Start the app": `sh scripts/start-app.sh` (mvn test -Dtest=AppLauncher; excluded from the normal
 * test run). Starts the stand-in backend (stubs/) and MainActivity under Robolectric, prints the
 * texts on screen and writes target/screenshots/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    /**
     * An empty compose rule, because ActivityScenario launches the activity and the rule only
     * inspects what that activity composes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        // Started before the activity so that the first session check has a backend to reach.
        val backend = StubBackend.start()
        println("=== stand-in backend at ${backend.apiBaseUrl}")
        // The startup provider that initialises WorkManager on a device is not run by Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The splash holds for a moment and checks the session before it routes; let the main
            // looper's clock run on until that is done.
            repeat(30) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); compose.waitForIdle() }
            // The matcher accepts every node. The unmerged tree is read so that texts inside
            // merged buttons are listed one by one.
            val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node ->
                    (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                        (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[field] ${it.text}") } ?: emptyList()) +
                        (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).map { "[icon] $it" }
                }
            println("=== MainActivity is showing:")
            texts.forEach { println("  $it") }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The bitmap takes the decor view's size; NATIVE graphics mode lets draw produce
                // real pixels.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // A relative path, so the file lands under the test run's working directory.
                // Missing folders are created.
                val png = File("target/screenshots/launch.png").apply { parentFile?.mkdirs() }
                // PNG is lossless, so the quality value of 100 has no effect.
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("=== screenshot: ${png.absolutePath}")
            }
        }
    }
}
