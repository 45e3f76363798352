/*
 * Checks the background notification poll. App start must have created the notification channel
 * and scheduled exactly one periodic job, for NotificationPollJob. Each run of that job posts a
 * system notification only when the signed-in user has something unread. runPollJob starts the job
 * service directly under Robolectric and waits on its shadow until the job reports it has
 * finished.
 */
package com.milevan.app.notifications

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.milevan.app.MainActivity
import com.milevan.app.R
import com.milevan.app.StubTest
import com.milevan.app.StubUser
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.notif.MilevanNotifications
import com.milevan.app.notif.NotificationPollJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundCheckTest : StubTest() {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!

    /**
     * Starts the job with null parameters and polls the shadow's finished flag every 20 ms; after
     * 10 seconds check throws IllegalStateException with "poll job did not finish".
     */
    private fun runPollJob() {
        val job = Robolectric.setupService(NotificationPollJob::class.java)
        job.onStartJob(null)
        val end = System.currentTimeMillis() + 10_000
        while (!shadowOf(job).getIsJobFinished()) {
            check(System.currentTimeMillis() < end) { "poll job did not finish" }
            Thread.sleep(20)
        }
    }

    /** Channel and periodic check after start; a run posts only with unread notifications. */
    @Test
    fun pollPostsOnlyWithUnread() {
        assertNotNull(nm.getNotificationChannel(MilevanNotifications.CHANNEL_ID))
        // single() fails unless exactly one job is pending.
        val scheduled = ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(NotificationPollJob::class.java.name, scheduled.service.className)
        assertTrue(scheduled.isPeriodic)

        val a = StubUser()
        signInApp(a)
        runPollJob()
        // Signed in but with nothing unread, a run posts no notification.
        assertEquals(0, shadowOf(nm).allNotifications.size)

        val b = StubUser()
        val roomId = b.createRoom().room_id!!
        // a takes chapter 3 of b's room and b nudges it, so a has one unread reminder; the next
        // run posts exactly one notification, and tapping it opens MainActivity.
        a.call { takeChapters(it, TakeRequest(roomId, 0, listOf(3))) }
        b.call { nudge(it, ChapterActionRequest(roomId, 0, 3)) }
        runPollJob()
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals(R.drawable.ic_notif, posted.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }
}
