/*
 * Shows the active schedules from the database in a searchable RecyclerView, with swipe-to-delete
 * that can be undone for five seconds, and buttons that open the add, details and version screens.
 * onCreateView wires the toolbar, FAB and list listeners and, on first run, seeds three items and
 * offers the autostart settings. Each onResume calls init, which reloads shedulersList, builds a
 * new adapter and attaches a fresh ItemTouchHelper. Swiped IDs gather in listOfIds while
 * swipePending is true, and either the delayed Runnable or onDetach writes status 2 for them. The
 * FIRSTRUNAPP preference is set to 1 only in a resume that follows a pause.
 */
package com.quabeza.sheduler.fragments

import android.app.NotificationManager
import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import com.quabeza.sheduler.Item
import com.quabeza.sheduler.R
import com.quabeza.sheduler.Sheduler
import com.quabeza.sheduler.SimpleShedulerAdapter
import com.quabeza.sheduler.activities.AddNewShedulerActivity
import com.quabeza.sheduler.activities.MainActivity
import com.quabeza.sheduler.activities.MainDetailsActivity
import com.quabeza.sheduler.activities.VerInfo
import com.quabeza.sheduler.utils.DbHelperNew
import com.quabeza.sheduler.utils.Global
import com.quabeza.sheduler.utils.OnSwipeTouchListener
import com.quabeza.sheduler.utils.SwipeToDeleteCallback
import java.util.ArrayList
import java.util.Collections

class HomeFragment : Fragment() {
    private var spref: SharedPreferences? = null
    /**
     * Copy of the FIRSTRUNAPP preference, where 0 means the first-run prompts are still due;
     * onResume reads it again before init checks it.
     */
    private var firstRunApp: Int = 0
    /**
     * Set to 1 on the first pause and never reset, so init can tell a resume that follows a pause
     * from the first resume after onCreateView.
     */
    private var onPause: Int = 0
    private var editor: SharedPreferences.Editor? = null
    private var global: Global? = null
    private var myFab: FloatingActionButton? = null
    private var searchView: SearchView? = null
    private var simpleShedulerAdapter: SimpleShedulerAdapter? = null
    /**
     * The list the adapter is built from; init clears and refills the same list rather than making
     * a new one.
     */
    var shedulersList: MutableList<Sheduler>? = null
    /**
     * IDs of swiped schedules whose deleted status has not been written to the database yet.
     */
    var listOfIds: MutableList<Long>? = null
    /**
     * Holds the result of postDelayed, so it is true only while a commit Runnable is queued.
     */
    var swipePending: Boolean = false
    /**
     * Made on the first swipe, inside a UI callback, so its Runnables run on the main thread.
     */
    var mHandler: Handler? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    var myDB: DbHelperNew? = null
    /**
     * Compared with Build.MANUFACTURER ignoring case; verOS keeps the match, and stays empty when
     * there is none, so checkRestrictOn then does nothing.
     */
    private val xiaomi = "xiaomi"
    private val oppo = "oppo"
    private val vivo = "vivo"
    private var verOS = ""

