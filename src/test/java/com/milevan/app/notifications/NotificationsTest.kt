package com.milevan.app.notifications

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.NudgeRespondRequest
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : StubTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val a = StubUser()
    private val b = StubUser()
    private val title = unique("חדר תזכורות ")
    private val roomId = b.createRoom(title).room_id!!

    /** A takes [chapters] of B's room and B sends a reminder on each, in that order. */
    private fun nudged(vararg chapters: Int) {
        a.call { takeChapters(it, TakeRequest(roomId, 0, chapters.toList())) }
        chapters.forEach { c -> assertTrue(b.call { nudge(it, ChapterActionRequest(roomId, 0, c)) }.ok) }
    }

    private fun assignment(c: Int) = b.call { status(roomId) }.assignments.firstOrNull { it.c == c }

    private fun openNotifications() {
        signInApp(a)
        launchApp()
        compose.waitForText("התראות")
        compose.onAllNodesWithText("התראות").onFirst().performClick()
        compose.waitForText("שלח/ה לך תזכורת")
    }

    /** The reminder listed with sender, room and chapter; "completed" marks the chapter done. */
    @Test
    fun reminderCompletedFromNotificationsScreen() {
        nudged(5)
        openNotifications()
        compose.onNodeWithText("${b.displayName} שלח/ה לך תזכורת").assertExists()
        compose.onNodeWithText("$title · פרק 5").assertExists()
        compose.onNodeWithText("הושלם").performClick()
        compose.waitForText("הפרק סומן כהושלם")
        compose.waitForText("טופל ✓")
        assertEquals(true, assignment(5)?.done)
    }

    /** A reminder already handled elsewhere gets the server's refusal; "release" frees the chapter. */
    @Test
    fun alreadyResolvedAndRelease() {
        nudged(7, 8)
        openNotifications()
        // Handled from A's other session while the screen still offers the buttons (newest first: chapter 8).
        val n8 = a.call { notifications() }.notifications.first { it.chapter == 8 }
        assertTrue(a.call { respondNotification(it, NudgeRespondRequest(n8.id, "complete")) }.ok)
        compose.onAllNodesWithText("הושלם").onFirst().performClick()
        compose.waitForText("ההתראה כבר טופלה")
        compose.waitForText("טופל ✓")
        // The snackbar covers the row's buttons until it goes.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ההתראה כבר טופלה").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("שחרר").performClick()
        compose.waitForText("הפרק שוחרר")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("טופל ✓").fetchSemanticsNodes().size == 2 }
        assertEquals(null, assignment(7))
        assertEquals(a.id, assignment(8)?.uid)
    }
}
