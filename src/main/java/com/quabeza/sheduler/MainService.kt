/*
 * Registers the job creator, schedules the sync job and starts the old-database migration on its
 * own thread. Five seconds later it walks every active sheduler in the new database. Status 0
 * becomes 1 once the start falls within the period, and status 1 becomes 2 once the deadline day
 * is reached; repeating entries then get a new start date and go back to 0. Running entries not
 * yet marked for today are counted, and a single notification with that count opens StartLogo.
 * getEndDate and daysLeft supply the day arithmetic these checks depend on.
 */
package com.quabeza.sheduler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import com.evernote.android.job.JobManager
import com.quabeza.sheduler.activities.StartLogo
import com.quabeza.sheduler.sheduler.ShedulerJob
import com.quabeza.sheduler.sheduler.SyncJob
import com.quabeza.sheduler.utils.DbHelper
import com.quabeza.sheduler.utils.DbHelperNew
import com.quabeza.sheduler.utils.Global
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainService : Service() {


    /**
     * Used wherever a Context is needed, for the notification service and for building intents.
     */
    var context: Context = this
    /**
     * Helper for the old database, created only when the migration runs and closed once its rows
     * are read.
     */
    private var myDB: DbHelper? = null
    private var global: Global? = null

    // One-time migration of shedulers and items from the old database into the new one
    fun renewDB() {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        // A value of 0 (also the default when the key was never written) means the migration has
        // not run; 1 is stored only at the very end, so a run that stops earlier starts again next
        // time.
        val dbRenew = settings.getInt("DBRENEWINFO", 0)
        if (dbRenew == 0) {
            if (myDB == null) myDB = DbHelper(context)
            val sheds = myDB!!.allShedulers
            val oldShedulers = ArrayList<Sheduler>()
            if (sheds != null && sheds.count != 0) {
                if (sheds.count != 0) {
                    // The cursor starts before the first row, so moveToNext inside the loop reads
                    // from the first row until the last one has been read and isLast turns true.
                    while (!sheds.isLast) {
                        sheds.moveToNext()
                        val shd = Sheduler()
                        // Column positions 0 to 9 follow the old table layout; item_info has no
                        // source column here and is left blank, and start is rebuilt from the
                        // stored milliseconds.
                        shd.ID = sheds.getLong(0)
                        shd.name = sheds.getString(1)
                        shd.status = sheds.getInt(2)
                        shd.start_date = sheds.getLong(3)
                        shd.period_days = sheds.getInt(4)
                        shd.drop_start = sheds.getInt(5)
                        shd.drop_day = sheds.getInt(6)
                        shd.repeat_period = sheds.getInt(7)
                        shd.today_status = sheds.getInt(8)
                        shd.last_day = sheds.getString(9)
                        shd.item_info = ""
                        shd.start = Date(shd.start_date)
                        oldShedulers.add(shd)
                    }
                }
            }
            val oldItems = ArrayList<Item>()
            val items = myDB!!.allItems
            if (items != null && items.count != 0) {
                while (!items.isLast) {
                    items.moveToNext()
                    val item = Item()
                    item.id = items.getLong(0)
                    item.name = items.getString(1)
                    item.type = items.getInt(2)
                    oldItems.add(item)
                }
            }
            val dbhNew = DbHelperNew(this)
            // All rows are already copied into memory above, so the old cursors and database are
            // closed here. The old file is removed only after both insert threads have finished.
            sheds?.close()
            items?.close()
            myDB!!.close()
            val addShedulers = Thread(Runnable {
                for (sh in oldShedulers) dbhNew.addSheduler(sh)
            })
            addShedulers.start()
            val addItem = Thread(Runnable {
                for (i in oldItems) dbhNew.addItem(i)
            })
            addItem.start()
            addShedulers.join()
            addItem.join()
            deleteDatabase("gs_sheduler.db")
            // The flag is written once the moved rows are stored and the old file is gone.
            editor.putInt("DBRENEWINFO", 1)
            editor.apply()
        }
    }

    override fun onCreate() {
        // The job creator is registered with the JobManager before SyncJob.schedule asks for work
        // to be scheduled.
        JobManager.create(this).addJobCreator(ShedulerJob())
        SyncJob.schedule()
        // The migration reads and writes both databases and blocks on join, so it runs off the
        // calling thread.
        val addNew = Thread(Runnable { renewDB() })
        addNew.start()
        val dbh = DbHelperNew(this)

        if (global == null) global = Global()

        // The Handler binds to the thread running onCreate, the service's main thread, so the
        // block below runs there after 5000 ms.
        val handler = Handler()
        handler.postDelayed({
            val cur = dbh.allActiveShedulers
            var countMessages = 0
            var firstMessageID: Long = 0
            // cur is assumed non-null; an empty result skips the loop and no notification is
            // shown.
            if (cur!!.count > 0) {
                var last_day: String
                while (cur.moveToNext()) {
                    val shd = Sheduler()
                    shd.ID = cur.getLong(0)
                    shd.name = cur.getString(1)
                    shd.status = cur.getInt(2)
                    shd.start_date = cur.getLong(3)
                    shd.period_days = cur.getInt(4)
                    shd.repeat_period = cur.getInt(7)
                    shd.today_status = cur.getInt(8)
                    shd.last_day = cur.getString(9)
                    shd.item_info = cur.getString(10)
                    shd.start = Date(shd.start_date)
                    val deadLine = getEndDate(shd.period_days, shd.start_date)
                    val daysLeft = daysLeft(deadLine)
                    last_day = shd.last_day
                    // last_day holds a millisecond timestamp as text. If it falls before today's
                    // local midnight, today_status is cleared for this pass only and is not
                    // written back.
                    if (!last_day.isEmpty()) {
                        val last = java.lang.Long.parseLong(last_day)
                        val cal = Calendar.getInstance()
                        cal.set(Calendar.HOUR_OF_DAY, 0)
                        cal.set(Calendar.MINUTE, 0)
                        cal.set(Calendar.SECOND, 0)
                        cal.set(Calendar.MILLISECOND, 0)
                        val beginDay = cal.timeInMillis
                        if (last < beginDay) {
                            shd.today_status = 0
                        }
                    }
                    // Example with period_days 10: a start at this moment puts the deadline
                    // between 9 and 10 days ahead, so days is 10 and the entry turns to 1. A start
                    // one day later gives days 11, so it stays at 0.
                    if (0 == shd.status) {
                        val days = daysLeft + 1
                        if (days <= shd.period_days) {
                            dbh.changeShedulerStatus(shd.ID, 1)
                            shd.status = 1
                        }
                    } else if (1 == shd.status && shd.period_days != 0) {
                        // Because toDays truncates, this also fires in the final hours before the
                        // deadline midnight. A repeating entry is first set to 2, then gets a
                        // start repeat_period months from now and goes back to 0, so the branch
                        // above can activate it on a later run.
                        if (daysLeft <= 0) {
                            dbh.changeShedulerStatus(shd.ID, 2)
                            if (shd.repeat_period != 0) {
                                val cal = Calendar.getInstance()
                                cal.add(Calendar.MONTH, shd.repeat_period)
                                val timeStart = cal.timeInMillis
                                dbh.setNewDate(shd.ID, timeStart)
                                dbh.changeShedulerStatus(shd.ID, 0)
                            }
                        } else if (shd.period_days > daysLeft && shd.today_status == 0) {
                            countMessages++
                            firstMessageID = shd.ID
                        }
                    }
                }
            }
            if (countMessages > 0) {
                val msg = getString(R.string.shedulers_waiting)
                val msg2 = getString(R.string.shedulers_wait)
                val mes: String
                // Picks one of three suffixes: one for exactly 1, one for 2 to 4, and one for any
                // other count.
                mes = if (countMessages == 1) getString(R.string.sheduler_wait)
                else if (countMessages == 2 || countMessages == 3 || countMessages == 4) msg2
                else msg

                // The parts are joined with no separators, so any spacing must come from the
                // string resources.
                val big = getString(R.string.alert) + countMessages + mes
                val small = getString(R.string.click_to_open_app)
                popUp(big, small, countMessages, firstMessageID)
            }
            cur.close()

        }, 5000)
    }

    /**
     * Adds daysOfCourse calendar days to startDate and drops the time of day. For example, a start
     * at 14:00 with 10 days gives 00:00 ten days later, which is 14 hours before the plain sum.
     */
    fun getEndDate(daysOfCourse: Int, startDate: Long): Long {
        val startDay = Calendar.getInstance()
        startDay.timeInMillis = startDate
        startDay.add(Calendar.DAY_OF_YEAR, +daysOfCourse)
        startDay.set(Calendar.HOUR_OF_DAY, 0)
        startDay.set(Calendar.MINUTE, 0)
        startDay.set(Calendar.SECOND, 0)
        startDay.set(Calendar.MILLISECOND, 0)
        return startDay.timeInMillis
    }

    /**
     * The millisecond gap to endDate is truncated toward zero: 36 hours ahead gives 1, 10 hours
     * ahead gives 0, and 30 hours past gives -1.
     */
    private fun daysLeft(endDate: Long): Int {
        val start = Calendar.getInstance()
        val delta: Long = endDate - start.timeInMillis
        return TimeUnit.MILLISECONDS.toDays(delta).toInt()
    }

    /**
     * Returning null means the service cannot be bound and can only be started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun popUp(msg: String, small: String, count: Int, id: Long) {

        // Clearing all of the app's notifications first keeps only one summary on screen.
        cancelNotification()

        val myNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val msgID = createID()

        val NOTIFICATION_CHANNEL_ID = "com.quabeza"
        // Channels exist only from API 26; creating the same ID again leaves the existing channel
        // unchanged.
        if (Build.VERSION.SDK_INT >= 26) {

            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "SHEDULER Service", importance)
            myNotificationManager.createNotificationChannel(mChannel)
        }
        val mBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)

        if (Build.VERSION.SDK_INT < 26) {
            mBuilder.setSmallIcon(R.drawable.watch).setColor(Color.parseColor("#7575FF"))
        } else
            mBuilder.setSmallIcon(R.drawable.watch)
        mBuilder
                .setContentTitle(msg)
                .setContentText(small)
                .setVibrate(longArrayOf(100, 250))
                .setLights(Color.YELLOW, 500, 5000)
                .setAutoCancel(true)
        val stackBuilder = TaskStackBuilder.create(context)
        val backIntent = Intent(context, StartLogo::class.java)
        backIntent.putExtra("ID", id)

        stackBuilder.addNextIntent(backIntent)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces
        // its ID extra with the latest value.
        val resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        mBuilder.setContentIntent(resultPendingIntent)
        myNotificationManager.notify(msgID, mBuilder.build())
    }

    fun cancelNotification() {
        val myNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        myNotificationManager.cancelAll()
    }

    /**
     * The ddHHmmss value always fits in an Int, since the largest is 31235959. A leading zero
     * simply drops, so 05093012 becomes 5093012, and calls made within the same second return the
     * same ID.
     */
    fun createID(): Int {
        val now = Date()
        return SimpleDateFormat("ddHHmmss", Locale.getDefault()).format(now).toInt()
    }
}
