/*
 * Tests the background side of the app under Robolectric: MainService starting, the daily SyncJob,
 * schedule status changes, reminder notifications and moving the old DbHelper store into
 * DbHelperNew. startService builds the service from the intent the application queued and gives it
 * five seconds. runDailyJob runs the one scheduled SyncJob request synchronously through
 * JobProxy.Common. Results are read from the shadow NotificationManager and from rows through
 * AppDriver.row and DbHelperNew.
 */
package com.quabeza.sheduler

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.quabeza.sheduler.AppDriver.app
import com.quabeza.sheduler.AppDriver.idle
import com.quabeza.sheduler.activities.MainActivity
import com.quabeza.sheduler.activities.MainDetailsActivity
import com.quabeza.sheduler.sheduler.SyncJob
import com.quabeza.sheduler.utils.DbHelper
import com.quabeza.sheduler.utils.DbHelperNew
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val db get() = DbHelperNew(app)
    /**
     * A getter, so each read returns the shadow manager's current notification list.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** The service as Global starts it, then five seconds of its life. */
    private fun startService() {
        Robolectric.buildService(MainService::class.java, shadowOf(app).nextStartedService).create()
        idle(5)
    }

    /** SyncJob as android-job runs its scheduled request. */
    private fun runDailyJob() {
        // Exactly one request must exist for the SyncJob tag; single() throws otherwise.
        val id = JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).single().jobId
        val common = JobProxy.Common(app, JobCat("test"), id)
        common.executeJobRequest(common.getPendingRequest(true, true), null)
        idle()
    }

    /**
     * Midnight, n calendar months from now, in milliseconds. It matches the start date stored for
     * a repeated schedule.
     */
    private fun monthsFromNow(n: Int): Long {
        val c = Calendar.getInstance()
        c.add(Calendar.MONTH, n)
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    @Test
    fun serviceMovesTheSchedulesOnAndItsReminderOpensTheCourse() {
        val starts = AppDriver.addSheduler("Starts", startDays = 0, status = 0)
        val over = AppDriver.addSheduler("Over", startDays = -10, period = 10)
        val again = AppDriver.addSheduler("Again", startDays = -10, period = 10, repeat = 2)
        val running = AppDriver.addSheduler("Running", startDays = -2, period = 10)
        startService()
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).size)
        // Starts goes from 0 to 1 on its start day. Over, 10 days into a 10-day period, becomes 2.
        // Again repeats and goes back to 0. Running stays 1.
        assertEquals(listOf("1", "2", "0", "1"), listOf(starts, over, again, running).map { AppDriver.row(it)[2] })
        // Column 3 of Again's details is its new start, midnight two months ahead.
        assertEquals(monthsFromNow(2), db.getShedulerDetails(again).apply { moveToFirst() }.getLong(3))

        val n = notifications.single()
        assertEquals(app.getString(R.string.alert) + 1 + app.getString(R.string.sheduler_wait), title(n))
        assertEquals(app.getString(R.string.click_to_open_app), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        // The single reminder counts one schedule, and its tap intent carries Running's id under
        // "ID".
        assertEquals(running, tap.getLongExtra("ID", 0))
        // Starting the tap intent opens MainActivity, which opens the details. The details title
        // is the name in capitals.
        val details = AppDriver.open(AppDriver.open(AppDriver.start(tap).get()) as MainActivity)
        assertTrue(details is MainDetailsActivity)
        assertEquals("RUNNING", AppDriver.title(details))
    }

    @Test
    fun oldStoreMovesIntoTheNewOneOnce() {
        val old = DbHelper(app)
        val sh = Sheduler()
        sh.name = "Old course"; sh.status = 1; sh.period_days = 10; sh.start_date = System.currentTimeMillis()
        old.addSheduler(sh)
        val item = Item()
        item.name = "Old item"
        old.addItem(item)
        startService()
        // Polls for up to about two seconds, since both tables may still be empty just after the
        // service's create returns.
        for (i in 0..100) if (db.allShedulers.count == 0 || db.allItems.count == 0) Thread.sleep(20)
        assertEquals(1, db.allShedulers.count)
        assertEquals(1, db.allItems.count)
        // The DBRENEWINFO flag is set to 1, and the old database file is deleted after the move.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("DBRENEWINFO", 0))
        assertTrue(!app.getDatabasePath("gs_sheduler.db").exists())

        // Recreating the old store with an item and starting the service again must not copy it,
        // so the new store keeps one item.
        DbHelper(app).addItem(item)
        Robolectric.buildService(MainService::class.java).create()
        idle(5)
        Thread.sleep(200)
        assertEquals(1, db.allItems.count)
    }

    @Test
    fun dailyJobClearsTheMarksMovesTheStatusesAndReminds() {
        // Starting the service first schedules the job that runDailyJob runs.
        startService()
        val done = AppDriver.addSheduler("Done", startDays = -2)
        db.changeTodayShedulerStatus(done, 1)
        val starts = AppDriver.addSheduler("Starts", startDays = 0, status = 0)
        val open = AppDriver.addSheduler("Open", startDays = -2)
        notifications.clear()
        runDailyJob()
        // Column 8, set to 1 for Done just above, is back to 0 after the daily job.
        assertEquals("0", AppDriver.row(done)[8])
        assertEquals("1", AppDriver.row(starts)[2])
        // The reminder counts one schedule and points at Open, which has no mark for today.
        assertEquals(app.getString(R.string.alert) + 1 + app.getString(R.string.sheduler_wait), title(notifications.single()))
        assertEquals(open, shadowOf(notifications.single().contentIntent).savedIntent.getLongExtra("ID", 0))
    }

    @Test
    fun statusesMoveAtTheirDayBoundaries() {
        // (start in days from today, period, status) -> status after the service's pass
        val cases = listOf(Triple(1, 10, 0) to "0", Triple(0, 10, 0) to "1",
                Triple(-8, 10, 1) to "1", Triple(-9, 10, 1) to "2", Triple(-30, 0, 1) to "1")
        val ids = cases.map { (c, _) -> AppDriver.addSheduler("S", startDays = c.first, period = c.second, status = c.third) }
        startService()
        assertEquals(cases.map { it.second }, ids.map { AppDriver.row(it)[2] })
    }

    @Test
    fun reminderWordingFollowsTheCount() {
        startService()
        val titles = ArrayList<String>()
        for (count in listOf(1, 3, 5)) {
            // Adds schedules that started yesterday until the active count reaches 1, then 3, then
            // 5. After each step the job runs and the newest notification title is recorded.
            while (db.allActiveShedulers.count < count) AppDriver.addSheduler("S", startDays = -1)
            runDailyJob()
            titles.add(title(notifications.last()))
        }
        // Each count picks its own wording string: 1 uses sheduler_wait, 3 uses shedulers_wait and
        // 5 uses shedulers_waiting.
        assertEquals(listOf(1 to R.string.sheduler_wait, 3 to R.string.shedulers_wait, 5 to R.string.shedulers_waiting)
                .map { app.getString(R.string.alert) + it.first + app.getString(it.second) }, titles)
    }
}
