/*
 * Robolectric tests for the details screen and the edit screen it opens. Each test stores courses
 * through AppDriver.addSheduler and reaches MainDetailsActivity either by tapping a list row or
 * directly with the ID and PARAM extras. It then checks the shown texts and the stored columns
 * that AppDriver.row reads back, where column 2 is the status. Actions that ask first are finished
 * by confirm, so each menu click that opens a question is followed by it.
 */
package com.quabeza.sheduler

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.quabeza.sheduler.AppDriver.app
import com.quabeza.sheduler.AppDriver.idle
import com.quabeza.sheduler.AppDriver.rowNames
import com.quabeza.sheduler.activities.AddNewShedulerActivity
import com.quabeza.sheduler.activities.MainDetailsActivity
import com.quabeza.sheduler.fragments.HistoryFragment
import com.quabeza.sheduler.utils.DbHelperNew
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    /**
     * A new helper on each access, built on the same application context that AppDriver stores
     * through.
     */
    private val db get() = DbHelperNew(app)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Today moved by offset days, in the dd-MM-yyyy form the date fields show; Calendar carries
     * the move across month and year ends.
     */
    private fun day(offset: Int): String {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, offset)
        return SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(c.time)
    }

    /**
     * A new instance on each call, so it rereads the store; the tests pass PARAM 1 for the
     * archived view, where the activate item is hidden.
     */
    private fun details(id: Long, param: Int = 0) = Robolectric.buildActivity(MainDetailsActivity::class.java,
            Intent(app, MainDetailsActivity::class.java).putExtra("ID", id).putExtra("PARAM", param)).setup().get()

    /**
     * Presses the positive button of the most recent AlertDialog, then lets the main looper run
     * the store update and the toast.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun runningDetailsShowTheCourseAndMarkTheDay() {
        val id = AppDriver.addSheduler("Gold", startDays = -2, period = 10, info = "with water")
        val main = AppDriver.launch()
        AppDriver.list(main).getChildAt(0).performClick()
        val d = AppDriver.open(main)
        assertEquals("GOLD", AppDriver.title(d))
        // Started 2 days ago on a 10-day course, the end is day(8), today is day 3 and 7 days are
        // left; with 5 drops to start and 1 more each day, today's count is 5 + 1*2 = 7.
        assertEquals(listOf(day(-2), day(8), "3", "7", "10" + app.getString(R.string.days),
                "1" + app.getString(R.string.drop_by_day), "5" + app.getString(R.string.szt),
                app.getString(R.string.drops) + 7 + app.getString(R.string.szt), "with water"),
                listOf(R.id.textViewStartDateDetails, R.id.textViewEndDateDetails, R.id.textViewDayDetails,
                        R.id.textViewDaysLeftDetails, R.id.textViewPeriodDays, R.id.textViewDropsByDay,
                        R.id.textViewDropsStart, R.id.textViewCountToday, R.id.informationTextView).map { text(d, it) })
        assertEquals(View.GONE, d.findViewById<View>(R.id.imageViewDone).visibility)

        d.findViewById<View>(R.id.textViewDoneToday).performClick()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.imageViewDone).visibility)
        assertEquals(View.GONE, d.findViewById<View>(R.id.textViewDoneToday).visibility)
        // Column 8 holds today's status; marking done stores 1, and a new details screen reads it
        // back.
        assertEquals("1", AppDriver.row(id)[8])
        assertEquals(View.VISIBLE, details(id).findViewById<View>(R.id.imageViewDone).visibility)

        shadowOf(d).clickMenuItem(R.id.end_task)
        confirm()
        // Ending the course archives it with status 2 and closes the screen.
        assertEquals("2", AppDriver.row(id)[2])
        assertEquals(app.getString(R.string.end_task_success), ShadowToast.getTextOfLatestToast())
        assertTrue(d.isFinishing)
    }

    @Test
    fun editSavesTheChangeableFields() {
        // Here repeat 2 shows as the switch on with spinner2 at position 1, and choosing position
        // 3 below stores 4.
        val id = AppDriver.addSheduler("Gold", startDays = -1, period = 10, repeat = 2, info = "old")
        val d = details(id)
        shadowOf(d).clickMenuItem(R.id.edit)
        val edit = AppDriver.open(d) as AddNewShedulerActivity
        fun field(f: Int) = edit.findViewById<EditText>(f)
        assertEquals(listOf("10", "5", "1", "old"), listOf(R.id.editTextPeriodDays, R.id.editTextDropsStart,
                R.id.editTextDopsByDay, R.id.editTextInformation).map { field(it).text.toString() })
        assertEquals("Gold", edit.findViewById<Spinner>(R.id.spinner).selectedItem)
        assertEquals(day(-1), text(edit, R.id.textViewDate))
        assertTrue(edit.findViewById<Switch>(R.id.switch1).isChecked)
        assertEquals(1, edit.findViewById<Spinner>(R.id.spinner2).selectedItemPosition)
        // The name picker, its button and the starting drop count are locked while editing.
        assertFalse(edit.findViewById<View>(R.id.spinner).isEnabled || edit.findViewById<View>(R.id.imageButton).isEnabled
                || field(R.id.editTextDropsStart).isEnabled)

        field(R.id.editTextPeriodDays).setText("12")
        field(R.id.editTextDopsByDay).setText("2")
        field(R.id.editTextInformation).setText("new")
        edit.findViewById<Spinner>(R.id.spinner2).setSelection(3)
        idle()
        shadowOf(edit).clickMenuItem(R.id.save)
        assertEquals(app.getString(R.string.edit_success), ShadowToast.getTextOfLatestToast())
        assertTrue(edit.isFinishing)
        // Columns 1, 4, 5, 6, 7 and 10 are name, period, drop start, drops by day, repeat and
        // info; drop start keeps 5 because its field was locked.
        assertEquals(listOf("Gold", "12", "5", "2", "4", "new"), AppDriver.row(id).slice(listOf(1, 4, 5, 6, 7, 10)))
        assertEquals("new", text(details(id), R.id.informationTextView))
    }

    @Test
    fun historyOpensArchivedDetailsAndActivates() {
        val id = AppDriver.addSheduler("Gold", startDays = -2, period = 10, status = 2)
        AppDriver.addSheduler("Mint", status = 2)
        val main = AppDriver.launch()
        main.loadFragmentBottom(HistoryFragment())
        idle()
        assertEquals(app.getString(R.string.history), AppDriver.title(main))
        assertEquals(listOf("Gold", "Mint"), rowNames(main))
        // The search ignores case, so gO keeps Gold and drops Mint.
        AppDriver.search(main, "gO")
        assertEquals(listOf("Gold"), rowNames(main))
        AppDriver.list(main).getChildAt(0).performClick()
        val d = AppDriver.open(main)
        // An archived course shows -- for the day and the days left.
        assertEquals(listOf(day(-2), "--", "--"), listOf(R.id.textViewEndDateDetails,
                R.id.textViewDaysLeftDetails, R.id.textViewDayDetails).map { text(d, it) })
        assertTrue(d.findViewById<android.support.v7.widget.Toolbar>(R.id.maintoolbar).menu.findItem(R.id.activate).isVisible)
        shadowOf(d).clickMenuItem(R.id.activate)
        confirm()
        assertEquals("1", AppDriver.row(id)[2])
        assertEquals(app.getString(R.string.activate_success), ShadowToast.getTextOfLatestToast())
        assertTrue(d.isFinishing)
    }

    @Test
    fun runAgainRestartsFromToday() {
        val id = AppDriver.addSheduler("Gold", startDays = -40, period = 10, status = 2)
        val d = details(id, 1)
        assertFalse(d.findViewById<android.support.v7.widget.Toolbar>(R.id.maintoolbar).menu.findItem(R.id.activate).isVisible)
        shadowOf(d).clickMenuItem(R.id.run_again)
        confirm()
        assertEquals("1", AppDriver.row(id)[2])
        // Status returns to 1 and the start date becomes today, though the old start was 40 days
        // back.
        assertEquals(day(0), text(details(id), R.id.textViewStartDateDetails))
    }

    @Test
    fun activateChoosesWaitingOrActiveByTheDates() {
        val later = AppDriver.addSheduler("Later", startDays = 3, period = 10, status = 2)
        val begun = AppDriver.addSheduler("Begun", startDays = -2, period = 10, status = 2)
        for (id in listOf(later, begun)) {
            shadowOf(details(id, 1)).clickMenuItem(R.id.activate)
            confirm()
        }
        // A start 3 days ahead gives 0, waiting, and a start 2 days back gives 1, running.
        assertEquals(listOf("0", "1"), listOf(later, begun).map { AppDriver.row(it)[2] })
    }

    @Test
    fun historySwipeDeletesAfterFiveSecondsUnlessUndone() {
        val id = AppDriver.addSheduler("Gold", status = 2)
        val main = AppDriver.launch()
        main.loadFragmentBottom(HistoryFragment())
        idle()
        AppDriver.swipeRow(main, 0)
        // The swipe hides the row at once, while the stored delete waits 5 seconds; cancelling
        // within them brings the row back and keeps it stored.
        assertEquals(emptyList<String>(), rowNames(main))
        main.findViewById<View>(R.id.textViewCancelDelete).performClick()
        assertEquals(listOf("Gold"), rowNames(main))
        idle(5)
        assertEquals(1, db.archivesShedulers.count)
        AppDriver.swipeRow(main, 0)
        idle(5)
        // Without a cancel, the row is gone from the store after the 5 seconds.
        assertEquals(0, db.getShedulerDetails(id).count)
    }

    @Test
    fun countOfDropsFollowsTheStepAndTheHalfOfTheCourse() {
        // (drop start, drop by day, days since start) on a 20-day course -> today's count
        val cases = listOf(Triple(4, 0, 2) to 4, Triple(5, 1, 2) to 7, Triple(5, 1, 15) to 8,
                Triple(2, 3, 4) to 14, Triple(2, 3, 15) to 11)
        // Before the half of the course, the count is the start plus the step times the days since
        // start, as in 2 + 3*4 = 14; 15 days into 20 it falls back, and the expected multiplier is
        // 3, giving 2 + 3*3 = 11 and 5 + 1*3 = 8.
        for ((c, count) in cases) {
            val id = AppDriver.addSheduler("S", startDays = -c.third, period = 20, dropStart = c.first, dropDay = c.second)
            assertEquals(app.getString(R.string.drops) + count + app.getString(R.string.szt), text(details(id), R.id.textViewCountToday))
        }
        val none = AppDriver.addSheduler("A name longer than twenty-five letters", dropStart = 0, dropDay = 0)
        // With no drops at all, the field shows the name instead, cut to its first 25 characters
        // and followed by three dots.
        assertEquals("A name longer than twenty...", text(details(none), R.id.textViewCountToday))
    }

    @Test
    fun wordingFollowsTheLastDigitOfDaysLeft() {
        // days left -> label, on a 20-day course
        val cases = mapOf(1 to R.string.day_of_course, 4 to R.string.day_cours, 7 to R.string.days_cours)
        for ((left, label) in cases) {
            // Starting 19 - left days back leaves that many days on a 20-day course; for example,
            // 18 days back leaves 1.
            val d = details(AppDriver.addSheduler("S", startDays = -(19 - left), period = 20))
            assertEquals(left.toString(), text(d, R.id.textViewDaysLeftDetails))
            assertEquals(app.getString(label), text(d, R.id.textView15))
            assertTrue(text(d, R.id.textViewPeriodDays).startsWith("20"))
        }
    }

    @Test
    fun archivedDetailsOpenWithoutALastDay() {
        val id = AppDriver.addSheduler("Gold", startDays = -12, period = 10, status = 2)
        // With the stored last day emptied, the end date falls back to start plus period: 12 days
        // back plus 10 is day(-2).
        db.writableDatabase.execSQL("UPDATE SHEDULERS SET SHEDULER_LAST_DAY = '' WHERE ID = ?", arrayOf(id))
        assertEquals(day(-2), text(details(id, 1), R.id.textViewEndDateDetails))
    }
}
