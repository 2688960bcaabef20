/*
 * Shows one stored schedule entry, chosen by the "ID" intent extra, and lets the user mark today
 * as done, edit it, end it, activate it or run it again. onCreate only sets up the toolbar, the
 * DbHelperNew and the Global application object. init runs on every onResume: it reads the row,
 * fills the views and computes leftDays, which the options menu reads. The "PARAM" extra picks the
 * mode: 0 shows progress figures, the done button and the edit menu, while any other value shows
 * the last day and the activate menu. Confirming the dialog writes a status through DbHelperNew
 * and then leaves the screen.
 */
package com.quabeza.sheduler.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.quabeza.sheduler.R
import com.quabeza.sheduler.Sheduler
import com.quabeza.sheduler.utils.DbHelperNew
import com.quabeza.sheduler.utils.Global
import com.quabeza.sheduler.utils.GlobalMethods

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainDetailsActivity : AppCompatActivity() {
    /**
     * Row id of the entry, taken from the "ID" extra; it defaults to 0 when the extra is absent.
     */
    private var ID: Long = 0
    /**
     * Display mode from the "PARAM" extra: 0 means progress view with editing, any other value
     * means the activate view.
     */
    internal var PARAM: Int = 0
    private var global: Global? = null
    private var actionBar: ActionBar? = null
    private var sheduler: Sheduler? = null
    private var information: TextView? = null
    /**
     * Whole days from now until the course end, set by init; it stays 0 until init has run.
     */
    private var leftDays: Int = 0
    internal var myDB: DbHelperNew? = null
    val myFormat = "dd-MM-yyyy"
    /**
     * Formats epoch milliseconds as day-month-year in the device locale for every date shown.
     */
    val sdf = SimpleDateFormat(myFormat, Locale.getDefault())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_details)

        // Only the extras are read here; the row itself is loaded in init so that it is reread
        // after returning from the edit screen.
        ID = intent.getLongExtra("ID", 0)
        PARAM = intent.getIntExtra("PARAM", 0)
        val toolbar = findViewById<Toolbar>(R.id.maintoolbar)
        setSupportActionBar(toolbar)
        myDB = DbHelperNew(this)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        toolbar.setNavigationIcon(R.drawable.back)

        // The application object is cast to Global, so the app must declare Global as its
        // Application class or this cast throws.
        if (global == null) {
            global = applicationContext as Global
        }
    }


    private fun init() {


        val textViewStartDateDetails = findViewById<TextView>(R.id.textViewStartDateDetails)
        val textViewEndDateDetails = findViewById<TextView>(R.id.textViewEndDateDetails)
        val textViewDoneToday = findViewById<TextView>(R.id.textViewDoneToday)
        val textViewDayDetails = findViewById<TextView>(R.id.textViewDayDetails)
        val textViewDaysLeftDetails = findViewById<TextView>(R.id.textViewDaysLeftDetails)
        val textViewCountToday = findViewById<TextView>(R.id.textViewCountToday)
        val imageViewDone = findViewById<ImageView>(R.id.imageViewDone)
        information = findViewById(R.id.informationTextView)

        // Columns are read by position 0 to 10, so the query must return them in exactly this
        // order.
        val c = myDB!!.getShedulerDetails(ID)
        val s = Sheduler()
        if (c != null) {
            c.moveToFirst()
            s.id = c.getLong(0)
            s.name = c.getString(1)
            s.status = c.getInt(2)
            s.start_date = c.getLong(3)
            s.period_days = c.getInt(4)
            s.drop_start = c.getInt(5)
            s.drop_day = c.getInt(6)
            s.repeat_period = c.getInt(7)
            s.today_status = c.getInt(8)
            s.last_day = c.getString(9)
            s.item_info = c.getString(10)
            s.start = Date(s.start_date)
            val last_day = s.last_day
            // In the progress mode, last_day holds epoch milliseconds of the day last marked done.
            if (last_day.isNotEmpty()) {
                val lastDay = last_day.toLong()
                val today = Calendar.getInstance()
                // Truncating today to local midnight makes any mark set earlier than today count
                // as old, while a mark set today stays.
                today.set(Calendar.HOUR_OF_DAY, 0)
                today.set(Calendar.MINUTE, 0)
                today.set(Calendar.SECOND, 0)
                today.set(Calendar.MILLISECOND, 0)

                val todayTimeInMillis = today.timeInMillis
                // "done today" mark is stale once the last day lies before today
                if (lastDay < todayTimeInMillis) {
                    // Only the in-memory copy is reset; the stored today_status is left unchanged.
                    s.today_status = 0
                }
            }
            c.close()
        }

        sheduler = s
        val startDate = s.start_date
        // End date is local midnight of the start day plus period_days.
        val endDate = getEndDate(s.period_days, startDate)
        textViewStartDateDetails.text = sdf.format(startDate)



        // A null item_info is turned into an empty string so the emptiness check below cannot
        // fail.
        if (s.item_info == null) {
            s.item_info = ""
        }

        var information = s.item_info
        if (information.isEmpty()) {
            information = getString(R.string.empty_information)
        }
        this.information!!.text = information

        actionBarConfig(s.name)
        // leftDays is kept in a field because onCreateOptionsMenu uses it to hide the activate
        // item.
        leftDays = daysLeft(endDate)
        Log.d("LAST", "121leftDays $leftDays")
        Log.d("LAST", "121sheduler.period_days " + s.period_days)
        if (PARAM == 0) {
            Log.d("LAST", "11leftDays $leftDays")
            Log.d("LAST", "11sheduler.period_days " + s.period_days)
            Log.d("LAST", "11(sheduler.period_days - leftDays).toString() " + (s.period_days - leftDays).toString())
            // Current day number of the course: with period_days 30 and 21 days left this shows 9.
            textViewDayDetails.text = (s.period_days - leftDays).toString()

            if (s.period_days != 0) {
                textViewEndDateDetails.text = sdf.format(endDate)
                textViewDaysLeftDetails.text = leftDays.toString()


                // The last digit of leftDays picks the label wording, e.g. 21 days left gives 1
                // and 13 gives 3. A negative leftDays gives a negative remainder in Kotlin, so it
                // falls into the else branch.
                when (leftDays % 10) {
                    1 -> {
                        findViewById<TextView>(R.id.textView15).text = getString(R.string.day_of_course)
                        findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days_)
                    }
                    2 -> {
                        findViewById<TextView>(R.id.textView15).text = getString(R.string.day_cours)
                        findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days_)
                    }
                    3 -> {
                        findViewById<TextView>(R.id.textView15).text = getString(R.string.day_cours)
                        findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days_)
                    }
                    4 -> {
                        findViewById<TextView>(R.id.textView15).text = getString(R.string.day_cours)
                        findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days_)
                    }
                    0 -> {
                        findViewById<TextView>(R.id.textView15).text = getString(R.string.days_cours)
                        findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.day)
                    }
                    else -> {
                        findViewById<TextView>(R.id.textView15).text = getString(R.string.days_cours)
                        findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days)
                    }
                }

            } else {
                // A period of 0 has no end, so the end date, days left and length show dashes.
                textViewDaysLeftDetails.text = "--"
                findViewById<TextView>(R.id.textViewPeriodDays).text = "--"
                textViewEndDateDetails.text = "--"
            }
        } else {
            // last_day is parsed first as a date string, then as epoch milliseconds; an empty one
            // shows the course's end date.
            var leftDay: Long
            try {
                leftDay = Date.parse(s.last_day)
            } catch (e: Exception) {
                leftDay = s.last_day.toLongOrNull() ?: endDate
            }

            val cal = Calendar.getInstance()
            cal.timeInMillis = leftDay

            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            textViewEndDateDetails.text = sdf.format(cal.timeInMillis)
            textViewDaysLeftDetails.text = "--"
            textViewDayDetails.text = "--"
            // Here 1 to 3 use days_, 0 uses day, and every other remainder, 4 included, uses days.
            when (leftDays % 10) {
                1 -> findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days_)
                2 -> findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days_)
                3 -> findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days_)
                0 -> findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.day)
                else -> findViewById<TextView>(R.id.textViewPeriodDays).text = s.period_days.toString() + getString(R.string.days)
            }

        }

        // drop_day 0 means the dose never changes, so a fixed "without" text is shown.
        if (s.drop_day == 0) {
            findViewById<TextView>(R.id.textViewDropsByDay).text = getString(R.string.without)
        } else {
            findViewById<TextView>(R.id.textViewDropsByDay).text = s.drop_day.toString() + getString(R.string.drop_by_day)
        }
        findViewById<TextView>(R.id.textViewDropsStart).text = s.drop_start.toString() + getString(R.string.szt)
        // Marking done works only in the progress mode; the views switch only after the database
        // update reports success.
        textViewDoneToday.setOnClickListener {
            if (PARAM == 0) {
                if (myDB!!.changeTodayShedulerStatus(s.id, 1)) {
                    imageViewDone.visibility = View.VISIBLE
                    textViewDoneToday.visibility = View.GONE
                    // cancelAll removes every notification this app is currently showing, not only
                    // the one for this entry.
                    cancelNotification()
                }
            }
        }

        // A negative result from the formula is shown as 0, which switches the text below to the
        // entry name.
        var countOfDropToday = countOfDropToday(s, leftDays)
        if (countOfDropToday < 0) {
            countOfDropToday = 0
        }

        val textToCountToday: String
        if (countOfDropToday != 0) {
            textToCountToday = getString(R.string.drops) + countOfDropToday + getString(R.string.szt)
        } else {
            if (s.name.isNotEmpty()) {
                // Names longer than 25 characters are cut to their first 25 and followed by an
                // ellipsis.
                if (s.name.length > 25) {
                    textToCountToday = s.name.substring(0, 25) + "..."
                } else {
                    textToCountToday = s.name
                }
            } else {
                textToCountToday = ""
            }
        }

        textViewCountToday.text = textToCountToday


        // This also reflects a status reset earlier in init, so an old mark leaves the done button
        // visible.
        if (s.today_status == 1) {
            imageViewDone.visibility = View.VISIBLE
            textViewDoneToday.visibility = View.GONE
        }

    }


    internal fun cancelNotification() {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancelAll()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // leftDays here is whatever init last computed; the activate item is hidden once the end
        // date has passed.
        if (PARAM == 0) {
            menuInflater.inflate(R.menu.menu_edit, menu)
        } else {
            menuInflater.inflate(R.menu.menu_activate, menu)
            val activate = menu.findItem(R.id.activate)
            if (leftDays < 0) {
                activate!!.isVisible = false
            }
        }
        return true
    }

    /**
     * PARAM 1 tells AddNewShedulerActivity to edit the existing row with this ID rather than
     * create one.
     */
    private fun startEditShedulerAct() {
        val editSheduler = Intent(this, AddNewShedulerActivity::class.java)
        editSheduler.putExtra("ID", ID)
        editSheduler.putExtra("PARAM", 1)
        startActivity(editSheduler)
        overridePendingTransition(R.anim.slide_fadein_right, R.anim.slide_fadeout_right)
    }

    /**
     * Gives the dose for today from drop_start, drop_day and the days left, using integer division
     * for half the period. The term period_days / 2 - (period_days / 2 - daysleft) always equals
     * daysleft. Example with drop_start 5, drop_day 2, period 20: 4 days left gives 5 + 4*2 - 2 =
     * 11, 0 days left gives 5, and 15 days left gives (20-15)*2 - 2 + 5 = 13. With drop_day 1, 15
     * days left gives 5 + 5 - 1 = 9. A drop_day of 0 or less returns drop_start unchanged.
     */
    private fun countOfDropToday(sh: Sheduler, daysleft: Int): Int {
        var counter = sh.drop_start
        if (sh.drop_day == 1) {
            counter = sh.drop_start + (sh.period_days - sh.drop_day * daysleft) - sh.drop_day
            if (sh.period_days / 2 > daysleft) {
                counter = (sh.drop_start + daysleft) * sh.drop_day - sh.drop_day
            }
        } else if (sh.drop_day > 1) {
            if (sh.period_days / 2 > daysleft) {
                counter = sh.drop_start + (sh.period_days / 2 - (sh.period_days / 2 - daysleft)) * sh.drop_day - sh.drop_day
                if (daysleft == 0) {
                    counter = (sh.period_days / 2 - (sh.period_days / 2 - daysleft)) * sh.drop_day + sh.drop_start
                }
            } else {
                counter = (sh.period_days - daysleft) * sh.drop_day - sh.drop_day + sh.drop_start
            }
        }


        return counter
    }

    /**
     * The start is moved to local midnight before adding days, so a start at 15:30 with 5 days
     * ends at midnight five days later.
     */
    private fun getEndDate(daysOfCourse: Int, startDate: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = startDate
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_YEAR, daysOfCourse)
        return calendar.timeInMillis
    }

    /**
     * The difference is measured from the current instant, not from midnight, and toDays truncates
     * toward zero. An end 36 hours ahead gives 1, an end 12 hours past gives 0, and an end 30
     * hours past gives -1.
     */
    private fun daysLeft(endDate: Long): Int {
        val today = Calendar.getInstance()
        val diff = endDate - today.timeInMillis
        return TimeUnit.MILLISECONDS.toDays(diff).toInt()
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Each dialog action code is used by alertEndTask: 2 run again, 1 activate, 0 end.
        when (item.itemId) {
            R.id.run_again -> alertEndTask(2)
            R.id.activate -> alertEndTask(1)
            R.id.end_task -> alertEndTask(0)
            android.R.id.home -> onBackPressed()
            R.id.edit -> startEditShedulerAct()
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        // The current activity is recorded on a background thread, while init still runs on the
        // main thread because it touches views.
        object : Thread() {
            override fun run() {
                global!!.currentActivity = this@MainDetailsActivity
            }
        }.start()
        init()
        super.onResume()
    }

    override fun onPause() {
        // Clearing the current activity and stopping the progress bar also run on a separate
        // thread, so they may finish after onPause returns.
        object : Thread() {
            override fun run() {
                global!!.currentActivity = null
                GlobalMethods(this@MainDetailsActivity).progressBarStop()
            }
        }.start()
        super.onPause()
    }

    private fun actionBarConfig(title: String) {
        actionBar = supportActionBar

        // A missing action bar would break the title, so it fails at once with a
        // NullPointerException.
        if (actionBar == null)
            throw NullPointerException()

        // The title is uppercased with the default locale.
        actionBar!!.title = title.toUpperCase()
        actionBar!!.elevation = 4.0f
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The left slide animation mirrors the right slide used when opening the edit screen.
        overridePendingTransition(R.anim.slide_fadein_left, R.anim.slide_fadeout_left)
        finish()
    }


    /**
     * param selects the message pair: 0 ends the task, 1 activates it, 2 runs it again; both 1 and
     * 2 share the activate success text.
     */
    private fun alertEndTask(param: Int) {
        var messString = getString(R.string.end_active_task)
        var messConf = getString(R.string.end_task_success)
        if (param == 1) {
            messString = getString(R.string.activate_selected_task)
            messConf = getString(R.string.activate_success)
        } else if (param == 2) {
            messString = getString(R.string.run_again_selected_task)
            messConf = getString(R.string.activate_success)
        }

        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setTitle(resources.getString(R.string.confirmation))
        mBuilder.setIcon(resources.getDrawable(R.drawable.question_mark))
        mBuilder.setMessage(messString)
        mBuilder.setPositiveButton(resources.getString(R.string.yes)) { dialog, id ->
            val startDate = sheduler!!.start_date
            val endDate = getEndDate(sheduler!!.period_days, startDate)
            val daysLeft = daysLeft(endDate)
            // daysLeft is at least period_days only while now is at or before midnight of the
            // start day. So with a 10-day period starting three days ahead the status is 0, and
            // once the start day has begun it is 1.
            val status = if (daysLeft >= sheduler!!.period_days) 0 else 1
            if (param == 0) {
                myDB!!.changeShedulerStatus(ID, 2)
            } else if (param == 2) {

                // Run again moves the start date to the current time before setting status 1, so
                // day counts restart from today.
                myDB!!.setNewDate(ID, Calendar.getInstance().timeInMillis)
                myDB!!.changeShedulerStatus(ID, 1)

            } else {
                myDB!!.changeShedulerStatus(ID, status)
            }
            Toast.makeText(this@MainDetailsActivity, messConf, Toast.LENGTH_LONG).show()
            // Leaving right after the write makes the previous screen reload instead of this one
            // showing stale data.
            onBackPressed()
        }
        mBuilder.setNegativeButton(resources.getString(R.string.no)) { dialog, id -> dialog.cancel() }
        mBuilder.show()
    }


}
