package com.milevan.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric, its host here: MilevanApp and MainActivity are created as Android creates
 * them, against the server that -Dmilevan.api.base names, and the texts of the first screen are printed.
 * Not part of the test run (README: "Start the app").
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The session check runs first; wait until a screen with text is up.
        runCatching { app.waitUntil(15_000) { texts().isNotEmpty() } }
        app.waitForIdle()
        println("First screen:")
        texts().forEach { println("  $it") }
    }

    private fun texts(): List<String> {
        val root = app.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        val out = mutableListOf<String>()
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root)
        return out
    }
}
