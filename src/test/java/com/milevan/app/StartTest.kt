/*
 * Checks that the app starts against the stub server and, with no session, opens on the login
 * screen.
 */
package com.milevan.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.milevan.app.data.api.ApiClient
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : StubTest() {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** MilevanApp.onCreate has run, and with no session MainActivity shows the login screen. */
    @Test
    fun startsOnLoginWithoutSession() {
        // The application's onCreate must have set up ApiClient before the activity starts.
        assertTrue(ApiClient.isInitialized)
        // The login screen is recognised by its username and password labels.
        app.waitForText("שם משתמש")
        app.onNodeWithText("סיסמה").assertIsDisplayed()
    }
}