    /**
     * Schedule ID from the host intent, 0 when the extra is absent.
     */
    private var ID:Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list, null)
        // The intent is set to null once it is read, so a later onCreateView in the same activity
        // does not open the details screen again.
        if (requireActivity().intent != null) {
            ID = requireActivity().intent.getLongExtra("ID", 0)
            requireActivity().intent = null
        }

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)

        val toolbar = view.findViewById<Toolbar>(R.id.maintoolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        requireActivity().title = getString(R.string.main_screen)
        // Lets the database work below run on the main thread without StrictMode thread penalties.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        if (global == null) {
            global = requireActivity().applicationContext as Global
        }
        myFab = view.findViewById<FloatingActionButton>(R.id.floatingActionButton)
        myFab!!.visibility = View.VISIBLE
        val recycler_view = view.findViewById<RecyclerView>(R.id.recyclerView)

        // A left swipe across the list switches to the history screen; the cast needs the host to
        // be MainActivity.
        recycler_view.setOnTouchListener(object : OnSwipeTouchListener(requireActivity()) {
            override fun onSwipeLeft() {
                (requireActivity() as MainActivity).loadFragmentBottom(HistoryFragment())
            }
        })

        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {


            // Scrolling down hides the FAB and scrolling up shows it again; dy of 0 leaves it as
            // it is.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                when {
                    dy > 0 -> {
                        if (myFab!!.isShown) {
                            myFab!!.hide()
                        }
                    }
                    dy < 0 -> {
                        if (!myFab!!.isShown) {
                            myFab!!.show()
                        }
                    }
                }
            }
        })

        recycler_view.layoutManager = LinearLayoutManager(requireActivity())

        myFab!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startAddNewShedulerAct()
            }
        })

        spref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // Only a positive ID opens the details screen, so the default 0 opens nothing.
        if(ID>0)
            startDetailsShedulerAct(ID)
        firstRunApp = spref!!.getInt("FIRSTRUNAPP", 0)
        val dbh = DbHelperNew(requireActivity())

        // On first run the three items are added only when the item table is empty, and the
        // autostart prompt follows.
        if (firstRunApp == 0) {
            val c = dbh.allItems
            if (c!!.count == 0) addRecordsToDB()
            c.close()
            checkAutoStartPerms()
        }
        dbh.close()

        return view
    }

    /**
     * Adds three items of type 0; the loop counts down, so names[2] is added first and names[0]
     * last.
     */
    fun addRecordsToDB() {
        val dbh = DbHelperNew(requireActivity())
        val names = arrayOf(getString(R.string.boligolov), getString(R.string.gold), getString(R.string.giloba))
        for (i in 3 downTo 1) {
            val item = Item()
            item.type = 0
            item.name = names[i - 1]
            dbh.addItem(item)
        }
    }

    /**
     * Offers the power or app-restriction settings screen chosen by verOS; it runs after Later in
     * the autostart dialog, or from init on the first resume after a pause.
     */
    private fun checkRestrictOn() {
        val intent = Intent()
        when (verOS) {
            xiaomi -> {
                intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity")
                alertRestrictCheck(intent)
            }

            oppo -> {
                intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity")
                alertRestrictCheck(intent)
            }

            vivo -> {
                intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                alertRestrictCheck(intent)
            }
        }
    }

    /**
     * Builds an intent for the manufacturer's autostart screen and shows the dialog only when
     * queryIntentActivities finds at least one match. Any exception is logged and swallowed, so
     * onCreateView still returns its view.
     */
    private fun checkAutoStartPerms() {
        try {
            val intent = Intent()
            val info = android.os.Build.MANUFACTURER
            if (xiaomi.equals(info, ignoreCase = true)) {
                verOS = xiaomi
                intent.component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            } else if (oppo.equals(info, ignoreCase = true)) {
                verOS = oppo
                intent.component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
            } else if (vivo.equals(info, ignoreCase = true)) {
                verOS = vivo
                intent.component = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
            }
            val packageManager = requireActivity().packageManager
            val firmware = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (firmware.size > 0) {
                alertAutoStart(intent)
            }
        } catch (e: Exception) {
            Log.e("Exception", "Exception " + e.message)
        }
    }

    /**
     * Rebuilds the list from the active schedules each time the fragment resumes, then replaces
     * the adapter. Swipe handling is set up only when the query returns rows.
     */
    private fun init() {

        if (shedulersList == null)
            shedulersList = ArrayList()
        else
            shedulersList!!.clear()

        if (myDB == null) {
            myDB = DbHelperNew(requireActivity())
        }
        // Columns are read by index 0 to 10, so the query's column order must match these reads.
        val cursor = myDB!!.allActiveShedulers
        // The else branch is also what keeps the loop safe: with zero rows isLast is false and
        // moveToNext would find no row.
        if (cursor!!.count == 0) {
            val tv = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
            tv.visibility = View.VISIBLE
        } else {
            val tv = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
            tv.visibility = View.GONE
            // The cursor starts before the first row, so each pass moves first and then reads,
            // stopping after the last row.
            while (!cursor.isLast) {
                cursor.moveToNext()
                val sh = Sheduler()
                sh.ID = cursor.getLong(0)
                sh.name = cursor.getString(1)
                sh.status = cursor.getInt(2)
                sh.start_date = cursor.getLong(3)
                sh.period_days = cursor.getInt(4)
                sh.drop_start = cursor.getInt(5)
                sh.drop_day = cursor.getInt(6)
                sh.repeat_period = cursor.getInt(7)
                sh.today_status = cursor.getInt(8)
                sh.last_day = cursor.getString(9)
                sh.item_info = cursor.getString(10)
                sh.start = java.util.Date(sh.start_date)
                shedulersList!!.add(sh)
            }
            // The order comes from Sheduler's own comparison.
            Collections.sort(shedulersList!!)

            // Undo snapshot local to this init call. Each swipe adds any schedule not yet in it
            // before removing one, so it keeps the list as it was before the first swipe of a
            // batch. Example: with A, B, C, a swipe of B leaves the list A, C and the snapshot A,
            // B, C; a swipe of C leaves A and the same snapshot, and undo restores A, B, C.
            val tempShedulersList = ArrayList<Sheduler>()
            // Ids still waiting for the timer stay across resumes, so the timer stores them.
            if (listOfIds == null) listOfIds = ArrayList()
            val swipeHandler = object : SwipeToDeleteCallback(requireActivity()) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {


                    val adapter = view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as SimpleShedulerAdapter
                    // The row is read from the list that the adapter shows, which a search may have
                    // filtered, and that schedule is removed from both lists.
                    val sheduler = adapter.shedulerListFiltered!![viewHolder.adapterPosition]
                    // The ID is queued before the row disappears, so the commit or onDetach can
                    // still write it.
                    listOfIds!!.add(sheduler.ID)
                    for (s in shedulersList!!) {
                        if (!tempShedulersList.contains(s)) {
                            tempShedulersList.add(s)
                        }
                    }
                    shedulersList!!.remove(sheduler)
                    adapter.shedulerListFiltered!!.remove(sheduler)

                    // While a batch is pending the FAB is hidden and the undo banner is brought
                    // over the list.
                    view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.GONE
                    view!!.findViewById<ConstraintLayout>(R.id.deletedlayout).visibility = View.VISIBLE
                    view!!.findViewById<ConstraintLayout>(R.id.deletedlayout).bringToFront()
                    // The listener is set again on each swipe, but each one restores the same
                    // snapshot.
                    view!!.findViewById<TextView>(R.id.textViewCancelDelete)
                            .setOnClickListener {

                                // Undo restores every removal still pending, not just the last
                                // one. The pending timer is cancelled, so the next swipe starts
                                // its own five seconds.
                                mHandler!!.removeCallbacksAndMessages(null)
                                swipePending = false
                                shedulersList!!.clear()
                                for (s in tempShedulersList) {
                                    shedulersList!!.add(s)
                                }
                                if (shedulersList!!.isEmpty()) {
                                    val tv = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
                                    tv.visibility = View.VISIBLE
                                    cancelNotification()
                                } else {
                                    val tv = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
                                    tv.visibility = View.GONE
                                }
                                view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.VISIBLE
                                view!!.findViewById<ConstraintLayout>(R.id.deletedlayout).visibility = View.GONE
                                listOfIds!!.clear()
                                tempShedulersList.clear()
                                // The search is applied again, so the rows brought back show
                                // under it.
                                adapter.filter.filter(searchView!!.query)
                                adapter.notifyDataSetChanged()
                            }
                    // When the last row is swiped away, the placeholder text shows and every
                    // notification the app posted is cancelled.
                    if (shedulersList!!.isEmpty()) {
                        val tv = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
                        tv.visibility = View.VISIBLE
                        cancelNotification()
                    } else {
                        val tv = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
                        tv.visibility = View.GONE
                    }


                    adapter.notifyDataSetChanged()


                    // swiped items are marked deleted in the database after 5 s unless the deletion is undone
                    if (mHandler == null) mHandler = Handler()
                    // Only one timer runs per batch. The swipePending flag is true while a 5 s
                    // commit is pending, so later swipes inside that window only add their IDs to
                    // listOfIds, and the same timer commits them all.
                    if (!swipePending) {
                        swipePending = mHandler!!.postDelayed(object : Runnable {
                            override fun run() {
                                // If onDetach has already written the statuses, it has set
                                // swipePending to false, so nothing here runs twice. A detached
                                // fragment has a null activity, which also skips the work.
                                if (swipePending && activity != null) {
                                    // Writes status 2 for every queued ID, hides the banner and
                                    // empties both batch lists, so the next swipe starts a new
                                    // batch.
                                    requireActivity().runOnUiThread(object : Runnable {
                                        override fun run() {
                                            for (number in listOfIds!!) {
                                                myDB!!.changeShedulerStatus(number, 2)
                                            }
                                            view!!.findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.VISIBLE
                                            view!!.findViewById<ConstraintLayout>(R.id.deletedlayout).visibility = View.GONE
                                            listOfIds!!.clear()
                                            tempShedulersList.clear()
                                            swipePending = false
                                        }
                                    })

                                }
                            }
                        }, 5000)
                    }
                }
            }

             // The helper from an earlier resume is taken off, so one swipe is handled once.
             itemTouchHelper?.attachToRecyclerView(null)
             itemTouchHelper = ItemTouchHelper(swipeHandler)
             itemTouchHelper!!.attachToRecyclerView(view!!.findViewById<RecyclerView>(R.id.recyclerView))
        }
        // The cursor is closed on both branches, after the rows have been copied into
        // shedulersList.
        cursor.close()
        // The adapter is made even for an empty list, so the search always has one to filter.
        simpleShedulerAdapter = SimpleShedulerAdapter(shedulersList!!, requireActivity())
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = simpleShedulerAdapter
        simpleShedulerAdapter!!.setItemsList(shedulersList!!)
        // The flag is stored only on a resume after a pause. Example: on first launch onCreateView
        // shows the autostart dialog while onPause is 0, so this is skipped; opening settings
        // pauses the fragment, and on return init stores 1 and offers the restriction screen.
        if (firstRunApp == 0 && onPause == 1) {

            editor = spref!!.edit()
            editor!!.putInt("FIRSTRUNAPP", 1)
            editor!!.apply()
            checkRestrictOn()
        }
    }

    /**
     * If a batch is still waiting for its timer, its statuses are written now and the timer is
     * cancelled, so swipes are kept when the fragment leaves before five seconds pass.
     */
    override fun onDetach() {
        if (swipePending) {
            for (number in listOfIds!!) {
                myDB!!.changeShedulerStatus(number, 2)
            }
            listOfIds!!.clear()
            swipePending = false
            mHandler!!.removeCallbacksAndMessages(null)
        }
        super.onDetach()
    }

    /**
     * cancelAll removes every notification this app has posted, not only those of one schedule.
     */
    internal fun cancelNotification() {
        val nMgr = requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nMgr.cancelAll()
    }

    /**
     * Opens the details screen with the schedule ID and param 0, with the same slide animation as
     * the other screens.
     */
    private fun startDetailsShedulerAct(id: Long) {
        val intent = Intent(requireActivity(), MainDetailsActivity::class.java)
        intent.putExtra("ID", id)
        intent.putExtra("param", 0)
        startActivity(intent)
        requireActivity().overridePendingTransition(R.anim.slide_fadein_right, R.anim.slide_fadeout_right)
    }

    /**
     * spref is set in onCreateView, which the lifecycle runs before this. Clearing the query after
     * init fires onQueryTextChange with an empty string, so the new adapter and the search box
     * agree.
     */
    override fun onResume() {
        super.onResume()
        firstRunApp = spref!!.getInt("FIRSTRUNAPP", 0)
        init()

        if (searchView != null) {
            searchView!!.setQuery("", false)
            searchView!!.clearFocus()
            searchView!!.isIconified = true
        }
    }

    /**
     * Marks that a pause has happened, which init's first-run check needs.
     */
    override fun onPause() {
        super.onPause()
        onPause = 1
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.add)
        // The add menu item is left visible only on API 19 and lower.
        if (Build.VERSION.SDK_INT > 19) {
            item.isVisible = false
        }

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        // Lets the expanded search view take the full toolbar width.
        searchView!!.maxWidth = Integer.MAX_VALUE
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Both submit and each text change filter the adapter; returning false lets SearchView
            // also do its default handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                simpleShedulerAdapter!!.filter.filter(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                simpleShedulerAdapter!!.filter.filter(query)
                return false
            }
        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Returns true for the two items handled here; any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = false
        when (item.itemId) {
            R.id.app_info -> {
                verInfoStart()
                ret = true
            }
            R.id.add -> {
                startAddNewShedulerAct()
                ret = true
            }
            else -> {}
        }
        ret = ret || super.onOptionsItemSelected(item)
        return ret
    }

    /**
     * With CLEAR_TOP, an existing VerInfo in the task is brought forward and activities above it
     * are finished.
     */
    private fun verInfoStart() {
        val intent = Intent(requireActivity(), VerInfo::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        requireActivity().overridePendingTransition(R.anim.slide_fadein_right, R.anim.slide_fadeout_right)
    }

    private fun startAddNewShedulerAct() {

        startActivity(Intent(requireActivity(), AddNewShedulerActivity::class.java))
        requireActivity().overridePendingTransition(R.anim.slide_fadein_right, R.anim.slide_fadeout_right)
    }

    /**
     * Open settings starts the autostart screen and pauses the fragment, which leads to the
     * restriction prompt from init on return. Later goes straight on to the restriction prompt, so
     * the two dialogs always come one after the other.
     */
    private fun alertAutoStart(intent: Intent) {

        AlertDialog.Builder(requireActivity())
                .setTitle(resources.getString(R.string.confirmation))
                .setIcon(resources.getDrawable(R.drawable.question_mark))
                .setMessage(resources.getString(R.string.autostart_needed))
                .setPositiveButton(resources.getString(R.string.open_settings), object : DialogInterface.OnClickListener {

                    override fun onClick(di: DialogInterface, i: Int) {
                        startActivity(intent)
                    }
                })
                .setNegativeButton(resources.getString(R.string.later), object : DialogInterface.OnClickListener {

                    override fun onClick(di: DialogInterface, i: Int) {
                        di.cancel()
                        checkRestrictOn()
                    }
                })
                .show()
    }

    /**
     * Last dialog of the first-run chain; Later only dismisses it, and nothing asks again once
     * FIRSTRUNAPP is 1.
     */
    private fun alertRestrictCheck(intent: Intent) {
        AlertDialog.Builder(requireActivity())
                .setTitle(resources.getString(R.string.confirmation))
                .setIcon(resources.getDrawable(R.drawable.question_mark))
                .setMessage(resources.getString(R.string.energy_save_needed))
                .setPositiveButton(resources.getString(R.string.open_settings), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        startActivity(intent)
                    }
                })
                .setNegativeButton(resources.getString(R.string.later), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.cancel()
                    }
                })
                .show()
    }
}
