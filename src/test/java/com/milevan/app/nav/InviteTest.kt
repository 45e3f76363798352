package com.milevan.app.nav

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.milevan.app.MainActivity
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.model.CreateRoomRequest
import com.milevan.app.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteTest : StubTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val owner = StubUser()
    private val a = StubUser()

    /** A private room of the owner: its title and (lower-cased) join code. */
    private fun room(): Pair<String, String> {
        val title = unique("הזמנה ")
        val r = owner.call { createRoom(it, CreateRoomRequest(title, "refuah", null, 1, false, null)) }
        return title to r.join_code!!.lowercase()
    }

    private fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/room/invite?code=$code"))
        .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    /** The room screen of [title] is up, and the app's user is a member of that room. */
    private fun opened(title: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText("סיום מאוחד")).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(a.call { listRooms() }.rooms.any { it.title == title && it.is_member })
    }

    /** Logged in, a link joins and opens its room; a link to the running activity does too. */
    @Test
    fun inviteWhileLoggedIn() {
        val (t1, c1) = room()
        val (t2, c2) = room()
        signInApp(a)
        val s = launchApp(link(c1))
        opened(t1)
        var started: Intent? = null
        s.onActivity { started = it.intent; InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link(c2)) }
        opened(t2)
        // The scenario knows its activity by the intent it started, which onNewIntent replaced.
        s.onActivity { it.intent = started }
    }

    /** Logged out, the code waits for the login, then joins and opens the room. */
    @Test
    fun inviteWaitsForLogin() {
        val (t, c) = room()
        launchApp(link(c))
        compose.waitForText("התחברות")
        compose.login(a.username)
        opened(t)
    }

    /** An unknown code shows the server's message and stays on the feed. */
    @Test
    fun unknownCode() {
        signInApp(a)
        launchApp(link("zzzz9999"))
        compose.waitForText("קוד החדר אינו תקין")
        compose.onNodeWithText("החדרים").assertExists()
    }
}
