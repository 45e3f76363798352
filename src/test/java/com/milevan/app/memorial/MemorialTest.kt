/*
 * Exercises memorial rooms, whose reading parts are the letters of the deceased's name followed by
 * the letters of נשמה, each part being the eight-verse stanza of Psalm 119 for that letter. Rooms
 * are set up through StubUser calls. The app is then either launched into the feed (openRoom) or
 * given a single screen with setContent, or bypassed by calling requestMemorial and
 * memorialPreviewSlots directly. UI steps follow a fixed rhythm: openTile taps a tile and waits
 * for its sheet, act taps a sheet button and waits for the sheet to close and the grid counts to
 * change, and the server's assignments are then read back to confirm.
 */
package com.milevan.app.memorial

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.milevan.app.MainActivity
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.CreateMemorialRequest
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.ui.memorial.CreateMemorialScreen
import com.milevan.app.ui.memorial.DateMode
import com.milevan.app.ui.memorial.memorialPreviewSlots
import com.milevan.app.ui.memorial.MemorialRoomScreen
import com.milevan.app.ui.memorial.requestMemorial
import com.milevan.app.util.DeepLink
import com.milevan.app.waitForText
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1400dp")
class MemorialTest : StubTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Creates a memorial room through the API, named אבי by default; that name gives seven parts:
     * א, ב, י followed by נ, ש, מ, ה.
     */
    private fun StubUser.memorial(name: String = "אבי") =
        call { createMemorialRoom(it, CreateMemorialRequest(name, "none", null, null, false)) }

    /**
     * The room's assignments as the server reports them; each carries a part number c, a holder
     * uid and a done flag.
     */
    private fun StubUser.asg(roomId: Int) = call { status(roomId) }.assignments

    /** The top bar's buttons (the header card's chip is a button too). */
    private val isTopBarButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and !hasText("חדר זיכרון")

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** Signs [user] in and opens the newest room of the feed (the user's own memorial room). */
    private fun openRoom(user: StubUser) {
        signInApp(user)
        launchApp()
        compose.waitForText("לעילוי נשמת אבי")
        compose.onAllNodesWithText("לעילוי נשמת אבי").onFirst().performClick()
        // Part 7 is the last tile, so its label means the whole grid is drawn.
        compose.waitForText("חלק 7")
    }

    /**
     * Tapping a tile opens its sheet; thenSee is text only that sheet shows, so the wait confirms
     * the right sheet is up.
     */
    private fun openTile(part: Int, thenSee: String) {
        tap("חלק $part")
        compose.waitForText(thenSee)
    }

    /** Taps [button] in the sheet; the sheet closes once the server answered, then the grid shows [thenSee]. */
    private fun act(button: String, thenSee: String) {
        tap(button)
        // Only the open sheet shows text containing "· פסוקים" (the tiles' "פסוקים 1–8" labels
        // lack the dot), so the wait ends once the sheet has closed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("· פסוקים", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.waitForText(thenSee)
    }

    /** Tiles with part, letter, verses and holder; the sheet's 8 verses; take, release, done. */
    @Test
    fun takeReleaseAndFinishParts() {
        val a = StubUser()
        val b = StubUser()
        val created = a.memorial()
        val roomId = created.room_id!!
        // b joins with the join code, takes parts 2 and 7, and completes 7. The grid therefore
        // starts at 1 done and 2 taken, since done parts still count as taken.
        b.call { joinByCode(it, mapOf("code" to created.join_code!!)) }
        b.call { takeChapters(it, TakeRequest(roomId, 0, listOf(2, 7))) }
        b.call { completeChapter(it, ChapterActionRequest(roomId, 0, 7)) }
        openRoom(a)
        // Each tile shows its letter's stanza, from (position − 1) × 8 + 1 to position × 8: א is
        // verses 1–8, ב 9–16, י (10th letter) 73–80, נ (14th) 105–112, ש (21st) 161–168, מ (13th)
        // 97–104, ה (5th) 33–40.
        listOf("פסוקים 1–8", "פסוקים 9–16", "פסוקים 73–80", "פסוקים 105–112", "פסוקים 161–168", "פסוקים 97–104", "פסוקים 33–40")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Part 2, taken but not done, shows b's name plain; part 7, done, shows it after a check
        // mark.
        compose.onNodeWithText(b.displayName).assertExists()
        compose.onNodeWithText("✓ ${b.displayName}").assertExists()
        compose.onNodeWithText("1 הושלמו · 2 נלקחו · מתוך 7 חלקים").assertExists()
        // When another user holds a part, the sheet names the holder and offers no take button.
        openTile(2, "נלקח על ידי ${b.displayName}")
        compose.onNodeWithText("אני אקרא חלק זה").assertDoesNotExist()

        // Part 1's sheet lists verses 1 to 8 only: verse 8 is there, but verse 9, the first of
        // part 2, is not.
        openTile(1, "תהילים 119, פסוק 8 ")
        compose.onNodeWithText("תהילים 119, פסוק 9 ", substring = true).assertDoesNotExist()
        // a takes part 1: taken rises from 2 to 3, and the server records a as its holder.
        act("אני אקרא חלק זה", "1 הושלמו · 3 נלקחו")
        assertEquals(a.id, a.asg(roomId).single { it.c == 1 }.uid)
        openTile(1, "שחרר חלק זה")
        // Releasing removes the assignment altogether, so no entry for part 1 remains.
        act("שחרר חלק זה", "1 הושלמו · 2 נלקחו")
        assertEquals(null, a.asg(roomId).find { it.c == 1 })
        openTile(3, "אני אקרא חלק זה")
        act("אני אקרא חלק זה", "1 הושלמו · 3 נלקחו")
        openTile(3, "סיימתי לקרוא")
        // Finishing part 3 raises done from 1 to 2 while taken stays at 3, and the server marks
        // a's assignment done.
        act("סיימתי לקרוא", "2 הושלמו · 3 נלקחו")
        assertEquals(true, a.asg(roomId).single { it.c == 3 && it.uid == a.id }.done)
        // Part 7's sheet names b as the one who completed it.
        openTile(7, "הושלם על ידי ${b.displayName} ✓")
    }

    /** From the create-room form, type the name, see its 7 parts, pick a date, create → the room opens; its card shows name and date. */
    @Test
    fun createMemorialFromTheForm() {
        val a = StubUser()
        signInApp(a)
        launchApp()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("חדר חדש").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("חדר חדש").performClick()
        compose.waitForText("חדר לעילוי נשמת")
        // Chooses the memorial kind of room from the new-room options.
        compose.onNodeWithText("חדר לעילוי נשמת", substring = true).performClick()
        compose.waitForText("צור חדר זיכרון")
        // The memorial form has a single text field, the name; typing אבי makes the preview show
        // its seven parts.
        compose.onNode(hasSetTextAction()).performTextReplacement("אבי")
        compose.waitForText("7 חלקי קריאה")
        listOf("א", "ב", "י", "נ", "ש", "מ", "ה").forEach { compose.onNodeWithText(it).assertExists() }
        tap("תאריך לועזי")
        tap("בחר תאריך…")
        // Day 15 of the current UTC month is picked. Its picker label contains "15, <year>", and
        // once confirmed the form shows it as dd/MM/yyyy, e.g. 15/03/2024 for March 2024.
        val day = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(15)
        compose.onAllNodesWithText("15, ${day.year}", substring = true).onFirst().performClick()
        tap("אישור")
        compose.waitForText("15/%02d/%d".format(day.monthValue, day.year))
        // The form's only toggle; one click makes the room public, checked below as is_public 1.
        compose.onNode(isToggleable()).performClick()
        tap("צור חדר זיכרון")
        compose.waitForText("חלק 7")
        compose.onNodeWithText("אבי").assertExists()
        compose.onNodeWithText("אזכרה: 15/%02d/%d".format(day.monthValue, day.year)).assertExists()
        // a is a fresh user, so the only room it belongs to is the one just made.
        val room = a.call { listRooms() }.rooms.single { it.is_member }
        assertEquals(1, room.is_public)
        val memorial = a.call { showRoom(room.id) }.room.memorial!!
        // The slot string is the name's letters followed by נשמה: אבי + נשמה.
        assertEquals("אבינשמה", memorial.slot_string)
        // The picked date is kept in ISO form, e.g. 2024-03-15.
        assertEquals(day.toString(), memorial.memorial_date_gregorian)
    }

    /** The preview makes the parts the server makes: finals as plain letters, other characters skipped, then נשמה. */
    @Test
    fun letterPreview() {
        assertEquals(listOf("א", "ב", "י", "נ", "ש", "מ", "ה"), memorialPreviewSlots("אבי"))
        // Final forms become plain letters (ם→מ, ץ→צ, ך→כ, ף→פ); the space, hyphen and "!" are
        // dropped, and then נשמה is appended.
        assertEquals("מנחמצכפנשמה", memorialPreviewSlots("מנחם ץ-ךף!").joinToString(""))
        // With no Hebrew letter at all, the result is empty and נשמה is not appended either.
        assertEquals(emptyList<String>(), memorialPreviewSlots(" Abc 12 "))
        val a = StubUser()
        // A name with vowel points, a maqaf, parentheses and quote marks; the server's slot string
        // for it must match the preview letter for letter.
        val name = "שׁלוֹם בן־ציון (ז\"ל)"
        val server = a.call { showRoom(a.memorial(name).room_id!!) }.room.memorial!!
        assertEquals(server.slot_string, memorialPreviewSlots(name).joinToString(""))
    }

    /** A blank name is refused before any request; a name the server refuses shows saveMemorial's text. */
    @Test
    fun createRefusals() {
        val a = StubUser()
        signInApp(a)
        val created = mutableStateOf<Int?>(null)
        // Hosts the form alone; its created callback stores the new room's id, so the test can
        // prove that no room was reported.
        launchApp().onActivity { it.setContent { CreateMemorialScreen({ created.value = it }, {}) } }
        // Spaces only: the form refuses the name itself.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        tap("צור חדר זיכרון")
        compose.waitForText("יש להזין את שם הנפטר/ת")
        // A Latin-letter name passes the form, but the server refuses it; its message appears
        // after the "שגיאה ביצירה:" prefix.
        compose.onNode(hasSetTextAction()).performTextReplacement("Moshe")
        tap("צור חדר זיכרון")
        compose.waitForText("שגיאה ביצירה: יש להזין את שם הנפטר באותיות עבריות")
        // Neither refusal reported a room, and the server holds no room for a.
        assertNull(created.value)
        assertEquals(0, a.call { listRooms() }.rooms.count { it.is_member })
    }

    /** The date mode decides which date the room keeps. */
    @Test
    fun dateModesSent() {
        val a = StubUser()
        signInApp(a)
        // Calls requestMemorial directly with the same name and both dates always filled, so only
        // the mode differs between calls; returns the Hebrew and Gregorian dates the server kept.
        fun send(mode: DateMode) = runBlocking {
            val id = requestMemorial("אבי", mutableStateOf(mode), mutableStateOf("י\"ב בניסן"), mutableStateOf("2024-03-05"), mutableStateOf(false)).room_id!!
            a.call { showRoom(id) }.room.memorial!!.let { it.memorial_date_hebrew to it.memorial_date_gregorian }
        }
        // Each mode keeps only its own date and drops the other; None keeps neither.
        assertEquals("י\"ב בניסן" to null, send(DateMode.Hebrew))
        assertEquals(null to "2024-03-05", send(DateMode.Gregorian))
        assertEquals(null to null, send(DateMode.None))
    }

    /** A slot's sheet shows its own 8 verses; once every slot is done the room is closed and the sheet says so. */
    @Test
    fun verseSliceAndClosedRoom() {
        val a = StubUser()
        val roomId = a.memorial().room_id!!
        // Before the app opens, a takes all seven parts and then completes each one.
        a.call { takeChapters(it, TakeRequest(roomId, 0, (1..7).toList())) }
        (1..7).forEach { c -> a.call { completeChapter(it, ChapterActionRequest(roomId, 0, c)) } }
        openRoom(a)
        compose.waitForText("7 הושלמו")
        // Part 3 is י, verses 73–80: both ends are listed, while 72 and 81 from the neighbouring
        // parts are not.
        openTile(3, "תהילים 119, פסוק 80 ")
        compose.onNodeWithText("תהילים 119, פסוק 73 ", substring = true).assertExists()
        listOf(72, 81).forEach { compose.onNodeWithText("תהילים 119, פסוק $it ", substring = true).assertDoesNotExist() }
        // With every part done the room is closed; the sheet says so and omits the "completed by
        // you" line, though a completed this part.
        compose.onNodeWithText("החדר סגור.").assertExists()
        compose.onNodeWithText("הושלם על ידך ✓").assertDoesNotExist()
    }

    /** A member leaves; the admin pins, shares the invite link with the join code, deletes. The server shows each. */
    @Test
    fun topBarActions() {
        val a = StubUser()
        val b = StubUser()
        val admin = StubUser.admin()
        val created = a.memorial()
        val roomId = created.room_id!!
        b.call { joinByCode(it, mapOf("code" to created.join_code!!)) }
        // Set inside onActivity so that shadowOf can read the activities the screen starts.
        var activity: Activity? = null
        // Signs user in and hosts MemorialRoomScreen for the room. It then waits for exactly
        // `buttons` top-bar buttons: 4 for a member, and 5 for the admin, whose extra one is
        // delete.
        fun open(user: StubUser, buttons: Int): ActivityScenario<MainActivity> {
            signInApp(user)
            return launchApp().onActivity { activity = it; it.setContent { MemorialRoomScreen(roomId) {} } }
                .also { compose.waitUntil(10_000) { compose.onAllNodes(isTopBarButton).fetchSemanticsNodes().size == buttons } }
                .also { compose.waitForText("חלק 7") } // the details, which share needs
        }
        // Top bar: back, pin, share, leave, and delete for admins.
        fun button(i: Int) = compose.onAllNodes(isTopBarButton)[i].performClick()
        // use closes each scenario when its block ends. b taps leave (index 3) and confirms, and
        // the wait ends when the server no longer lists the room among b's rooms.
        open(b, 4).use {
            button(3)
            tap("צא")
            compose.waitUntil(10_000) { b.call { listRooms() }.rooms.none { it.id == roomId } }
        }
        open(admin, 5).use {
            // Pin is index 1; the pin is confirmed through a's view of the room.
            button(1)
            compose.waitUntil(10_000) { a.call { showRoom(roomId) }.room.is_pinned }
            button(2)
            var started: Intent? = null
            // Each poll consumes the next started intent and keeps it only if it is a chooser,
            // which the share button starts.
            compose.waitUntil(10_000) { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { started = it } != null }
            // The text to share sits in the chooser's wrapped intent; its first http(s) URL, read
            // back through DeepLink.extractInviteCode as a view intent, must yield the room's join
            // code.
            val text = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            val link = Regex("https?://\\S+").find(text)!!.value
            assertEquals(created.join_code, DeepLink.extractInviteCode(Intent(Intent.ACTION_VIEW, Uri.parse(link))))
            // Delete is index 4 and needs confirming; afterwards the room is gone from a's rooms.
            button(4)
            tap("מחק")
            compose.waitUntil(10_000) { a.call { listRooms() }.rooms.none { it.id == roomId } }
        }
    }
}
