/*
 * Compose UI tests under Robolectric for the Psalms reader: paging between chapters, the font-size
 * bounds and their persistence, and recovery after a failed chapter load. Each test signs in a new
 * StubUser, launches the app and taps the reader's entry; the third test points ApiClient at a
 * closed port just before that tap.
 */
package com.milevan.app.tehillim

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.api.ApiClient
import com.milevan.app.util.ReadingPrefs
import com.milevan.app.waitForText
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TehillimReaderTest : StubTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Leaves the reader open on chapter 1; waiting for its title keeps later lookups from racing
     * the screen change.
     */
    private fun openReader() {
        signInApp(StubUser())
        launchApp()
        compose.waitForText("תהילים")
        compose.onNodeWithText("תהילים").performClick()
        compose.waitForText("פרק א׳")
    }

    /** Chapter 1 from the server with Gematria verse numbers; next/previous move, disabled at 1. */
    @Test
    fun readsChaptersFromTheBottomBar() {
        openReader()
        // Verse text comes from the server, so this wait also covers the load; the leading letter
        // is the Gematria verse number.
        compose.waitForText("א׳ תהילים 1, פסוק 1")
        compose.onNodeWithText("ו׳ תהילים 1, פסוק 6", substring = true).assertExists()
        compose.onNodeWithText("פרק קודם", substring = true).assertIsNotEnabled()
        compose.onNodeWithText("פרק הבא", substring = true).performClick()
        compose.waitForText("פרק ב׳")
        // Chapter 2's last verse is 12 (י״ב).
        compose.waitForText("י״ב תהילים 2, פסוק 12")
        compose.onNodeWithText("פרק קודם", substring = true).assertIsEnabled().performClick()
        compose.waitForText("פרק א׳")
    }

    /** Steps of 0.1 between 0.8 and 2.0, buttons disabled at the ends, kept across a restart. */
    @Test
    fun fontSizeBoundsAndPersistence() {
        openReader()
        val up = compose.onNodeWithContentDescription("הגדלת גופן")
        val down = compose.onNodeWithContentDescription("הקטנת גופן")
        // One 0.1 step gives 1.1, so the scale starts at 1.0.
        up.performClick()
        compose.waitForIdle()
        assertEquals(1.1f, ReadingPrefs.fontScale.value, 0.001f)
        // Nine more steps reach 2.0 (1.1 + 9 × 0.1), the upper bound, where the button turns off.
        repeat(9) { up.performClick() }
        up.assertIsNotEnabled()
        assertEquals(2.0f, ReadingPrefs.fontScale.value, 0.001f)
        // Twelve steps down from 2.0 land exactly on 0.8, so down is disabled and up is enabled
        // again.
        repeat(12) { down.performClick() }
        down.assertIsNotEnabled()
        up.assertIsEnabled()
        assertEquals(0.8f, ReadingPrefs.fontScale.value, 0.001f)
        // A restart reads the stored size again.
        ReadingPrefs.init(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(0.8f, ReadingPrefs.fontScale.value, 0.001f)
    }

    /** With the server down a chapter shows the error and retry after three tries; retry loads it. */
    @Test
    fun retryAfterServerDown() {
        signInApp(StubUser())
        launchApp()
        compose.waitForText("תהילים")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val base = System.getProperty("milevan.api.base")!!
        // Port 0 gets a free port; closing the socket at once leaves nothing listening there, so
        // requests fail at connect.
        val deadPort = ServerSocket(0).use { it.localPort }
        try {
            // The reader opens against no server, so chapter 1 and its neighbour fail.
            System.setProperty("milevan.api.base", "http://127.0.0.1:$deadPort/")
            // init runs after each property change so that the client uses the new base URL.
            ApiClient.init(ctx)
            compose.onNodeWithText("תהילים").performClick()
            compose.waitForText("שגיאה בטעינת הפרק")
        } finally {
            // Restoring in finally puts the client back on the live base even if the wait above
            // times out, so the retry and later tests reach the server.
            System.setProperty("milevan.api.base", base)
            ApiClient.init(ctx)
        }
        compose.onNodeWithText("נסה שוב").performClick()
        compose.waitForText("א׳ תהילים 1, פסוק 1")
    }
}
