/*
 * Drives the home screen and the add-schedule screen under Robolectric and checks what the views
 * show and what lands in the database. Each test creates its data, either through the UI or
 * through AppDriver.addSheduler. It then launches MainActivity, acts on views, menus, dialogs,
 * searches and swipes, and uses idle(n) to let the main looper run delayed work. Results are read
 * back through fresh DbHelperNew instances and AppDriver.row, rowNames and items. Swipe tests
 * check the five-second undo window on all three bottom screens: home, History and My lists. They
 * cover undo, searches, screen changes and pauses.
 */
package com.quabeza.sheduler

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.preference.PreferenceManager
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
import com.quabeza.sheduler.utils.DbHelperNew
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter rather than a stored value, so each use opens a new helper on the current
     * Robolectric application.
     */
    private val db get() = DbHelperNew(app)

    /**
     * Reads the third column of the row AppDriver returns for the id. The status tests compare it
     * with 0 for waiting, 1 for running and 2 for archived.
     */
    private fun status(id: Long) = AppDriver.row(id)[2].toInt()

    /**
     * Fills the four number and text fields of the add form in one call. Setting text does not
     * trigger a save; the caller still clicks the save menu item.
     */
    private fun fill(add: AddNewShedulerActivity, period: String, start: String, day: String, info: String) {
        add.findViewById<EditText>(R.id.editTextPeriodDays).setText(period)
        add.findViewById<EditText>(R.id.editTextDropsStart).setText(start)
        add.findViewById<EditText>(R.id.editTextDopsByDay).setText(day)
        add.findViewById<EditText>(R.id.editTextInformation).setText(info)
    }

    @Test
    fun addScheduleFromHomeListsIt() {
        val ctl = AppDriver.launchCtl()
        val main = ctl.get()
        main.findViewById<View>(R.id.floatingActionButton).performClick()
        val add = AppDriver.open(main) as AddNewShedulerActivity
        val names = add.findViewById<Spinner>(R.id.spinner)
        // These are the three seeded items in their stored order. setSelection(1) on the next line
        // therefore picks "Gold".
        assertEquals(listOf("Giloba", "Gold", "Boligolov"), (0 until names.count).map { names.getItemAtPosition(it) })
        names.setSelection(1)
        // Fills in a period of 10, a start value of 5, a per-day value of 2 and the text "after
        // meals".
        fill(add, "10", "5", "2", "after meals")
        add.findViewById<Switch>(R.id.switch1).isChecked = true
        // Turns on the repeat switch and picks position 2 of the repeat spinner. The stored repeat
        // value checked below is "3", one more than the position.
        add.findViewById<Spinner>(R.id.spinner2).setSelection(2)
        // Lets the looper run so the spinner selections reach their listeners before save reads
        // them.
        idle(1)
        shadowOf(add).clickMenuItem(R.id.save)
        assertEquals(app.getString(R.string.add_complete), ShadowToast.getTextOfLatestToast())
        assertTrue(add.isFinishing)

        val c = db.allActiveShedulers
        assertTrue(c.moveToFirst())
        // Columns 1, 2, 4, 5, 6, 7 and 10 hold the name, the status, the four numbers and the info
        // text. The status is "1" because the start date was left at today.
        assertEquals(listOf("Gold", "1", "10", "5", "2", "3", "after meals"),
                listOf(1, 2, 4, 5, 6, 7, 10).map { c.getString(it) })
        // Pausing and resuming makes the home list reload, so the new schedule appears without
        // relaunching.
        ctl.pause().resume()
        assertEquals(listOf("Gold"), rowNames(main))
    }

    @Test
    fun newScheduleIsWaitingWhenItStartsAfterToday() {
        // The first pass saves with the default start of today; the second picks a date three days
        // ahead in the dialog. The rows come back in insertion order as statuses 1 and 0.
        main@ for (days in listOf(0, 3)) {
            val main = AppDriver.launch()
            main.findViewById<View>(R.id.floatingActionButton).performClick()
            val add = AppDriver.open(main) as AddNewShedulerActivity
            if (days > 0) {
                add.findViewById<View>(R.id.imageButton).performClick()
                val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
                val day = Calendar.getInstance()
                day.add(Calendar.DAY_OF_YEAR, days)
                // Calendar months are zero-based, and DatePickerDialog.updateDate takes them the
                // same way, so the month passes through unchanged.
                picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            fill(add, "7", "3", "1", "")
            idle(1)
            shadowOf(add).clickMenuItem(R.id.save)
        }
        val c = db.allActiveShedulers
        val statuses = ArrayList<Int>()
        while (c.moveToNext()) statuses.add(c.getInt(2))
        assertEquals(listOf(1, 0), statuses)
    }

    @Test
    fun emptyItemListRefusesToSave() {
        // Marks the first run as already done before launch, so the item list stays empty. The
        // item spinner then shows only the list_is_empty placeholder and is disabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FIRSTRUNAPP", 1).commit()
        val main = AppDriver.launch()
        main.findViewById<View>(R.id.floatingActionButton).performClick()
        val add = AppDriver.open(main) as AddNewShedulerActivity
        val names = add.findViewById<Spinner>(R.id.spinner)
        assertFalse(names.isEnabled)
        assertEquals(app.getString(R.string.list_is_empty), names.selectedItem)
        fill(add, "7", "3", "1", "")
        // Save must refuse because no item is picked, even though every number field is valid. The
        // activity stays open and no row is written.
        shadowOf(add).clickMenuItem(R.id.save)
        assertEquals(app.getString(R.string.need_to_check_item), ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        assertEquals(0, db.allShedulers.count)
    }

    @Test
    fun homeRowsShowEachScheduleAndTakeTaps() {
        val main0 = AppDriver.launch()
        // With no schedules, the empty-state text is shown.
        assertEquals(View.VISIBLE, main0.findViewById<View>(R.id.textViewNoShedulers).visibility)

        AppDriver.addSheduler("Waiting", startDays = 2, status = 0)
        AppDriver.addSheduler("Running", startDays = -3, period = 10, repeat = 2, info = "with water")
        // An archived row (status 2) must not appear on home. Running is listed before Waiting
        // even though Waiting was inserted first.
        AppDriver.addSheduler("Archived", status = 2)
        val main = AppDriver.launch()
        assertEquals(View.GONE, main.findViewById<View>(R.id.textViewNoShedulers).visibility)
        assertEquals(listOf("Running", "Waiting"), rowNames(main))
        val rv = AppDriver.list(main)
        val running = rv.getChildAt(0)
        val waiting = rv.getChildAt(1)
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
        assertEquals(app.getString(R.string.active), text(running, R.id.rowStatus))
        assertEquals(app.getString(R.string.not_active), text(waiting, R.id.rowStatus))
        // Started three days ago on a 10-day period, so today counts as day 4 of 10.
        assertEquals("4/10", text(running, R.id.textViewProgress))
        assertEquals("2" + app.getString(R.string.month), text(running, R.id.rowRepeatEvery))
        // A schedule with no repeat hides the repeat label, and one with no info text hides the
        // info icon.
        assertEquals(View.GONE, waiting.findViewById<View>(R.id.rowRepeatEvery).visibility)
        assertEquals(View.GONE, waiting.findViewById<View>(R.id.imgInfo).visibility)
        // createdFromResId checks which drawable resource the image was built from, not its
        // pixels.
        assertEquals(R.drawable.waiting, shadowOf(running.findViewById<android.widget.ImageView>(R.id.imageViewTodayStatus).drawable).createdFromResId)

        running.findViewById<View>(R.id.imgInfo).performClick()
        // Tapping the info icon opens a dialog whose view tree contains the stored info text.
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("with water"))

        // A waiting row answers a tap with a toast; a running row opens MainDetailsActivity.
        waiting.performClick()
        assertEquals(app.getString(R.string.sheduler_not_active), ShadowToast.getTextOfLatestToast())
        running.performClick()
        assertTrue(AppDriver.open(main) is MainDetailsActivity)
    }

    @Test
    fun searchShowsOnlyTheMatchingRows() {
        for (n in listOf("Gold", "Giloba", "Boligolov")) AppDriver.addSheduler(n)
        val main = AppDriver.launch()
        // The search matches substrings regardless of case. "GI" hits only Giloba, "gol" hits Gold
        // and Boligolov, and an empty query brings back the full list in its original order.
        AppDriver.search(main, "GI")
        assertEquals(listOf("Giloba"), rowNames(main))
        AppDriver.search(main, "gol")
        assertEquals(listOf("Gold", "Boligolov"), rowNames(main))
        AppDriver.search(main, "")
        assertEquals(listOf("Gold", "Giloba", "Boligolov"), rowNames(main))
    }

    @Test
    fun swipedRowIsArchivedAfterFiveSeconds() {
        val gold = AppDriver.addSheduler("Gold")
        AppDriver.addSheduler("Giloba")
        val main = AppDriver.launch()
        // The swiped row leaves the list at once and the undo bar replaces the add button. The
        // database still says running (1) until five seconds pass, then archived (2).
        AppDriver.swipeRow(main, 0)
        assertEquals(listOf("Giloba"), rowNames(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.deletedlayout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.floatingActionButton).visibility)
        assertEquals(1, status(gold))
        idle(5)
        assertEquals(2, status(gold))
        assertEquals(View.GONE, main.findViewById<View>(R.id.deletedlayout).visibility)
    }

    @Test
    fun undoBringsBackEverySwipedRowAndStoresNothing() {
        val ids = listOf("Gold", "Giloba", "Boligolov").map { AppDriver.addSheduler(it) }
        val main = AppDriver.launch()
        // Swipes both Gold and then Giloba, each one taking row 0 in turn.
        AppDriver.swipeRow(main, 0)
        AppDriver.swipeRow(main, 0)
        assertEquals(listOf("Boligolov"), rowNames(main))
        // A single undo must bring back every row swiped so far. After six seconds, past the
        // five-second window, all three still have status 1.
        main.findViewById<View>(R.id.textViewCancelDelete).performClick()
        assertEquals(listOf("Gold", "Giloba", "Boligolov"), rowNames(main))
        idle(6)
        assertEquals(listOf(1, 1, 1), ids.map { status(it) })
    }

    @Test
    fun leavingHomeArchivesAtOnce() {
        val gold = AppDriver.addSheduler("Gold")
        val main = AppDriver.launch()
        AppDriver.swipeRow(main, 0)
        // Switching to another bottom screen must store the pending archive straight away, without
        // waiting out the timer.
        main.loadFragmentBottom(com.quabeza.sheduler.fragments.HistoryFragment())
        AppDriver.idle()
        assertEquals(2, status(gold))
    }

    @Test
    fun searchOnAnEmptyHomeKeepsTheAppOpen() {
        val main = AppDriver.launch()
        // A search on an empty list, then clearing it, must leave the empty-state text showing.
        AppDriver.search(main, "g")
        AppDriver.search(main, "")
        assertEquals(emptyList<String>(), rowNames(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.textViewNoShedulers).visibility)
    }

    @Test
    fun swipeDuringASearchTakesTheSwipedRowOnEveryScreen() {
        val ids = listOf("Gold", "Giloba", "Boligolov").map { AppDriver.addSheduler(it) }
        val mint = AppDriver.addSheduler("Mint", startDays = -9, status = 2)
        val sage = AppDriver.addSheduler("Sage", startDays = -8, status = 2)
        val main = AppDriver.launch()
        // On home, "bol" leaves only Boligolov. Swiping it empties the filtered list, and undo
        // must bring it back while the filter is still applied.
        AppDriver.search(main, "bol")
        AppDriver.swipeRow(main, 0)
        assertEquals(emptyList<String>(), rowNames(main))
        main.findViewById<View>(R.id.textViewCancelDelete).performClick()
        idle()
        assertEquals(listOf("Boligolov"), rowNames(main))
        AppDriver.swipeRow(main, 0)
        idle(5)
        // Only the third id, Boligolov, is archived. Gold and Giloba keep status 1 because the
        // filter hid them from the swipe.
        assertEquals(listOf(1, 1, 2), ids.map { status(it) })

        main.loadFragmentBottom(com.quabeza.sheduler.fragments.HistoryFragment())
        idle()
        // On History, "sa" filters to Sage. After the window, Sage's details are gone (count 0)
        // while Mint's remain (count 1).
        AppDriver.search(main, "sa")
        AppDriver.swipeRow(main, 0)
        assertEquals(emptyList<String>(), rowNames(main))
        idle(5)
        assertEquals(listOf(1, 0), listOf(mint, sage).map { db.getShedulerDetails(it).count })

        main.loadFragmentBottom(com.quabeza.sheduler.fragments.MyListFragment())
        idle()
        // On My lists, the same search-and-swipe deletes Boligolov from the items table, leaving
        // Giloba and Gold.
        AppDriver.search(main, "bol")
        AppDriver.swipeRow(main, 0)
        idle(5)
        assertEquals(listOf("Giloba", "Gold"), AppDriver.items())
    }

    @Test
    fun saveRefusesAnEmptyNumber() {
        val main = AppDriver.launch()
        main.findViewById<View>(R.id.floatingActionButton).performClick()
        val add = AppDriver.open(main) as AddNewShedulerActivity
        // An empty period field makes save show add_error and keep the form open with nothing
        // stored.
        fill(add, "", "5", "2", "")
        shadowOf(add).clickMenuItem(R.id.save)
        assertEquals(app.getString(R.string.add_error), ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        assertEquals(0, db.allShedulers.count)
    }

    @Test
    fun rowsKeepTheirOwnLookWhenASearchMovesThem() {
        // Overdue started 20 days ago on a 10-day period, so it is past its end. Its row hides the
        // progress text and is the first child.
        AppDriver.addSheduler("Overdue", startDays = -20, period = 10)
        AppDriver.addSheduler("Running", startDays = -3, period = 10, repeat = 2)
        AppDriver.addSheduler("Waiting", startDays = 2, status = 0)
        val main = AppDriver.launch()
        assertEquals(View.GONE, AppDriver.list(main).getChildAt(0).findViewById<View>(R.id.textViewProgress).visibility)
        AppDriver.search(main, "wait")
        // Two searches in a row make the list rebind. The row now showing Running must not keep
        // the overdue look from the reused view: hidden progress, red status or hidden today
        // image.
        AppDriver.search(main, "run")
        val running = AppDriver.list(main).getChildAt(0)
        assertTrue(AppDriver.texts(running).containsAll(listOf("Running", "4/10", "2" + app.getString(R.string.month))))
        assertTrue(running.findViewById<TextView>(R.id.rowStatus).currentTextColor != android.graphics.Color.RED)
        assertEquals(View.VISIBLE, running.findViewById<View>(R.id.imageViewTodayStatus).visibility)
    }

    /** On each screen: a swipe, undo, three seconds, a second swipe; the first swipe's timer must not take the second. */
    @Test
    fun undoThenAnotherSwipeGetsItsOwnFiveSeconds() {
        val ids = listOf("Gold", "Giloba").map { AppDriver.addSheduler(it) }
        val mint = AppDriver.addSheduler("Mint", startDays = -9, status = 2)
        val sage = AppDriver.addSheduler("Sage", startDays = -8, status = 2)
        val main = AppDriver.launch()
        // The second swipe comes 3 s after the first, and the check runs 2 s later. That is five
        // seconds after the first swipe, so a leftover first timer would already have closed the
        // undo bar.
        fun swipeUndoSwipe() {
            AppDriver.swipeRow(main, 0)
            main.findViewById<View>(R.id.textViewCancelDelete).performClick()
            idle(3)
            AppDriver.swipeRow(main, 1)
            idle(2)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.deletedlayout).visibility)
        }
        swipeUndoSwipe()
        assertEquals(listOf(1, 1), ids.map { status(it) })
        idle(5)
        // Gold was undone and stays 1. Giloba, swiped second, becomes 2 only after its own five
        // seconds.
        assertEquals(listOf(1, 2), ids.map { status(it) })

        main.loadFragmentBottom(com.quabeza.sheduler.fragments.HistoryFragment())
        idle()
        swipeUndoSwipe()
        // Both archived schedules still have their details until the second swipe's window ends;
        // then Sage's are deleted.
        assertEquals(listOf(1, 1), listOf(mint, sage).map { db.getShedulerDetails(it).count })
        idle(5)
        assertEquals(listOf(1, 0), listOf(mint, sage).map { db.getShedulerDetails(it).count })

        main.loadFragmentBottom(com.quabeza.sheduler.fragments.MyListFragment())
        idle()
        swipeUndoSwipe()
        // My lists still holds three items until the second swipe's timer runs, then two.
        assertEquals(3, AppDriver.items().size)
        idle(5)
        assertEquals(2, AppDriver.items().size)
    }

    @Test
    fun aPauseInTheUndoWindowStillStoresTheSwipe() {
        val gold = AppDriver.addSheduler("Gold")
        val mint = AppDriver.addSheduler("Mint", startDays = -9, status = 2)
        val ctl = AppDriver.launchCtl()
        val main = ctl.get()
        AppDriver.swipeRow(main, 0)
        // A pause and resume inside the undo window must not drop the pending change. Each screen
        // still stores it after five seconds.
        ctl.pause().resume()
        idle(5)
        assertEquals(2, status(gold))

        main.loadFragmentBottom(com.quabeza.sheduler.fragments.HistoryFragment())
        idle()
        AppDriver.swipeRow(main, 0)
        ctl.pause().resume()
        idle(5)
        // On History, the change stored after the window is the deletion of Mint's details.
        assertEquals(0, db.getShedulerDetails(mint).count)

        main.loadFragmentBottom(com.quabeza.sheduler.fragments.MyListFragment())
        idle()
        AppDriver.swipeRow(main, 0)
        ctl.pause().resume()
        idle(5)
        // On My lists, the stored change removes one of the three seeded items.
        assertEquals(2, AppDriver.items().size)
    }
}
