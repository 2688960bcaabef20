/*
 * Shows a searchable list of Item names in a RecyclerView. Nothing appears until setItemsList
 * runs: the first call inserts every row, and later calls diff the shown list against the new one
 * and dispatch the changes. itemList keeps the full list and itemListFiltered the list on screen.
 * The Filter builds a subset from itemList, and publishResults makes it the shown list.
 * onBindViewHolder reads the shown list by position, and VH writes only the name into the row.
 */
package com.quabeza.sheduler

import android.app.Activity
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import kotlinx.android.synthetic.main.row_item.view.*

import java.util.ArrayList
import java.util.Locale

class SimpleItemAdapter (private val act: Activity) : RecyclerView.Adapter<SimpleItemAdapter.VH>(), Filterable {

    /**
     * Full list from the last setItemsList call; null means nothing has been loaded yet, which
     * getItemCount and setItemsList both test.
     */
    private var itemList : MutableList<Item>? = null
    /**
     * Rows are drawn from this list. It equals itemList after setItemsList and holds a subset
     * after a non-empty search.
     */
    var itemListFiltered : MutableList<Item>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(parent)

    override fun onBindViewHolder(holder: VH, position: Int) {
        with(itemListFiltered!![position]){
            holder.bind(this.name, this.type)
            holder.itemView.setOnClickListener {}
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filterResults = FilterResults()
                // An empty query restores the full list. Otherwise a row is kept when its name
                // contains the query, ignoring case, lowered with Locale.ROOT. With no list set
                // yet, the result is empty. This runs on a worker thread, so publishResults swaps
                // the shown list.
                if (charString.length == 0) {
                    filterResults.values = itemList
                } else {
                    val filteredList = ArrayList<Item>()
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
                // While itemListFiltered is still null, the results are dropped and the redraw
                // shows no rows.
                if (itemListFiltered != null) itemListFiltered = filterResults.values as ArrayList<Item>
                notifyDataSetChanged()
            }
        }
    }

    fun setItemsList(itemList: MutableList<Item>) {
        // A first call with three items inserts positions 0 to 2 without diffing.
        if (this.itemList == null) {
            this.itemList = itemList
            itemListFiltered = itemList
            notifyItemRangeInserted(0, itemList.size)
        } else {
            // The diff runs before the swap because the callback reads the shown list, which a
            // search may have filtered, through itemListFiltered.
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = itemListFiltered!!.size
                override fun getNewListSize() = itemList.size
                // Rows match by name alone, so old [A, B] against new [B, C] dispatches a removal
                // of A and an insertion of C; since contents also compare only names, matched rows
                // never report a change.
                override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = itemListFiltered!![oldPosition].name == itemList[newPosition].name
                override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                    val old = itemListFiltered!![oldPosition]
                    val new = itemList[newPosition]
                    return old.name == new.name
                }
            })
            // The full list and the shown list are both replaced, so a search active before this
            // call is no longer applied.
            this.itemList = itemList
            itemListFiltered = itemList
            result.dispatchUpdatesTo(this)
        }
    }
    override fun getItemCount() = if (itemList != null) itemListFiltered!!.size else 0
    /**
     * Each position reports its own view type, so a holder is reused only for the same position.
     */
    override fun getItemViewType(position: Int) = position

    class VH (parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_item, parent, false)) {

        /**
         * use itemView for all items in ViewHolder
         */
        fun bind(name:String, type: Int) {
            itemView.rowName.text = name
        }
    }
}
