/*
 * Runs once a day, reads every scheduler row from the database, moves each one through its status
 * values and posts one notification counting the schedulers that still need action today.
 * onRunDailyJob walks the cursor and uses getEndDate and daysLeft to get the whole days left. It
 * writes status changes back through DbHelperNew. A status 0 row becomes 1 when its window opens,
 * and a status 1 row becomes 2 when its days run out; a nonzero repeat_period then sets a new date
 * months ahead with status 0. popUp clears the app's notifications before posting the summary, and
 * schedule() registers the job.
 */
package com.quabeza.sheduler.sheduler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.evernote.android.job.DailyJob
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.quabeza.sheduler.R
import com.quabeza.sheduler.Sheduler
import com.quabeza.sheduler.activities.StartLogo
import com.quabeza.sheduler.utils.DbHelperNew
import com.quabeza.sheduler.utils.Global
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class SyncJob : DailyJob() {

    /**
     * Created on the first run and kept for later runs of the same instance.
     */
    private var myDB: DbHelperNew? = null
    private var global: Global? = null

    override fun onRunDailyJob(params: Job.Params): DailyJobResult {

        if (myDB == null) myDB = DbHelperNew(context)
        if (global == null) global = Global()

        // countActive counts running schedulers with no action recorded today; id keeps the last
        // one counted, and the notification passes it on.
        var countActive = 0
        var id = 0L
        val c = myDB!!.allShedulers
        while (c.moveToNext()) {
            // Columns are read by position: 0 id, 1 name, 2 status, 3 start_date, 4 period_days, 7
            // repeat_period, 8 today_status and 9 last_day.
            val sheduler = Sheduler()
            sheduler.id = c.getLong(0)
            sheduler.name = c.getString(1)
            sheduler.status = c.getInt(2)
            sheduler.start_date = c.getLong(3)
            sheduler.period_days = c.getInt(4)
            sheduler.repeat_period = c.getInt(7)
            sheduler.today_status = c.getInt(8)
            sheduler.last_day = c.getString(9)
            sheduler.start = Date(sheduler.start_date)
            val endDate = getEndDate(sheduler.period_days, sheduler.start_date)
            // Whole days from now until the end, truncated toward zero, so 2.7 days left gives 2.
            var diff = daysLeft(endDate)
            myDB!!.resetTodayShedulerStatus(sheduler.id, 0)

            //reset today status
            if (!sheduler.last_day.isEmpty()) {
                val lastDay = java.lang.Long.parseLong(sheduler.last_day)
                val now = Calendar.getInstance()
                now.set(Calendar.HOUR_OF_DAY, 0)
                now.set(Calendar.MINUTE, 0)
                now.set(Calendar.SECOND, 0)
                now.set(Calendar.MILLISECOND, 0)
                val todayStartMills = now.timeInMillis //todays day start time
                if (lastDay < todayStartMills) {
                    sheduler.today_status = 0
                }
            }

            //check if is time for start
            if (sheduler.status == 0) {
                // With period_days 10 and an end 9 whole days away, diff becomes 10, which passes
                // the check and activates the scheduler.
                diff++
                if (diff <= sheduler.period_days) {
                    myDB!!.changeShedulerStatus(sheduler.id, 1)
                    sheduler.status = 1
                }
            } else if (sheduler.status == 1) {
                //check if time is over
                if (sheduler.period_days != 0) {
                    // Because daysLeft truncates, this holds once less than one whole day remains
                    // or the end has passed.
                    if (diff <= 0) {
                        myDB!!.changeShedulerStatus(sheduler.id, 2)
                        //check if need to set again
                        if (sheduler.repeat_period != 0) {
                            // The new date counts from the moment the job runs, not from the old
                            // start: with repeat_period 3 it lands three months from now, and
                            // status 0 lets the start check activate it again.
                            val calendar = Calendar.getInstance()
                            calendar.add(Calendar.MONTH, sheduler.repeat_period)
                            myDB!!.setNewDate(sheduler.id, calendar.timeInMillis)
                            myDB!!.changeShedulerStatus(sheduler.id, 0)
                        }
                    } else {
                        //check for today action
                        if (sheduler.period_days > diff && sheduler.today_status == 0) {
                            countActive++
                            id = sheduler.id
                        }
                    }
                }
            }
        }
        c.close()
        if (countActive > 0) {
            // shedulers_waiting is the default suffix; a count of 1 uses sheduler_wait, 2 to 4 use
            // shedulers_wait, and 5 or more keep the default.
            var add: String = context.getString(R.string.shedulers_waiting)
            when (countActive) {
                1 -> {
                    add = context.getString(R.string.sheduler_wait)
                }
                2, 3, 4 -> {
                    add = context.getString(R.string.shedulers_wait)
                }
            }
            popUp(context.getString(R.string.alert) + countActive + add, context.getString(R.string.click_to_open_app), countActive, id)
        }
        return DailyJobResult.SUCCESS
    }

    /**
     * Returns startDate plus daysOfCourse calendar days, keeping the start's local time of day.
     */
    fun getEndDate(daysOfCourse: Int, startDate: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.timeInMillis = startDate
        calendar.add(Calendar.DAY_OF_YEAR, daysOfCourse)
        return calendar.timeInMillis
    }

    private fun daysLeft(endDate: Long): Int {
        val c = Calendar.getInstance()
        val diff = endDate - c.timeInMillis
        return TimeUnit.MILLISECONDS.toDays(diff).toInt()
    }

    private fun popUp(title: String, full: String, count: Int, id: Long) {
        // Every notification from the app is removed first, so only the newest summary stays
        // visible.
        cancelNotification()

        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val NOTIFY_ID = createID()

        val CHANNEL_ID = "com.quabeza"
        val CHANNEL_NAME = "SHEDULER Service"

        // Notification channels exist only from Android O on; older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .apply {
                    if (Build.VERSION.SDK_INT< Build.VERSION_CODES.O) {
                        setSmallIcon(R.drawable.watch)
                        setColor(Color.parseColor("#7575FF"))
                    }else setSmallIcon(R.drawable.watch)
                }
                .setContentTitle(title)
                .setContentText(full)
                .setVibrate(longArrayOf(100, 250))
                .setLights(Color.YELLOW, 500, 5000)
                .setAutoCancel(true)

        val stackBuilder = TaskStackBuilder.create(context)
        val click = Intent(context, StartLogo::class.java)
        click.putExtra("ID", id)
        stackBuilder.addNextIntent(click)
        // With request code 0 and FLAG_UPDATE_CURRENT, each run reuses the same pending intent and
        // replaces its ID extra with the latest one.
        val resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(resultPendingIntent)
        val notification = builder.build()
        mNotificationManager.notify(NOTIFY_ID, notification)
    }

    fun cancelNotification() {
        val manager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
    }

    /**
     * The current time as day, hour, minute and second digits, parsed as a number: the 7th at
     * 14:05:09 gives 7140509, and the largest value, 31235959, fits in an Int.
     */
    fun createID(): Int {
        val now = Date()
        return Integer.parseInt(SimpleDateFormat("ddHHmmss", Locale.getDefault()).format(now))
    }

    companion object {

        val TAG = "SHEDULER_APP_JOB"

        /**
         * Schedules the daily job, replacing an already scheduled one
         */
        fun schedule() {

            // The run window is the first 30 seconds after midnight, as milliseconds of the day.
            val startTimeMs = TimeUnit.HOURS.toMillis(0)
            val endTimeMs = startTimeMs + TimeUnit.SECONDS.toMillis(30)

            val jobRequest = JobRequest.Builder(TAG)
                    .setUpdateCurrent(true)

            DailyJob.schedule(jobRequest, startTimeMs, endTimeMs)
        }
    }
}
