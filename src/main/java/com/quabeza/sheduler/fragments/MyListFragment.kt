/*
 * Shows the items stored in the database as a list, with ways to add an item through a dialog,
 * filter the list from a search view in the toolbar, and delete an item by swiping it, with an
 * undo. onCreateView sets up the toolbar, divider, FAB and gesture listeners once. Each onResume
 * calls init, which reloads itemsList from the database, attaches a new adapter and rebinds the
 * swipe handler. A swipe removes the item from the in-memory lists straight away and records its
 * id in listOfIds. A Handler run five seconds later, or onDetach if that comes first, deletes
 * those ids from the database, unless the undo link restores the snapshot and cancels the runs.
 */
package com.quabeza.sheduler.fragments

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.SearchManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import com.quabeza.sheduler.Item
import com.quabeza.sheduler.R
import com.quabeza.sheduler.SimpleItemAdapter
import com.quabeza.sheduler.activities.MainActivity
import com.quabeza.sheduler.utils.DbHelperNew
import com.quabeza.sheduler.utils.Global
import com.quabeza.sheduler.utils.OnSwipeTouchListener
import com.quabeza.sheduler.utils.SwipeToDeleteCallback

class MyListFragment : Fragment() {

    /**
     * Rows loaded by init. When the list already exists it is cleared and refilled in place, so
     * the same object stays shared with the adapter and the swipe callbacks.
     */
    internal var itemsList: MutableList<Item>? = null
    /**
     * Taken from the RecyclerView's current adapter in onSwiped and addNewItem. The undo link uses
     * it to filter the list again and refresh the rows.
     */
    internal var adapter: SimpleItemAdapter? = null
    /**
     * Replaced on every init, so the search listeners always filter the adapter that init attached
     * most recently.
     */
    private var simpleItemAdapter: SimpleItemAdapter? = null
    internal var myFab: FloatingActionButton? = null
    private var searchView: SearchView? = null
    internal var myDB: DbHelperNew? = null
    private var global: Global? = null
    /**
     * Holds the result of postDelayed, which is true once a delete run is queued. The run and
     * onDetach delete only while it is true, and both set it back to false.
     */
    internal var swipePending = false
    /**
     * Ids of swiped items whose database rows still exist. Several swipes inside the delay add up
     * here, and one run deletes them all.
     */
    internal var listOfIds: MutableList<Long>? = null
    /**
     * Created on the first swipe and bound to the looper of the main thread. Cancelling it with a
     * null token drops every queued run, not just the newest one.
     */
    internal var mHandler: Handler? = null
    /**
     * Kept so the next init can detach the old helper before it attaches a new one.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_list, null)
        val toolbar = view.findViewById<Toolbar>(R.id.maintoolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        activity!!.title = getString(R.string.my_lists)
        global = Global()
        global!!.curAct = activity
        setHasOptionsMenu(true)
        val decoration = DividerItemDecoration(activity!!,
                DividerItemDecoration.VERTICAL)
        decoration.setDrawable(ContextCompat.getDrawable(activity!!, R.drawable.divider)!!)

        myFab = view.findViewById(R.id.myFAB)
        myFab!!.visibility = View.VISIBLE

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // A right swipe over the list replaces this fragment with HistoryFragment. The cast
        // requires the host to be MainActivity.
        recyclerView.setOnTouchListener(object : OnSwipeTouchListener(activity!!) {
            override fun onSwipeRight() {
                (activity as MainActivity).loadFragmentBottomRight(HistoryFragment())
            }
        })

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolling down (positive dy) hides the FAB and scrolling up shows it again. A dy
                // of 0 leaves it as it is.
                if (dy > 0) {
                    if (myFab!!.isShown)
                        myFab!!.hide()
                } else if (dy < 0) {
                    if (!myFab!!.isShown)
                        myFab!!.show()
                }
            }
        })

        // init replaces this layout manager with a vertical, non-reversed one on every resume.
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(decoration)
        myFab!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addNewItem()
            }
        })
        return view
    }

    fun cancelNotification() {
        // cancelAll removes every notification this app has posted. The undo path calls it when
        // the restored list is empty.
        val nMgr = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nMgr.cancelAll()
    }

    override fun onResume() {
        super.onResume()
        init()
        // searchView stays null until the options menu has been created. When it exists, the query
        // is emptied without submitting and the view collapses back to its icon.
        if (searchView != null) {
            searchView!!.setQuery("", false)
            searchView!!.clearFocus()
            searchView!!.isIconified = true
        }
    }

    /**
     * Reads view!!, so it must run only while the fragment's view exists, as it does from onResume
     * and the add dialog.
     */
    private fun init() {

        if (itemsList == null)
            itemsList = ArrayList()
        else
            itemsList!!.clear()
        if (myDB == null)
            myDB = DbHelperNew(activity!!)
        val cursor = myDB!!.allItems
        if (cursor.count == 0) {
            val textViewNoShedulers = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
            textViewNoShedulers.visibility = View.VISIBLE
        } else {
            val textViewNoShedulers = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
            textViewNoShedulers.visibility = View.GONE
        }
        // Columns are read by position: 0 is the id, 1 the name and 2 the type. This only holds if
        // the query behind allItems returns them in that order.
        while (cursor.moveToNext()) {
            val tempItem = Item()
            tempItem.id = cursor.getLong(0)
            tempItem.name = cursor.getString(1)
            tempItem.type = cursor.getInt(2)
            itemsList!!.add(tempItem)
        }
        cursor.close()
        simpleItemAdapter = SimpleItemAdapter(activity!!)
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = simpleItemAdapter
        simpleItemAdapter!!.setItemsList(itemsList!!)

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Undo snapshot shared by every swipe made under this init. Each swipe adds the itemsList
        // entries it does not yet hold. Example: list A,B,C; swiping B makes the snapshot A,B,C
        // and the list A,C; swiping C adds nothing and leaves the list as A; undo then restores
        // A,B,C.
        val tempItemsList = ArrayList<Item>()
        // Ids still waiting for deletion stay across resumes and adds, so the delayed run deletes
        // them.
        if (listOfIds == null) listOfIds = ArrayList()
        val swipeToDeleteCallback = object : SwipeToDeleteCallback(activity!!) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {

                val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
                adapter = recyclerView.adapter as SimpleItemAdapter
                // The row is read from the list that the adapter shows, which a search may have
                // filtered, and that item is removed from both lists.
                val itemToBeRemoved = adapter!!.itemListFiltered!![viewHolder.adapterPosition]
                // The id is recorded before removal, so the delayed run can still find the
                // database row.
                listOfIds!!.add(itemToBeRemoved.id)
                for (el in itemsList!!) {
                    if (!tempItemsList.contains(el))
                        tempItemsList.add(el)
                }
                // The item leaves only the in-memory lists here. The database row stays until the
                // delayed runnable or onDetach deletes it.
                itemsList!!.remove(itemToBeRemoved)
                adapter!!.itemListFiltered!!.remove(itemToBeRemoved)
                val deletedlayout = view!!.findViewById<ConstraintLayout>(R.id.deletedlayout)
                deletedlayout.visibility = View.VISIBLE
                deletedlayout.bringToFront()
                // The FAB stays hidden while the undo bar is up. The delayed run and the undo link
                // both show it again.
                myFab!!.visibility = View.GONE
                val textViewCancelDelete = view!!.findViewById<TextView>(R.id.textViewCancelDelete)
                // Undo replaces the list with the snapshot, drops the pending ids and cancels the
                // delayed runs, so nothing is deleted from the database.
                textViewCancelDelete.setOnClickListener {
                    // Cancels every queued run, including runs posted by earlier swipes, so none
                    // of the pending ids gets deleted.
                    mHandler!!.removeCallbacksAndMessages(null)
                    itemsList!!.clear()
                    for (el in tempItemsList) {
                        itemsList!!.add(el)
                    }
                    if (itemsList!!.isEmpty()) {
                        cancelNotification()
                        val textViewNoShedulers = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
                        textViewNoShedulers.visibility = View.VISIBLE
                    } else {
                        val textViewNoShedulers = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
                        textViewNoShedulers.visibility = View.GONE
                    }
                    val deletedlayout1 = view!!.findViewById<ConstraintLayout>(R.id.deletedlayout)
                    deletedlayout1.visibility = View.GONE
                    myFab!!.visibility = View.VISIBLE
                    listOfIds!!.clear()
                    tempItemsList.clear()
                    // The search is applied again, so the rows brought back show under it.
                    adapter!!.filter.filter(searchView!!.query)
                    adapter!!.notifyDataSetChanged()
                }
                if (itemsList!!.isEmpty()) {
                    val textViewNoShedulers = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
                    textViewNoShedulers.visibility = View.VISIBLE
                } else {
                    val textViewNoShedulers = view!!.findViewById<TextView>(R.id.textViewNoShedulers)
                    textViewNoShedulers.visibility = View.GONE
                }
                adapter!!.notifyDataSetChanged()
                // Swiped items are removed from the database after a delay unless the deletion is cancelled
                if (mHandler == null) mHandler = Handler()
                // Each swipe posts its own run. The first run to fire deletes all ids collected so
                // far and clears swipePending, so a later run does nothing unless a newer swipe
                // set the flag again. Example: swipes at 0 s and 3 s; the run at 5 s deletes both
                // ids, and the run at 8 s finds the flag false.
                swipePending = mHandler!!.postDelayed(
                        object : Runnable {
                            override fun run() {
                                // A run that fires after the fragment has left its activity is
                                // skipped. onDetach has already deleted the pending ids by then.
                                if (activity != null) {
                                    activity!!.runOnUiThread {
                                        if (swipePending) {
                                            for (el in listOfIds!!) {
                                                myDB!!.deleteItem(el)
                                            }
                                            val deletedlayout1 = view!!.findViewById<ConstraintLayout>(R.id.deletedlayout)
                                            deletedlayout1.visibility = View.GONE
                                            myFab!!.visibility = View.VISIBLE
                                            listOfIds!!.clear()
                                            tempItemsList.clear()
                                            swipePending = false
                                        }
                                    }
                                }
                            }
                        },
                        5000)
            }
        }
        // The helper from an earlier init is taken off, so one swipe is handled once.
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
        itemTouchHelper!!.attachToRecyclerView(view!!.findViewById<RecyclerView>(R.id.recyclerView))

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)

        // The add item is only shown on API 19 and lower
        val menuItem = menu.findItem(R.id.add)
        if (Build.VERSION.SDK_INT > 19)
            menuItem.isVisible = false

        // Get the SearchView and set the searchable configuration
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // Assumes current activity is the searchable activity
        val item = menu.findItem(R.id.action_search)
        // Stored so that onResume can reset the search and the undo link can apply its current
        // query again.
        searchView = item.actionView as SearchView

        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
        // MAX_VALUE lets the expanded search view take the whole width of the toolbar.
        searchView!!.maxWidth = Integer.MAX_VALUE

        val queryTextListener = object : SearchView.OnQueryTextListener {
            // Both submitting and typing filter the adapter. Returning false leaves the
            // SearchView's default handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                simpleItemAdapter!!.filter.filter(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                simpleItemAdapter!!.filter.filter(newText)
                return false
            }
        }
        searchView!!.setOnQueryTextListener(queryTextListener)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The same dialog the FAB opens.
            R.id.add -> {
                addNewItem()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDetach() {
        // A pending deletion is committed at once instead of waiting for the timer. Queued runs
        // are then cancelled and the handler dropped, so the next swipe creates a new one.
        if (swipePending) {
            for (el in listOfIds!!) {
                myDB!!.deleteItem(el)
            }
            listOfIds!!.clear()
            swipePending = false
            mHandler!!.removeCallbacksAndMessages(null)
            mHandler = null
        }
        super.onDetach()
    }

    private fun addNewItem() {
        val builder = AlertDialog.Builder(activity!!)
        val dialog = builder.create()
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.custom_dialog, null)
        val edt_comment = dialogView.findViewById<EditText>(R.id.edt_comment)
        val mButtonSubmit = dialogView.findViewById<Button>(R.id.buttonSubmit)
        val mButtonCancel = dialogView.findViewById<Button>(R.id.buttonCancel)

        mButtonCancel.setOnClickListener { dialog.dismiss() }

        mButtonSubmit.setOnClickListener {
            val tempItem = Item()
            tempItem.name = edt_comment.text.toString()
            tempItem.type = 0

            // Only an exactly empty name is rejected. The text is not trimmed, so a name made of
            // spaces is accepted.
            if (tempItem.name != "") {
                val cursor = myDB!!.isItemExist(tempItem)
                // use closes the cursor after reading it. A count of 0 means the database has no
                // matching item, so the new one is added.
                if (cursor.use { it.count } == 0) {
                    myDB!!.addItem(tempItem)
                    Toast.makeText(activity, getString(R.string.added_position) + tempItem.name + "'", Toast.LENGTH_LONG).show()

                    if (adapter == null) {
                        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
                        adapter = recyclerView.adapter as SimpleItemAdapter
                    }
                    // Reloads from the database so the new row appears, and rebuilds the adapter
                    // and the swipe helper.
                    init()
                    dialog.dismiss()

                } else
                    Toast.makeText(activity, getString(R.string.position) + tempItem.name + getString(R.string.already_exist), Toast.LENGTH_LONG).show()
            } else
                Toast.makeText(activity, getString(R.string.name_is_empty), Toast.LENGTH_LONG).show()
        }

        dialog.setView(dialogView)
        dialog.show()
    }

}
