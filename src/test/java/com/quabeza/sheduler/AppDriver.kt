package com.quabeza.sheduler

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quabeza.sheduler.activities.MainActivity
import com.quabeza.sheduler.activities.StartLogo
import com.quabeza.sheduler.utils.DbHelperNew
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the app as a user does: the launcher tap, the screens it starts, the clock. */
object AppDriver {
    val app get() = RuntimeEnvironment.getApplication()

    /** A launcher tap (with a reminder's "ID" when given): StartLogo, then the MainActivity it opens. */
    fun launch(id: Long = 0): MainActivity {
        val tap = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        if (id > 0) tap.putExtra("ID", id)
        val logo = Robolectric.buildActivity(StartLogo::class.java, tap).setup().get()
        return open(logo) as MainActivity
    }

    /** Starts the activity that the given one asked for, as the system would. */
    fun open(from: Activity): Activity {
        val next = shadowOf(from).nextStartedActivity
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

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

    fun title(a: Activity) = (a as AppCompatActivity).supportActionBar!!.title.toString()

    fun list(a: Activity): RecyclerView {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 1600)
        return rv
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
