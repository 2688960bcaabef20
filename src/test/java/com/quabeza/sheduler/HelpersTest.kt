/*
 * Robolectric tests for the shared helpers: HttpRequest against a local server, DialogBox, and the
 * three database helpers side by side. The server echoes the method, raw query and body, and
 * answers 404 for /missing, so each result shows how HttpRequest built the call. The database
 * tests first check counts and status changes in DbHelper and DbHelperOLD. For all three helpers
 * they then check that an edit leaves the helper usable and that calls after close report failure.
 */
package com.quabeza.sheduler

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.quabeza.sheduler.AppDriver.app
import com.quabeza.sheduler.AppDriver.idle
import com.quabeza.sheduler.activities.MainActivity
import com.quabeza.sheduler.httpcall.HttpCall
import com.quabeza.sheduler.httpcall.HttpRequest
import com.quabeza.sheduler.utils.DbHelper
import com.quabeza.sheduler.utils.DbHelperNew
import com.quabeza.sheduler.utils.DbHelperOLD
import com.quabeza.sheduler.utils.DialogBox
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Port 0 lets the system pick a free port; JUnit builds a new test object, and so a new
     * server, for each test, and stop closes it afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Method, query and body are joined by spaces, so a GET with a=1 and no body echoes
            // "GET a=1 " with a trailing space.
            val answer = (ex.requestMethod + " " + (ex.requestURI.rawQuery ?: "") + " " + body).toByteArray()
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        start()
    }
    private val base = "http://127.0.0.1:" + server.address.port

    @After
    fun stop() = server.stop(0)

    /**
     * Polls for onResponse, up to 201 rounds of a 10 ms sleep and a main looper idle, and returns
     * null if the answer never came.
     */
    private fun request(url: String, type: Int, params: Map<String, String>): String? {
        var answer: String? = null
        val call = HttpCall()
        call.url = url; call.methodtype = type; call.params = HashMap(params)
        object : HttpRequest() {
            override fun onResponse(result: String) { answer = result }
        }.execute(call)
        for (i in 0..200) if (answer == null) { Thread.sleep(10); idle() }
        return answer
    }

    @Test
    fun getHandsTheBodyOfTheAnswerOn() {
        assertEquals("GET a=1 ", request("$base/info", 1, mapOf("a" to "1")))
    }

    @Test
    fun postSendsAFormAndOtherAnswersGiveNothing() {
        // POST sends the parameters as a form body, with the space encoded as +, and with no
        // query.
        assertEquals("POST  b=x+y", request("$base/info", 2, mapOf("b" to "x y")))
        // A 404 answer and a stopped server both come back as an empty string, not null.
        assertEquals("", request("$base/missing", 1, mapOf("a" to "1")))
        server.stop(0)
        assertEquals("", request("$base/info", 1, mapOf("a" to "1")))
    }

    @Test
    fun dialogBoxShowsTheTextAndTheLabelledButtons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An empty negative label leaves only the positive button shown.
        DialogBox().dialogBox("Saved", "OK", "", activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(AppDriver.texts(dialog.window!!.decorView).contains("Saved"))
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    private fun sheduler(name: String, status: Int): Sheduler {
        val sh = Sheduler()
        sh.name = name; sh.status = status; sh.period_days = 10; sh.drop_start = 5; sh.drop_day = 1
        sh.start_date = System.currentTimeMillis()
        return sh
    }

    private fun item(name: String) = Item().apply { this.name = name }

    @Test
    fun oldStoresKeepSchedulesAndItemsInTheirOwnFiles() {
        val old = DbHelper(app)
        assertTrue(old.addSheduler(sheduler("Gold", 1)) && old.addSheduler(sheduler("Mint", 2)))
        // After two adds, result is Mint's ID, and the test takes Gold's ID as one less.
        val gold = old.result - 1
        // Two are stored: the one with status 1 counts as active and the one with status 2 as
        // archived.
        assertEquals(listOf(2, 1, 1), listOf(old.allShedulers.count, old.allActiveShedulers.count, old.archivesShedulers.count))
        assertEquals(1, old.isShedulerExist("Gold").count)
        old.changeShedulerStatus(gold, 2)
        old.changeTodayShedulerStatus(gold + 1, 1)
        val c = old.getShedulerDetails(gold + 1)
        c.moveToFirst()
        // Column 8 of Mint's row now holds the today status 1.
        assertEquals(1, c.getInt(8))
        assertEquals(2, old.archivesShedulers.count)
        old.deleteSheduler(gold)
        assertEquals(1, old.allShedulers.count)
        old.addItem(item("Drops"))
        assertEquals(1, old.isItemExist(item("Drops")).count)
        old.allItems.apply { moveToFirst(); old.deleteItem(getLong(0)) }
        assertEquals(0, old.allItems.count)
        val edit = sheduler("Mint", 2)
        edit.id = gold + 1; edit.period_days = 20
        assertTrue(old.editSheduler(edit))
        // A new DbHelper reads the edited period from column 4.
        assertEquals(20, DbHelper(app).getShedulerDetails(gold + 1).apply { moveToFirst() }.getInt(4))

        val older = DbHelperOLD(app)
        older.addSheduler(sheduler("Gold", 0))
        older.addItem(item("Drops"))
        val id = older.allShedulers.apply { moveToFirst() }.getLong(0)
        older.changeShedulerStatus(id, 2)
        assertEquals(listOf(0, 1, 1), listOf(older.allActiveShedulers.count, older.archivesShedulers.count, older.allItems.count))
        // DbHelperOLD rows have 10 columns, one fewer than the 11 that AppDriver.row reads from
        // DbHelperNew.
        assertEquals(10, older.getShedulerDetails(id).apply { moveToFirst() }.columnCount)
        // The two older helpers keep separate database files.
        assertTrue(app.getDatabasePath("12.db").exists() && app.getDatabasePath("gs_sheduler.db").exists())
    }

    /** Each store: an edit, then more work on the same helper; once its database is closed, a failure is reported. */
    @Test
    fun storesWorkOnAfterAnEditAndReportWhatFails() {
        val new = DbHelperNew(app)
        new.addSheduler(sheduler("Gold", 1))
        // The edit finds the row by the ID that result gave after the add.
        assertTrue(new.editSheduler(sheduler("Gold", 1).apply { ID = new.result; period_days = 20 }))
        assertTrue(new.addItem(item("Drops")))
        assertEquals(listOf(1, 1), listOf(new.allShedulers.count, new.allItems.count))
        new.close()
        // After close, both adds must return false; || stops at the first true, which would fail
        // the assert anyway.
        assertFalse(new.addItem(item("Mint")) || new.addSheduler(sheduler("Mint", 1)))
        // ?: reads allItems only when allShedulers is null, so the assert holds only when both
        // return null.
        assertNull(new.allShedulers ?: new.allItems)

        val old = DbHelper(app)
        old.addSheduler(sheduler("Gold", 1))
        assertTrue(old.editSheduler(sheduler("Gold", 1).apply { ID = old.result }))
        assertTrue(old.addItem(item("Drops")))
        assertEquals(listOf(1, 1), listOf(old.allShedulers.count, old.allItems.count))
        old.close()
        assertFalse(old.addItem(item("Mint")) || old.addSheduler(sheduler("Mint", 1)))
        assertNull(old.allShedulers ?: old.allItems)

        val older = DbHelperOLD(app)
        older.addSheduler(sheduler("Gold", 1))
        assertTrue(older.editSheduler(sheduler("Gold", 1).apply { ID = older.result }))
        assertTrue(older.addItem(item("Drops")))
        assertEquals(listOf(1, 1), listOf(older.allShedulers.count, older.allItems.count))
        older.close()
        assertFalse(older.addItem(item("Mint")) || older.addSheduler(sheduler("Mint", 1)))
        assertNull(older.allShedulers ?: older.allItems)
    }
}
