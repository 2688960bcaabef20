/*
 * Shows archived schedules from the database as a searchable list, with swipe-to-delete and a
 * five-second undo. Each onResume calls init, which reads the archive cursor into itemsList, sorts
 * it, builds a new adapter and attaches a fresh swipe helper. A swipe removes the row from the
 * in-memory lists at once and adds its id to listOfIds. A runnable posted on mHandler deletes
 * those ids from the database after 5000 ms unless undo cancels it first. onDetach deletes any ids
 * still held and drops the queued runnables.
 */
package com.quabeza.sheduler.fragments

import android.app.NotificationManager
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import com.quabeza.sheduler.R
import com.quabeza.sheduler.Sheduler
import com.quabeza.sheduler.SimpleArchiveAdapter
import com.quabeza.sheduler.activities.MainActivity
import com.quabeza.sheduler.utils.DbHelperNew
import com.quabeza.sheduler.utils.Global
import com.quabeza.sheduler.utils.OnSwipeTouchListener
import com.quabeza.sheduler.utils.SwipeToDeleteCallback

import java.util.ArrayList
import java.util.Collections
import java.util.Date

class HistoryFragment : Fragment() {
    /**
     * The full, unfiltered list. It is created once, then cleared and refilled by each init, so
     * the same list object stays in place across resumes.
     */
    var itemsList: MutableList<Sheduler>? = null
    var myDB: DbHelperNew? = null
    /**
     * Ids of swiped schedules that are waiting to be deleted from the database.
     */
    var listOfIds: MutableList<Long>? = null
    /**
     * Created on the first swipe, on the thread that runs onSwiped, so the delayed runnables run
     * on that thread's looper.
     */
    var mHandler: Handler? = null
    var swipePending = false///// Показывает срабатывание отложенного задания на удаление
    var myFab: FloatingActionButton? = null
    private var searchView: SearchView? = null
    /**
     * Set in onSwiped from the RecyclerView's current adapter, which is the same object init
     * stores in simpleArchiveAdapter.
     */
    var adapter: SimpleArchiveAdapter? = null
    private var global: Global? = null
    private var simpleArchiveAdapter: SimpleArchiveAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list, null)
        val toolbar = view.findViewById<Toolbar>(R.id.maintoolbar)
        (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        activity!!.setTitle(getString(R.string.history))
        global = Global()
        global!!.curAct = activity
        // Without this, onCreateOptionsMenu is never called and the search view stays null.
        setHasOptionsMenu(true)
        myFab = view.findViewById(R.id.fabheader)
        ////////////Конец инициализации
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Horizontal swipes on the list switch screens: right loads HomeFragment, left loads
        // MyListFragment.
        recyclerView.setOnTouchListener(object : OnSwipeTouchListener(activity) {
            override fun onSwipeRight() {
                (activity as MainActivity?)!!.loadFragmentBottomRight(HomeFragment())
            }

            override fun onSwipeLeft() {
                (activity as MainActivity?)!!.loadFragmentBottom(MyListFragment())
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Hidden at start and shown again only after an undo or after a delayed deletion finishes.
        myFab!!.visibility = View.GONE
        return view
    }

    fun cancelNotification() {
        // cancelAll removes every notification this app has posted, not only those of archived
        // schedules.
        val notificationManager = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    override fun onResume() {
        super.onResume()
        init()
        // init has just built an unfiltered adapter, so the query is cleared and the search view
        // collapsed to match it.
        if (searchView != null) {
            searchView!!.setQuery("", false)
            searchView!!.clearFocus()
            searchView!!.isIconified = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.add)
        // The add action from the shared menu is hidden on this screen.
        item.isVisible = false
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
        // Int.MAX_VALUE lets the expanded search view fill the whole toolbar.
        searchView!!.maxWidth = Int.MAX_VALUE
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submit and each text change both filter the adapter that init created. Returning
                // false leaves the default handling in place.
                simpleArchiveAdapter!!.filter.filter(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                simpleArchiveAdapter!!.filter.filter(query)
                return false
            }
        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun init() {
        if (itemsList == null) {
            itemsList = ArrayList()
        } else {
            itemsList!!.clear()
        }
        if (myDB == null) myDB = DbHelperNew(activity)
        // Columns are read by position, 0 to 10, so the field mapping below depends on the query's
        // column order.
        val res = myDB!!.archivesShedulers
        if (res!!.count == 0) view!!.findViewById<View>(R.id.textViewNoShedulers).visibility = View.VISIBLE else view!!.findViewById<View>(R.id.textViewNoShedulers).visibility = View.GONE
        while (res.moveToNext()) {
            val sheduler = Sheduler()
            sheduler.id = res.getLong(0)
            sheduler.name = res.getString(1)
            sheduler.status = res.getInt(2)
            sheduler.start_date = res.getLong(3)
            sheduler.period_days = res.getInt(4)
            sheduler.drop_start = res.getInt(5)
            sheduler.drop_day = res.getInt(6)
            sheduler.repeat_period = res.getInt(7)
            sheduler.today_status = res.getInt(8)
            sheduler.last_day = res.getString(9)
            sheduler.item_info = res.getString(10)
            // start is built from start_date, which is read as epoch milliseconds.
            sheduler.start = Date(sheduler.start_date)
            itemsList!!.add(sheduler)
        }
        res.close()
        // Uses Sheduler's natural ordering, so Sheduler must be Comparable.
        Collections.sort(itemsList)
        simpleArchiveAdapter = SimpleArchiveAdapter(activity!!)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = simpleArchiveAdapter
        simpleArchiveAdapter!!.setItemsList(itemsList!!)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The helper from an earlier resume is taken off, so one swipe is handled once.
        itemTouchHelper?.attachToRecyclerView(null)
        // Each access of enableSwipeToDeleteAndUndo builds a new callback, with its own empty
        // tempItemsList.
        itemTouchHelper = ItemTouchHelper(enableSwipeToDeleteAndUndo)
        itemTouchHelper!!.attachToRecyclerView(view!!.findViewById<RecyclerView>(R.id.recyclerView))
    }

    private val enableSwipeToDeleteAndUndo: SwipeToDeleteCallback
        private get() {
            // Snapshot for undo, captured by this callback only. For example, with [A,B,C],
            // swiping B stores [A,B,C] and leaves [A,C]. Swiping A then adds nothing to the
            // snapshot because contains finds each item already there. Undo then restores [A,B,C].
            val tempItemsList: MutableList<Sheduler> = ArrayList()
            // Ids build up across swipes and resumes and are cleared only by undo or by the delayed
            // deletion, so several swipes are committed together.
            if (listOfIds == null) listOfIds = ArrayList()
            return object : SwipeToDeleteCallback(activity!!) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                    adapter = view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as SimpleArchiveAdapter
                    // The row is read from the list that the adapter shows, which a search may
                    // have filtered, and that schedule is removed from both lists.
                    val item = adapter!!.itemListFiltered!![viewHolder.adapterPosition]
                    listOfIds!!.add(item.id)
                    for (itemtemp in itemsList!!) {
                        if (!tempItemsList.contains(itemtemp)) tempItemsList.add(itemtemp)
                    }
                    itemsList!!.remove(item)
                    // The row is also removed from the filtered list, or the adapter would keep
                    // showing it.
                    adapter!!.itemListFiltered!!.remove(item)
                    // Brings up the undo bar above the list.
                    view!!.findViewById<View>(R.id.deletedlayout).visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.deletedlayout).bringToFront()
                    myFab!!.visibility = View.GONE
                    // Undo puts the snapshot back, empties listOfIds and cancels the delayed runs,
                    // so a later swipe gets its own five seconds.
                    view!!.findViewById<View>(R.id.textViewCancelDelete).setOnClickListener(View.OnClickListener {
                        mHandler!!.removeCallbacksAndMessages(null)
                        itemsList!!.clear()
                        for (itemtemp in tempItemsList) {
                            itemsList!!.add(itemtemp)
                        }
                        // The list can only be empty here if the snapshot was empty.
                        if (itemsList!!.isEmpty()) {
                            cancelNotification()
                            view!!.findViewById<View>(R.id.textViewNoShedulers).visibility = View.VISIBLE
                        } else view!!.findViewById<View>(R.id.textViewNoShedulers).visibility = View.GONE
                        view!!.findViewById<View>(R.id.deletedlayout).visibility = View.GONE
                        myFab!!.visibility = View.VISIBLE
                        listOfIds!!.clear()
                        tempItemsList.clear()
                        // The search is applied again, so the rows brought back show under it.
                        adapter!!.filter.filter(searchView!!.query)
                        adapter!!.notifyDataSetChanged()
                    })
                    if (itemsList!!.isEmpty()) view!!.findViewById<View>(R.id.textViewNoShedulers).visibility = View.VISIBLE else view!!.findViewById<View>(R.id.textViewNoShedulers).visibility = View.GONE
                    adapter!!.notifyDataSetChanged()
                    if (mHandler == null) mHandler = Handler()
                    // swipePending takes postDelayed's result, which is true when the runnable was
                    // queued. Each swipe queues its own runnable. The first one to fire deletes
                    // every id collected by then, including ids from later swipes, and the rest
                    // find listOfIds empty.
                    swipePending = mHandler!!.postDelayed(object : Runnable {
                        override fun run() {
                            // If the fragment is no longer attached to an activity, nothing is
                            // deleted here. onDetach handles the pending ids instead.
                            if (activity != null) {
                                activity!!.runOnUiThread(Runnable {
                                    if (swipePending) {
                                        for (id in listOfIds!!) {
                                            myDB!!.deleteSheduler(id)
                                        }
                                        view!!.findViewById<View>(R.id.deletedlayout).visibility = View.GONE
                                        myFab!!.visibility = View.VISIBLE
                                        listOfIds!!.clear()
                                        tempItemsList.clear()
                                    }
                                })
                            }
                        }
                    }, 5000L)
                }
            }
        }

    override fun onDetach() {
        // Выполняет отложенное удаление при отсоединении фрагмента
        if (swipePending) {
            for (id in listOfIds!!) {
                myDB!!.deleteSheduler(id)
            }
            listOfIds!!.clear()
            swipePending = false
            mHandler!!.removeCallbacksAndMessages(null)
        }
        super.onDetach()
    }

}
