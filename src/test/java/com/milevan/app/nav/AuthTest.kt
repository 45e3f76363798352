package com.milevan.app.nav

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.milevan.app.MilevanApp
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.api.ApiClient
import com.milevan.app.waitForText
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

internal fun ComposeTestRule.fill(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

internal fun ComposeTestRule.login(username: String, password: String = StubTest.PASSWORD) {
    fill("שם משתמש", username)
    fill("סיסמה", password)
    onNodeWithText("התחבר").performClick()
}

internal fun ComposeTestRule.register(username: String, displayName: String) {
    fill("שם משתמש", username)
    fill("שם להצגה", displayName)
    fill("סיסמה", StubTest.PASSWORD)
    onNodeWithText("הירשם").performClick()
}

/** The feed is up (its title; the create form has no such text). */
internal fun ComposeTestRule.waitForFeed() = waitForText("החדרים")

@RunWith(RobolectricTestRunner::class)
class AuthTest : StubTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun me() = runBlocking { ApiClient.service.me() }

    /** No session → login; registering opens the feed, logged in as the new user. */
    @Test
    fun registerOpensFeed() {
        launchApp()
        compose.waitForText("התחברות")
        compose.onNodeWithText("אין לך חשבון? להרשמה").performClick()
        val username = unique("dana")
        compose.register(username, "דנה כהן")
        compose.waitForFeed()
        assertEquals("דנה כהן", me().user?.display_name)
        assertEquals(me().csrf, ApiClient.csrf)
    }

    /** Logout drops the session cookies and csrf and shows login; logging in opens the feed. */
    @Test
    fun logoutThenLogin() {
        val a = StubUser()
        signInApp(a)
        launchApp()
        compose.waitForText("פרופיל")
        compose.onAllNodesWithText("פרופיל").onFirst().performClick()
        compose.waitForText("התנתק")
        compose.onNodeWithText("התנתק").performScrollTo().performClick()
        compose.waitForText("התחברות")
        assertNull(ApiClient.csrf)
        assertTrue(ApiClient.sessionCookieJar.loadForRequest(System.getProperty("milevan.api.base")!!.toHttpUrl()).isEmpty())
        compose.login(a.username)
        compose.waitForFeed()
        assertEquals(a.id, me().user?.id)
    }

    /** A new MilevanApp and MainActivity over the stored preferences are still logged in. */
    @Test
    fun restartKeepsSession() {
        val a = StubUser()
        signInApp(a)
        launchApp().close()
        ApiClient.csrf = null
        ApplicationProvider.getApplicationContext<MilevanApp>().onCreate()
        launchApp()
        compose.waitForFeed()
        assertNotNull(ApiClient.csrf)
        assertEquals(a.id, me().user?.id)
    }

    /** Recreating the activity (as a turn of the phone does) keeps the screen the user was on. */
    @Test
    fun recreateKeepsScreen() {
        signInApp(StubUser())
        val app = launchApp()
        compose.waitForText("פרופיל")
        compose.onAllNodesWithText("פרופיל").onFirst().performClick()
        compose.waitForText("התנתק")
        app.recreate()
        compose.waitForText("תהילים") // the bottom bar: the session check is done
        compose.onNodeWithText("החדרים").assertDoesNotExist()
        compose.waitForText("התנתק")
    }

    /** Refusals: wrong password; a one-letter name (refused before the server, which would answer "taken"); a taken username. */
    @Test
    fun authRefusals() {
        val a = StubUser()
        launchApp()
        compose.waitForText("התחברות")
        compose.login(a.username, "wrong")
        compose.waitForText("שם משתמש או סיסמה שגויים")
        compose.onNodeWithText("אין לך חשבון? להרשמה").performClick()
        compose.register(a.username, " ד ")
        compose.waitForText("השם להצגה חייב להכיל 2–80 תווים")
        compose.register(a.username, "דנה כהן")
        compose.waitForText("שם המשתמש כבר תפוס")
        compose.onNodeWithText("הירשם").assertExists()
        assertNull(me().user)
    }
}
