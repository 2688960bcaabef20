package com.quabeza.sheduler

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.quabeza.sheduler.activities.MainDetailsActivity
import kotlinx.android.synthetic.main.row_sheduler_item.view.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

/**
 * Adapter for archived schedules. It shows a list that can be filtered by name, and tapping a row
 * opens the details screen.
 */
class SimpleArchiveAdapter (private val act: Activity) : RecyclerView.Adapter<SimpleArchiveAdapter.VH>(), Filterable {

    /**
     * itemList holds the full list passed to setItemsList. itemListFiltered is the list rows are
     * bound from and stays null until the first setItemsList call.
     */
    private var itemList : MutableList<Sheduler>? = null
    var itemListFiltered : MutableList<Sheduler>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(parent)

    override fun onBindViewHolder(holder: VH, position: Int) {
        with(itemListFiltered!![position]){
            holder.bind(this, act)
            // The schedule bound here is the one opened, wherever a later change has moved it.
            holder.itemView.setOnClickListener {startDetailsShedulerAct(id)}
        }
    }

    private fun startDetailsShedulerAct(id: Long){
        val nextScreen: Intent = Intent(act, MainDetailsActivity::class.java)
        nextScreen.putExtra("ID", id)
        // The details screen gets the schedule id under "ID", with PARAM set to 1.
        nextScreen.putExtra("PARAM",1)
        act.startActivity(nextScreen)
        act.overridePendingTransition(R.anim.slide_fadein_right, R.anim.slide_fadeout_right)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filterResults = FilterResults()
                // An empty query restores the full list. Otherwise a row is kept when its name
                // contains the query, ignoring case; lowering with Locale.ROOT keeps results
                // independent of device language. With no list set yet, the result is empty. This
                // runs on a worker thread, so publishResults swaps the shown list.
                if (charString.length == 0) {
                    filterResults.values = itemList
                } else {
                    val filteredList = ArrayList<Sheduler>()
                    if (itemList != null) {
                        for (row in itemList!!) {
                            if (row.name.toLowerCase(Locale.ROOT).contains(charString.toLowerCase(Locale.ROOT))) {
                                filteredList.add(row)
                            }
                        }
                    }
                    filterResults.values = filteredList
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                if (itemListFiltered != null) itemListFiltered = filterResults.values as ArrayList<Sheduler>
                notifyDataSetChanged()
            }
        }
    }

    fun setItemsList(itemList: MutableList<Sheduler>) {
        if (this.itemList == null) {
            this.itemList = itemList
            itemListFiltered = itemList
            notifyItemRangeInserted(0, itemList.size)
        } else {
            // The diff is computed before the fields are swapped because the callback reads the
            // shown list, which a search may have filtered, through itemListFiltered.
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = itemListFiltered!!.size
                override fun getNewListSize() = itemList.size
                // Rows are matched by name, so rows with equal names count as the same item. Every
                // field that the row shows is compared, so a changed row is bound again.
                override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = itemListFiltered!![oldPosition].name == itemList[newPosition].name
                override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                    val old = itemListFiltered!![oldPosition]
                    val new = itemList[newPosition]
                    return old.name == new.name && old.start_date == new.start_date &&
                            old.repeat_period == new.repeat_period && old.item_info == new.item_info
                }
            })
            this.itemList = itemList
            itemListFiltered = itemList
            // Updates are dispatched after the swap so rebound rows read the new list.
            result.dispatchUpdatesTo(this)
        }
    }
    /**
     * This is zero until setItemsList has run once.
     */
    override fun getItemCount() = if (itemList != null) itemListFiltered!!.size else 0
    /**
     * Each position is its own view type, so a holder is reused only for the same position.
     */
    override fun getItemViewType(position: Int) = position

    class VH (parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_sheduler_item, parent, false)) {

        @SuppressLint("SetTextI18n")
                /**
                 * use itemView for all items in ViewHolder
                 */
        fun bind(sheduler:Sheduler, act: Activity) {
            // Day, month and four-digit year are joined by dashes.
            val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

            val startDate = sheduler.start_date

            itemView.rowName.text = sheduler.name
            itemView.rowStatus.text = itemView.context.getString(R.string.archive)
            itemView.constraintLayoutTitle.setBackgroundResource(R.drawable.bordered_btn_grey_gradient)
            itemView.imageViewTodayStatus.visibility = View.GONE
            itemView.textViewProgress.visibility = View.GONE
            itemView.rowStartDate.text = dateFormat.format(startDate)

            if (sheduler.item_info != null) {
                // The info icon appears only when item_info is non-empty.
                if (sheduler.item_info.isEmpty()) {
                    itemView.imgInfo.visibility = View.GONE
                } else {
                    itemView.imgInfo.visibility = View.VISIBLE
                    itemView.imgInfo.setOnClickListener {showItemInfo(act, sheduler)}
                }
            } else itemView.imgInfo.visibility = View.GONE


            if (sheduler.repeat_period != 0){
                // The count is followed by the month string, so 3 gives "3" plus that text. A
                // period of 0 hides both repeat views instead.
                itemView.rowRepeatEvery.visibility = View.VISIBLE
                itemView.textViewRepetPeriod.visibility = View.VISIBLE
                itemView.rowRepeatEvery.text = sheduler.repeat_period.toString() + itemView.context.getString(R.string.month)
            } else {
                itemView.rowRepeatEvery.visibility = View.GONE
                itemView.textViewRepetPeriod.visibility = View.GONE
            }
        }

        private fun showItemInfo(act: Activity, row: Sheduler){
            val alertDialog = AlertDialog.Builder(act).create()
            val inflater = act.layoutInflater
            val dialogView = inflater.inflate(R.layout.info_window_layout, null)
            val textViewItemInfo = dialogView.findViewById<TextView>(R.id.textViewItemInfo)
            // A null item_info is replaced by an empty string on the row itself, not only in the
            // dialog.
            if (row.item_info == null) row.item_info = ""
            textViewItemInfo.text = row.item_info
            alertDialog.setView(dialogView)
            alertDialog.show()
}}}
