/*
 * Tests first-run seeding, the start-up prompts tied to the device manufacturer, and horizontal
 * flings between the three bottom screens. Also covers item add, undo and delete on the My lists
 * screen, and the app info screen's mail and update check. The private helpers drag across the
 * shown RecyclerView and drive the add-item dialog. AppDriver launches activities, reads titles
 * and rows, and idles the looper for the delayed work under test.
 */
package com.quabeza.sheduler

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.quabeza.sheduler.AppDriver.app
import com.quabeza.sheduler.AppDriver.idle
import com.quabeza.sheduler.AppDriver.items
import com.quabeza.sheduler.AppDriver.rowNames
import com.quabeza.sheduler.activities.MainActivity
import com.quabeza.sheduler.activities.VerInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import android.support.v7.app.AlertDialog as SupportAlertDialog

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /** A horizontal fling across the empty part of the shown list. */
    private fun fling(main: MainActivity, dx: Float) {
        val rv = AppDriver.list(main)
        // Starts near the bottom edge, where there are no rows, and centres the stroke on the
        // list's width. The drag then reads as a screen change and cannot hit a row.
        AppDriver.drag(rv, rv.width / 2f - dx / 2, rv.height - 5f, dx)
    }

    /**
     * Two left flings go from home through History to My lists, in the order the fling test
     * checks.
     */
    private fun myLists(): MainActivity {
        val main = AppDriver.launch()
        fling(main, -200f)
        fling(main, -200f)
        return main
    }

    /**
     * Returns the dialog so callers can check whether it closed after submit.
     */
    private fun addItem(main: MainActivity, name: String): AlertDialog {
        main.findViewById<View>(R.id.myFAB).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edt_comment).setText(name)
        dialog.findViewById<Button>(R.id.buttonSubmit).performClick()
        idle()
        return dialog
    }

    private fun View.findViewsWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // single() throws unless exactly one view carries the text.
        return found.single()
    }

    @Test
    fun firstRunSeedsTheItemsOnceAndNoPromptElsewhere() {
        AppDriver.launch()
        // Launching twice must still leave exactly the three seeded items, and no dialog is shown
        // for the default manufacturer.
        AppDriver.launch()
        assertEquals(listOf("Giloba", "Gold", "Boligolov"), items())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun firstRunOnXiaomiPromptsAutoStartThenPowerSaving() {
        // Sets the manufacturer field through reflection and registers the security-center
        // component, so the package manager can resolve it. The first run then shows the autostart
        // prompt.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        shadowOf(app.packageManager).addActivityIfNotPresent(
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        AppDriver.launch()
        val autoStart = ShadowDialog.getLatestDialog() as SupportAlertDialog
        assertTrue(AppDriver.texts(autoStart.window!!.decorView).contains(app.getString(R.string.autostart_needed)))
        // Declining the autostart prompt leads straight to the power-saving prompt.
        autoStart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val powerSaving = ShadowDialog.getLatestDialog() as SupportAlertDialog
        assertTrue(AppDriver.texts(powerSaving.window!!.decorView).contains(app.getString(R.string.energy_save_needed)))
    }

    @Test
    fun flingsMoveBetweenTheScreensAndTheListStillScrolls() {
        val main = AppDriver.launch()
        val titles = ArrayList<String>()
        // Two left flings then two right ones give the titles History, My lists, History and main
        // screen, in that order.
        for (dx in listOf(-200f, -200f, 200f, 200f)) {
            fling(main, dx)
            titles.add(AppDriver.title(main))
        }
        assertEquals(listOf(R.string.history, R.string.my_lists, R.string.history, R.string.main_screen).map { app.getString(it) }, titles)

        for (i in 1..12) AppDriver.addSheduler("S$i")
        val ctl = AppDriver.launchCtl()
        val rv = AppDriver.list(ctl.get())
        // A vertical drag on a list of 12 rows must scroll it and leave the title unchanged, so
        // only horizontal strokes change the screen.
        AppDriver.drag(rv, rv.width / 2f, rv.height - 20f, 0f, -250f)
        assertTrue(rv.computeVerticalScrollOffset() > 0)
        assertEquals(app.getString(R.string.main_screen), AppDriver.title(ctl.get()))
    }

    @Test
    fun myListsAddsANewItem() {
        val main = myLists()
        assertEquals(app.getString(R.string.my_lists), AppDriver.title(main))
        assertEquals(listOf("Giloba", "Gold", "Boligolov"), rowNames(main))
        val dialog = addItem(main, "Mint")
        assertFalse(dialog.isShowing)
        // The toast text is the added_position string, the name and a closing quote.
        assertEquals(app.getString(R.string.added_position) + "Mint'", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Giloba", "Gold", "Boligolov", "Mint"), rowNames(main))
        assertEquals(4, items().size)
        AppDriver.search(main, "MI")
        assertEquals(listOf("Mint"), rowNames(main))
    }

    @Test
    fun addDialogRefusesEmptyAndRepeatedNames() {
        val main = myLists()
        // An empty name keeps the dialog open and shows name_is_empty.
        val empty = addItem(main, "")
        assertEquals(app.getString(R.string.name_is_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(empty.isShowing)
        // A name already in the list is refused with a toast, and the count stays at three.
        addItem(main, "Gold")
        assertEquals(app.getString(R.string.position) + "Gold" + app.getString(R.string.already_exist), ShadowToast.getTextOfLatestToast())
        assertEquals(3, items().size)
        // The latest dialog is the one from the repeated name. Its cancel button must close it.
        val cancelled = ShadowDialog.getLatestDialog() as AlertDialog
        cancelled.findViewById<Button>(R.id.buttonCancel).performClick()
        assertFalse(cancelled.isShowing)
    }

    @Test
    fun myListsSwipeDeletesAfterFiveSecondsAndUndoKeepsTheItem() {
        val main = myLists()
        // Giloba leaves the list at once. Undo restores it, and five seconds later all three items
        // are still stored.
        AppDriver.swipeRow(main, 0)
        assertEquals(listOf("Gold", "Boligolov"), rowNames(main))
        main.findViewById<View>(R.id.textViewCancelDelete).performClick()
        assertEquals(listOf("Giloba", "Gold", "Boligolov"), rowNames(main))
        idle(5)
        assertEquals(3, items().size)
        // Swiping Gold keeps it in the table until its five seconds pass.
        AppDriver.swipeRow(main, 1)
        assertEquals(3, items().size)
        idle(5)
        assertEquals(listOf("Giloba", "Boligolov"), items())
    }

    @Test
    fun appInfoShowsTheVersionMailsAndChecksForUpdates() {
        val main = AppDriver.launch()
        shadowOf(main).clickMenuItem(R.id.app_info)
        val info = AppDriver.open(main) as VerInfo
        assertEquals("1.97", info.findViewById<android.widget.TextView>(R.id.NumVerText).text.toString())

        // The contact link sends an ACTION_SENDTO mailto intent, with the version appended to the
        // subject string.
        info.findViewById<View>(R.id.contactText).performClick()
        val mail = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + app.getString(R.string.contact), mail.data.toString())
        assertEquals(app.getString(R.string.request_from_geofinder) + "1.97", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        val check = info.window.decorView.findViewsWithText(app.getString(R.string.check_update))
        check.performClick()
        // The update check shows a progress dialog. After four seconds it is closed and the
        // latest-version toast is shown.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(progress.isShowing)
        idle(4)
        assertFalse(progress.isShowing)
        assertEquals(app.getString(R.string.currently_have_the_latest_version_of_the_app), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // With no active network, a second check opens no new dialog and shows no toast; the
        // latest dialog is still the first one.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        check.performClick()
        idle(4)
        assertEquals(progress, ShadowDialog.getLatestDialog())
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
