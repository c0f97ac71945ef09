/*
 * Starts the app the way Android would, from the manifest through GrowingChristiansApp to
 * MainActivity. It then prints every text node and saves a PNG of the window for inspection. Last,
 * it asserts that the catalog's testaments and books and the four tab icons are present.
 */
package com.quarero.growingchristians

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): Android's path, manifest -> GrowingChristiansApp -> MainActivity, with
 * Robolectric as the host. Prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    val app = createAndroidComposeRule<MainActivity>()
    /**
     * AppHost is the outer rule so the app is prepared before the compose rule launches
     * MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppHost()).around(app)

    @Test fun startShowsTheTalksTabWithTheCatalogsBooks() {
        app.waitForIdle()
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println(texts.joinToString("\n"))
        val view = app.activity.window.decorView
        // The window is drawn into an ARGB bitmap the size of the decor view, which the native
        // graphics mode renders for real. PNG is lossless, so the quality value of 100 has no
        // effect.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        for (book in listOf("Old Testament", "Genesis", "Psalms", "New Testament", "John", "Romans")) {
            app.onNodeWithText(book).assertExists()
        }
        // The tab icons are found by their content descriptions in the unmerged tree.
        for (tab in listOf("Talks", "Progress", "History", "About")) app.onNodeWithContentDescription(tab, useUnmergedTree = true).assertExists()
    }
}
