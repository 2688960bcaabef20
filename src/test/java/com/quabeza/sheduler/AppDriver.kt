package com.quabeza.sheduler

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import com.quabeza.sheduler.activities.MainActivity
import com.quabeza.sheduler.activities.StartLogo
import com.quabeza.sheduler.utils.DbHelperNew
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the app as a user does: the launcher tap, the screens it starts, the clock. */
object AppDriver {
    val app get() = RuntimeEnvironment.getApplication()

    /** A launcher tap (with a reminder's "ID" when given): StartLogo, then the MainActivity it opens. */
    fun launchCtl(id: Long = 0): ActivityController<MainActivity> {
        val tap = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartLogo::class.java)
        if (id > 0) tap.putExtra("ID", id)
        @Suppress("UNCHECKED_CAST")
        return openCtl(start(tap).get()) as ActivityController<MainActivity>
    }

    fun launch(id: Long = 0): MainActivity = launchCtl(id).get()

    /** Starts the activity that an intent names, as the system would. */
    fun start(intent: Intent): ActivityController<out Activity> {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val ctl = Robolectric.buildActivity(cls, intent).setup()
        idle()
        return ctl
    }

    /** Starts the activity that the given one asked for. */
    fun openCtl(from: Activity) = start(shadowOf(from).nextStartedActivity)

    fun open(from: Activity): Activity = openCtl(from).get()

    /** Lets the clock run; Filter's worker thread gets time to hand its result back. */
    fun idle(seconds: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        for (i in 0..3) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** A finger dragged across a view from (x, y) by (dx, dy), then lifted. */
    fun drag(v: View, x: Float, y: Float, dx: Float, dy: Float = 0f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        idle(1)
    }

    /** Swipes the shown row at index off the list, as a finger does. */
    fun swipeRow(a: Activity, index: Int) {
        val rv = list(a)
        val row = rv.getChildAt(index)
        drag(rv, rv.width * 0.8f, row.top + row.height / 2f, -rv.width * 0.7f)
    }

    /** Stores a schedule as the add screen does; start is days from today. */
    fun addSheduler(name: String, startDays: Int = 0, period: Int = 10, status: Int = 1,
                    repeat: Int = 0, info: String = "", dropStart: Int = 5, dropDay: Int = 1): Long {
        val sh = Sheduler()
        sh.name = name; sh.status = status; sh.period_days = period; sh.repeat_period = repeat
        sh.drop_start = dropStart; sh.drop_day = dropDay; sh.item_info = info
        sh.start_date = System.currentTimeMillis() + startDays * 86_400_000L
        val db = DbHelperNew(app)
        db.addSheduler(sh)
        return db.result
    }

    /** The stored columns of one schedule, as text. */
    fun row(id: Long): List<String> {
        val c = DbHelperNew(app).getShedulerDetails(id)
        c.moveToFirst()
        return (0..10).map { c.getString(it) ?: "" }
    }

    /** The names in the stored item list. */
    fun items(): List<String> {
        val c = DbHelperNew(app).allItems
        val names = ArrayList<String>()
        while (c.moveToNext()) names.add(c.getString(1))
        return names
    }

    fun title(a: Activity) = (a as AppCompatActivity).supportActionBar!!.title.toString()

    fun list(a: Activity): RecyclerView {
        idle()
        return a.findViewById(R.id.recyclerView)
    }

    /** Types into the screen's search field. */
    fun search(a: Activity, text: String) {
        val toolbar = a.findViewById<Toolbar>(R.id.maintoolbar)
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery(text, false)
        idle()
    }

    /** The names in the rows that the list shows now. */
    fun rowNames(a: Activity): List<String> {
        val rv = list(a)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.rowName).text.toString() }
    }

    /** Every shown text under a view, in layout order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> if (v.text.isNullOrEmpty()) emptyList() else listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
