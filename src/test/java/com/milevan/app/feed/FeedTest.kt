/*
 * Drives the room feed and the new-room form through MainActivity against the stub server.
 * StubUser calls set up rooms, assignments and pins on the server before the app launches, and
 * read the stored result back afterwards. openForm is the shared entry for the form tests: it
 * signs in user a, waits for the feed title, taps the new-room button and waits for the title
 * field. Feed checks compare visible texts and the on-screen order of rows. Form checks compare
 * the room the server stored with what was typed.
 */
package com.milevan.app.feed

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.milevan.app.MainActivity
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.api.PinRoomRequest
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.CreateRoomRequest
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.nav.fill
import com.milevan.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FeedTest : StubTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The app's signed-in user in every test here; rooms it creates show as its own in the feed.
     */
    private val a = StubUser()

    /**
     * Returns the scenario so a test can press back on the activity after the form has opened a
     * room.
     */
    private fun openForm(): ActivityScenario<MainActivity> {
        signInApp(a)
        val s = launchApp()
        compose.waitForText("החדרים")
        compose.onNodeWithContentDescription("חדר חדש").performClick()
        compose.waitForText("כותרת")
        return s
    }

    /** The member's and public rooms (not others' private ones) with dedication and progress, pinned first; a row opens its room. */
    @Test
    fun feedListsRooms() {
        val b = StubUser()
        val pinned = unique("נעוץ ")
        val pinnedId = b.createRoom(pinned).room_id!!
        val mine = unique("שלי ")
        // a's own room with a refuah dedication and a target of 2 books; the feed renders this
        // dedication as the "לרפואה שלמה" line checked below.
        val mineId = a.call { createRoom(it, CreateRoomRequest(mine, "refuah", "דוד בן שרה", 2, false, null)) }.room_id!!
        // Taking chapters 1 and 2 and then completing 1 gives the progress line checked below: 2
        // books × 150 psalms = 300 chapters, with 1 done and 2 taken.
        a.call { takeChapters(it, TakeRequest(mineId, 0, listOf(1, 2))) }
        a.call { completeChapter(it, ChapterActionRequest(mineId, 0, 1)) }
        val hidden = unique("פרטי ")
        // Made by b with the same false flag as a's room; a is not a member, so the feed must
        // leave it out entirely.
        b.call { createRoom(it, CreateRoomRequest(hidden, "refuah", null, 1, false, null)) }
        val admin = StubUser.admin()
        admin.call { adminPinRoom(it, PinRoomRequest(pinnedId, "pin")) }
        try {
            signInApp(a)
            launchApp()
            compose.waitForText(mine)
            compose.onNodeWithText("לרפואה שלמה דוד בן שרה").assertExists()
            compose.onNodeWithText("1 מתוך 300 הושלמו · 2 נלקחו").assertExists()
            compose.onAllNodesWithText(hidden).assertCountEquals(0)
            // Reads a row's vertical position in root coordinates; a smaller y is higher on
            // screen, so the pinned room made by b must sit above a's own room.
            fun top(t: String) = compose.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y
            assertTrue(top(pinned) < top(mine))
            compose.onNodeWithText(mine).performClick()
            compose.waitForText("סיום מאוחד")
        } finally {
            // Runs even when an assertion fails, so the pin does not keep b's room at the top of
            // feeds seen later.
            admin.call { adminPinRoom(it, PinRoomRequest(pinnedId, "unpin")) }
        }
    }

    /** The form creates the room as filled in and opens it, with the feed behind it. */
    @Test
    fun createRoomOpensIt() {
        val s = openForm()
        val title = unique("חדש ")
        compose.fill("כותרת", title)
        // Picking this dedication chip is what the server stores as "simcha".
        compose.onNodeWithText("לשמחת").performClick()
        compose.fill("שם להקדשה", "יוסי")
        compose.fill("מספר ספרי תהילים", "3")
        // The form's only toggle; one click makes the room public, stored as is_public 1.
        compose.onNode(isToggleable()).performClick()
        compose.fill("מועד סיום (YYYY-MM-DD, לא חובה)", "2030-01-01")
        compose.onNodeWithText("צור חדר").performClick()
        compose.waitForText("סיום מאוחד")
        // Finds the room by its unique title and compares every typed field with what the server
        // kept.
        val r = a.call { listRooms() }.rooms.first { it.title == title }
        assertEquals(listOf("simcha", "יוסי", 3, 1, "2030-01-01"), listOf(r.dedication_type, r.dedication_text, r.target_tehillim_count, r.is_public, r.deadline_at))
        // Back from the opened room must land on the feed, which already lists the new title, with
        // the form gone.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("החדרים")
        compose.waitForText(title)
        compose.onAllNodesWithText("כותרת").assertCountEquals(0)
    }

    /** A blank title is refused with a message; the server's refusal (no copies) shows on the form. */
    @Test
    fun createRoomRefusals() {
        openForm()
        // Spaces only: the form refuses the title with its own message and makes no room.
        compose.fill("כותרת", "   ")
        compose.onNodeWithText("צור חדר").performClick()
        compose.waitForText("יש להזין כותרת")
        compose.fill("כותרת", unique("חדר "))
        // Zero books passes the form, but the server refuses it; its message shows and the form
        // with its create button stays up.
        compose.fill("מספר ספרי תהילים", "0")
        compose.onNodeWithText("צור חדר").performClick()
        compose.waitForText("מספר ספרי התהילים חייב להיות לפחות 1")
        compose.onNodeWithText("צור חדר").assertExists()
    }
}
