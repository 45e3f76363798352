/*
 * Covers the profile screen and the admin users screen. openProfile signs a user in, opens the
 * profile tab and waits for its "@username" line. typeName puts a name into the single text field
 * and returns the save button, so a test can press it or check whether it is enabled. The admin
 * screen is reached from the profile, or hosted alone with setContent for the non-admin case;
 * results are confirmed by reading the server through StubUser calls.
 */
package com.milevan.app.profile

import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.ui.admin.AdminUsersScreen
import com.milevan.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest : StubTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun openProfile(user: StubUser) {
        signInApp(user)
        launchApp()
        compose.waitForText("פרופיל")
        // More than one node can carry the "פרופיל" label; the first one is tapped.
        compose.onAllNodesWithText("פרופיל").onFirst().performClick()
        compose.waitForText("@${user.username}")
    }

    private fun typeName(name: String): SemanticsNodeInteraction {
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        return compose.onNodeWithText("שמור")
    }

    /** Name and username shown; a new name is saved on the server and shown; logout returns to login. */
    @Test
    fun renameAndLogout() {
        val a = StubUser()
        openProfile(a)
        compose.onAllNodesWithText(a.displayName).onFirst().assertExists()
        typeName("שם חדש לגמרי").performClick()
        compose.waitForText("השם עודכן ✓")
        // The new name has reached the server, read back through a's own me() call.
        assertEquals("שם חדש לגמרי", a.call { me() }.user!!.display_name)
        compose.onAllNodesWithText("שם חדש לגמרי").onFirst().assertExists()
        // The snackbar covers the logout button until it goes.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("השם עודכן").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("התנתק").performScrollTo().performClick()
        compose.waitForText("התחברות")
    }

    /** Only a changed name of 2..80 characters after trimming can be saved. */
    @Test
    fun nameLengthAndUnchangedRule() {
        val a = StubUser()
        openProfile(a)
        // With nothing typed, the button starts disabled.
        compose.onNodeWithText("שמור").assertIsNotEnabled()
        // Surrounding spaces are trimmed, so this equals the current name and saving stays
        // disabled.
        typeName("  ${a.displayName} ").assertIsNotEnabled()
        // The trimmed length must be 2 to 80: 1 and 81 letters are refused, 80 is accepted, and "
        // אב " counts as 2.
        typeName("א").assertIsNotEnabled()
        typeName("א".repeat(81)).assertIsNotEnabled()
        typeName("א".repeat(80)).assertIsEnabled()
        typeName(" אב ").assertIsEnabled()
    }

    /** The admin entry opens the users list with counts; no delete on one's own row; delete removes a user. */
    @Test
    fun adminDeletesUser() {
        val admin = StubUser.admin()
        val victim = StubUser()
        // The victim opens one room, so it is a member of it, takes 2 chapters and completes 1;
        // the users list shows this as the counts line checked below.
        val roomId = victim.createRoom().room_id!!
        victim.call { takeChapters(it, TakeRequest(roomId, 0, listOf(1, 2))) }
        victim.call { completeChapter(it, ChapterActionRequest(roomId, 0, 1)) }
        openProfile(admin)
        compose.onNodeWithText("ניהול משתמשים").performClick()
        compose.waitForText("ניהול משתמשים ·")
        val list = compose.onNode(hasScrollAction())
        // Matches a delete icon whose parent has a descendant reading "@username", i.e. the delete
        // button inside that user's row.
        fun deleteIn(username: String) = compose.onAllNodes(
            hasContentDescription("מחיקת משתמש") and hasParent(hasAnyDescendant(hasText("@$username")))
        )
        // Scrolls the list to the admin's own row so that its delete button, if any, is composed
        // and can be counted.
        list.performScrollToNode(hasText("@admin"))
        // The own row loses its delete once me() has answered, after the list.
        compose.waitUntil(10_000) { deleteIn("admin").fetchSemanticsNodes().isEmpty() }
        list.performScrollToNode(hasText("@${victim.username}"))
        compose.onNodeWithText("פתח 1 · חבר ב-1 · לקח 2 פרקים (1 הושלמו)").assertExists()
        // Delete, then confirm; the row leaves the list, and the server's user list no longer
        // includes the victim.
        deleteIn(victim.username).onFirst().performClick()
        compose.onNodeWithText("מחק משתמש").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("@${victim.username}").fetchSemanticsNodes().isEmpty() }
        assertTrue(admin.call { adminUsers() }.users.none { it.id == victim.id })
    }

    /** A user who is not an admin gets the server's refusal on the users screen. */
    @Test
    fun nonAdminIsRefused() {
        val plain = StubUser()
        signInApp(plain)
        // Hosts the admin screen for a non-admin; the server refuses, and the screen shows status
        // 403.
        launchApp().onActivity { it.setContent { AdminUsersScreen(onBack = {}) } }
        compose.waitForText("HTTP 403")
    }
}
