package com.milevan.app.room

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.milevan.app.MainActivity
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.model.CreateRoomRequest
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.ui.room.RoomScreen
import com.milevan.app.util.DeepLink
import com.milevan.app.util.Gematria
import com.milevan.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1400dp")
class RoomTest : StubTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val a = StubUser()
    private var backed = false
    private fun launch(user: StubUser) = signInApp(user).let { launchApp() }

    private fun g(c: Int) = Gematria.of(c)
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun StubUser.asg(roomId: Int) = call { status(roomId) }.assignments
    private fun StubUser.take(roomId: Int, t: Int, vararg cs: Int) = call { takeChapters(it, TakeRequest(roomId, t, cs.toList())) }

    /** Opens chapter [c]'s sheet and waits for [thenSee]. */
    private fun sheet(c: Int, thenSee: String) {
        tap(g(c))
        compose.waitForText(thenSee)
    }

    /** Signs the app in as [user] and shows RoomScreen alone, in [app] or in a new MainActivity once its feed is up; onBack sets [backed]. */
    private fun open(user: StubUser, roomId: Int, app: ActivityScenario<MainActivity>? = null) =
        (app?.also { signInApp(user) } ?: launch(user).also { compose.waitForText("החדרים") }).also {
            it.onActivity { act -> act.setContent { key(user.id, roomId) { RoomScreen(roomId = roomId, onBack = { backed = true }) } } }
            compose.waitForText("סיום מאוחד")
        }

    /**
     * Once the screen shows [claimed] chapters, [b] takes chapter [c] while the screen's clock stands still (no
     * refresh can show it), then [button] is tapped: reported.
     */
    private fun takenMeanwhile(b: StubUser, roomId: Int, c: Int, button: String, claimed: Int) {
        compose.waitForText("· $claimed נלקחו")
        compose.mainClock.autoAdvance = false
        b.take(roomId, 0, c)
        tap(button)
        compose.mainClock.autoAdvance = true
        compose.waitForText("כבר נלקחו על ידי אחרים: ${g(c)}")
    }

    /** From the feed, take chapter 23, read it from the server, finish it; take and release another. The card shows dedication and code. */
    @Test
    fun takeReadFinishAndRelease() {
        val b = StubUser()
        val title = unique("חדר ")
        val room = a.call { createRoom(it, CreateRoomRequest(title, "refuah", "רחל בת לאה", 2, false, null)) }
        val roomId = room.room_id!!
        b.call { joinByCode(it, mapOf("code" to room.join_code!!)) }
        launch(a)
        compose.waitForText(title)
        tap(title)
        compose.waitForText("קוד החדר: ${room.join_code}")
        compose.onNodeWithText("לרפואה שלמה רחל בת לאה").assertExists()
        sheet(23, "לקחת את הפרק")
        tap("לקחת את הפרק")
        compose.waitForText("לפתוח את הפרק לקריאה?")
        compose.onNode(hasText(g(23)) and hasText(a.displayName)).assertExists()
        tap("לקריאה עכשיו")
        compose.waitForText("${g(6)} תהילים 23, פסוק 6")
        tap("סיימתי לקרוא")
        compose.waitUntil(10_000) { a.asg(roomId).any { it.t == 0 && it.c == 23 && it.done } }
        compose.waitForText("1 הושלמו · 1 נלקחו · מתוך 300")
        sheet(24, "לקחת את הפרק")
        tap("לקחת את הפרק")
        compose.waitForText("לפתוח את הפרק לקריאה?")
        tap("אחר כך")
        sheet(24, "שחרר את הפרק")
        tap("שחרר את הפרק")
        compose.waitForText("שחררתי את פרק ${g(24)}")
        assertEquals(listOf(23), a.asg(roomId).map { it.c })
        compose.waitForText("1 הושלמו · 1 נלקחו")
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(g(150)))
        compose.onNode(hasText(g(150)) and hasText("פנוי")).assertExists()
    }

    /** Status per copy (free, taken, mine, done), the room opening on the first copy with a free chapter, and the copy sent. */
    @Test
    fun chapterStatusPerCopy() {
        val b = StubUser()
        val roomId = b.createRoom(copies = 2).room_id!!
        b.take(roomId, 0, *(1..150).toList().toIntArray())
        b.take(roomId, 1, 4)
        a.take(roomId, 1, 5, 6)
        a.call { completeChapter(it, ChapterActionRequest(roomId, 1, 6)) }
        b.call { completeChapter(it, ChapterActionRequest(roomId, 0, 3)) }
        open(a, roomId)
        // Copy 1 (ב׳) is where the room opens: chapter 7 free, 4 taken by b, 5 mine, 6 done by me.
        compose.onNode(hasText(g(7)) and hasText("פנוי")).assertExists()
        compose.onNode(hasText(g(5)) and hasText("זה שלך")).assertExists()
        sheet(4, "נלקח על ידי ${b.displayName}")
        compose.onNodeWithText("שלח תזכורת").assertExists()
        compose.onNodeWithText("לקחת את הפרק").assertDoesNotExist()
        sheet(5, "הפרק שלך — לא מסומן כהושלם")
        sheet(6, "הושלם על ידך")
        compose.onNodeWithText("סמן כהושלם").assertDoesNotExist()
        sheet(7, "הפרק פנוי")
        tap("לקחת את הפרק")
        compose.waitForText("לפתוח את הפרק לקריאה?")
        tap("אחר כך")
        sheet(7, "סמן כהושלם")
        tap("סמן כהושלם")
        compose.waitUntil(10_000) { a.asg(roomId).any { it.t == 1 && it.c == 7 && it.done } }
        assertTrue(a.asg(roomId).none { it.t == 0 && it.uid == a.id })
        // Copy 0 (א׳): everything b's, chapter 3 done by b.
        compose.onAllNodesWithText(g(1)).onFirst().performClick()
        compose.waitUntil { compose.onAllNodesWithText("זה שלך").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText(g(5)) and hasText(b.displayName)).assertExists()
        sheet(3, "הושלם על ידי ${b.displayName}")
        compose.onNodeWithText("שלח תזכורת").assertDoesNotExist()
        // b frees chapter 8 of א׳; a takes it there, and the room's refresh keeps א׳ although the server's default is still ב׳.
        b.call { releaseChapter(it, ChapterActionRequest(roomId, 0, 8)) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(g(8)) and hasText("פנוי")).fetchSemanticsNodes().isNotEmpty() }
        sheet(8, "לקחת את הפרק")
        tap("לקחת את הפרק")
        compose.waitForText("לפתוח את הפרק לקריאה?")
        tap("אחר כך")
        compose.onNode(hasText(g(8)) and hasText("זה שלך")).assertExists()
        assertEquals(0, a.asg(roomId).single { it.c == 8 && it.uid == a.id }.t)
    }

    /** Chapters the other user took meanwhile are reported, not taken twice: one tile, a day card, take-all free in the copy. */
    @Test
    fun conflictsAreReported() {
        val b = StubUser()
        val roomId = b.createRoom(copies = 2).room_id!!
        open(a, roomId)
        sheet(9, "הפרק פנוי")
        takenMeanwhile(b, roomId, 9, "לקחת את הפרק", 0)
        compose.onNodeWithText("לפתוח את הפרק לקריאה?").assertDoesNotExist()
        // Not the owner: a reminder, but no release of b's chapter.
        sheet(9, "שלח תזכורת")
        compose.onNodeWithText("שחרר את הפרק").assertDoesNotExist()
        tap("שלח תזכורת")
        compose.waitForText("התזכורת נשלחה ל-${b.displayName}")
        tap("לפי ימי השבוע")
        compose.waitForText("יום ראשון")
        takenMeanwhile(b, roomId, 5, "יום ראשון", 1)
        takenMeanwhile(b, roomId, 40, "📖 קח את כל הפרקים הפנויים בנוכחי", 29)
        val mine = a.asg(roomId).filter { it.uid == a.id }
        assertEquals((1..150).toSet() - setOf(5, 9, 40), mine.map { it.c }.toSet())
        assertTrue(mine.all { it.t == 0 })
        assertEquals(listOf(5, 9, 40), a.asg(roomId).filter { it.uid == b.id }.map { it.c }.sorted())
    }

    /** The owner nudges and releases another's chapter (the holder gets the nudge); a closed room's sheet offers nothing. */
    @Test
    fun ownerNudgesAndReleasesClosedRoomOffersNothing() {
        val b = StubUser()
        val room = a.createRoom(copies = 1)
        val roomId = room.room_id!!
        b.call { joinByCode(it, mapOf("code" to room.join_code!!)) }
        b.take(roomId, 0, 7, 8)
        val app = open(a, roomId)
        sheet(7, "שלח תזכורת")
        tap("שלח תזכורת")
        compose.waitForText("התזכורת נשלחה ל-${b.displayName}")
        val n = b.call { notifications() }.notifications.single()
        assertEquals(listOf("nudge", roomId, 7, a.id), listOf(n.type, n.room_id, n.chapter, n.sender_id))
        sheet(8, "שחרר את הפרק")
        tap("שחרר את הפרק")
        compose.waitUntil(10_000) { a.asg(roomId).none { it.c == 8 } }

        val closedTitle = unique("סגור ")
        val closed = a.call { createRoom(it, CreateRoomRequest(closedTitle, "refuah", null, 2, true, "2000-01-01")) }.room_id!!
        open(a, closed, app)
        compose.waitForText(closedTitle)
        sheet(3, "הפרק פנוי")
        listOf("לקחת את הפרק", "📖 קח את כל הפרקים הפנויים בנוכחי").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    /** Share sends the invite link DeepLink accepts; a member's pin is refused, leave returns; an admin pins and deletes. */
    @Test
    fun sharePinLeaveDelete() {
        val b = StubUser()
        val room = b.createRoom(copies = 1)
        val roomId = room.room_id!!
        a.call { joinByCode(it, mapOf("code" to room.join_code!!)) }
        val app = open(a, roomId)
        compose.onNodeWithContentDescription("שיתוף").performClick()
        var sent: Intent? = null
        app.onActivity { sent = shadowOf(it).nextStartedActivity }
        val text = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = Regex("https?://\\S+").find(text)!!.value
        assertEquals(room.join_code, DeepLink.extractInviteCode(Intent(Intent.ACTION_VIEW, Uri.parse(link))))

        compose.onNodeWithContentDescription("הצמדה").performClick()
        compose.waitForText("403")
        assertFalse(a.call { listRooms() }.rooms.single { it.id == roomId }.is_pinned)
        compose.onNodeWithContentDescription("עוד").performClick()
        compose.onNodeWithText("מחיקה").assertDoesNotExist()
        tap("ביטול שיתוף")
        compose.waitForText("לבטל את שיתופך בחבורה?")
        compose.onAllNodesWithText("ביטול שיתוף").onLast().performClick()
        compose.waitUntil(10_000) { backed }
        assertFalse(a.call { listRooms() }.rooms.single { it.id == roomId }.is_member)

        backed = false
        val admin = StubUser.admin()
        open(admin, roomId, app)
        compose.onNodeWithContentDescription("הצמדה").performClick()
        compose.waitUntil(10_000) { b.call { listRooms() }.rooms.single { it.id == roomId }.is_pinned }
        compose.onNodeWithContentDescription("עוד").performClick()
        tap("מחיקה")
        compose.waitForText("למחוק את החבורה?")
        compose.onAllNodesWithText("מחיקה").onLast().performClick()
        compose.waitUntil(10_000) { backed }
        assertTrue(b.call { listRooms() }.rooms.none { it.id == roomId })
    }
}
