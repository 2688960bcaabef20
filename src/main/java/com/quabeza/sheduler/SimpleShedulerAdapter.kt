/*
 * Shows schedules in a RecyclerView, lets the user narrow them by name and opens the details
 * screen for an active one. Until setItemsList is first called the adapter reports no rows; each
 * call then sets both the full list and the shown list, and later loads are diffed against what is
 * shown. getFilter searches the full list and publishes the matches into the shown list, which
 * onBindViewHolder and getItemCount read. VH turns one schedule into the row's status look, dates,
 * info button and day progress, and sets the visibility of every optional view on both branches so
 * a recycled holder keeps none from an earlier row.
 */
package com.quabeza.sheduler

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.quabeza.sheduler.activities.MainDetailsActivity

import kotlinx.android.synthetic.main.row_sheduler_item.view.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class SimpleShedulerAdapter(private val items: List<Sheduler>, private val act: Activity) : RecyclerView.Adapter<SimpleShedulerAdapter.VH>(), Filterable {
    /**
     * shedulerList is the whole list last given to setItemsList and is what searches run over;
     * shedulerListFiltered is what the rows show. Both stay null until the first setItemsList, and
     * after each load they point to the same list object.
     */
    private var shedulerList: MutableList<Sheduler>? = null
    var shedulerListFiltered: MutableList<Sheduler>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(parent)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // position indexes the shown list, which a search may have narrowed, not the full list.
        val row = shedulerListFiltered!![position]
        holder.bind(row, act)
        holder.itemView.setOnClickListener {
            // The schedule bound here is the one opened, wherever a later change has moved it. Any
            // status other than 1 shows the toast instead of opening details.
            if (row.status == 1)
                startDetailsShedulerAct(row.ID)
            else
                Toast.makeText(act, act.getString(R.string.sheduler_not_active), Toast.LENGTH_LONG).show()
        }
    }

    class VH(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_sheduler_item, parent, false)) {
        /**
         * Read once from the freshly inflated layout, before any bind changes it, so the active
         * look restores the layout's own colour state list rather than a fixed colour.
         */
        private val statusColors = itemView.rowStatus.textColors

        fun bind(sheduler: Sheduler, act: Activity) {
            var status: String

            // Formats in the device's default locale and time zone.
            val inputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val date = sheduler.start_date

            status = itemView.context.getString(R.string.active)
            // A today_status of 1 shows the done icon and any other value shows the waiting icon;
            // an inactive schedule hides the icon further down.
            if (sheduler.today_status == 1) {
                itemView.imageViewTodayStatus.setImageResource(R.drawable.done_inverted)
            } else {
                itemView.imageViewTodayStatus.setImageResource(R.drawable.waiting)
            }

            if (sheduler.status == 0) {
                status = itemView.context.getString(R.string.not_active)
                itemView.rowStatus.setTextColor(Color.RED)
                itemView.rowLayout.setBackgroundResource(R.drawable.bordered_btn_red)
                itemView.constraintLayoutTitle.setBackgroundResource(R.drawable.bordered_btn_grey_gradient)
                itemView.imageViewTodayStatus.visibility = View.INVISIBLE
            } else {
                // A holder that showed an inactive row gets the active look back.
                itemView.rowStatus.setTextColor(statusColors)
                itemView.rowLayout.background = null
                itemView.constraintLayoutTitle.background = null
                itemView.imageViewTodayStatus.visibility = View.VISIBLE
            }

            itemView.rowName.text = sheduler.name
            itemView.rowStatus.text = status
            itemView.rowStartDate.text = inputFormat.format(date)

            // The info button is shown only for non-empty text. A hidden button keeps any listener
            // from an earlier bind, but it cannot be tapped.
            if (sheduler.item_info == null) {
                itemView.imgInfo.visibility = View.GONE
            } else {
                if (sheduler.item_info.length == 0)
                    itemView.imgInfo.visibility = View.GONE
                else {
                    itemView.imgInfo.visibility = View.VISIBLE
                    itemView.imgInfo.setOnClickListener {
                        showItemInfo(act, sheduler)
                    }
                }
            }

            if (sheduler.repeat_period == 0) {
                itemView.rowRepeatEvery.visibility = View.GONE
                itemView.textViewRepetPeriod.visibility = View.GONE
            } else {
                itemView.rowRepeatEvery.visibility = View.VISIBLE
                itemView.textViewRepetPeriod.visibility = View.VISIBLE
                // The count is joined to the month string with nothing between them, so a period
                // of 3 shows "3" directly followed by that string.
                itemView.rowRepeatEvery.text = sheduler.repeat_period.toString() + itemView.context.getString(R.string.month)
            }

            // getting start date
            val startDate = sheduler.start_date
            // Example: with period_days 30 and a start ten days and a few hours past that day's
            // midnight, the end is twenty days ahead minus those hours; truncating gives 19 days
            // left, so the row shows 11/30.
            val endDate = getEndDate(sheduler.period_days, startDate)
            val daysLeftCount = daysLeft(endDate)

                if (sheduler.status != 0) {
                    if (sheduler.period_days != 0) {
                        // Progress is hidden once the course has ended (no whole day left) or
                        // before it has begun (more days left than the course has).
                        if (daysLeftCount <= 0 || daysLeftCount > sheduler.period_days){
                            itemView.textViewProgress.visibility = View.GONE
                        } else {
                            val progress = (sheduler.period_days - daysLeftCount).toString() + "/" + sheduler.period_days
                            itemView.textViewProgress.visibility = View.VISIBLE
                            itemView.textViewProgress.text = progress
                        }
                    } else {
                        // With period_days 0 the end is the start day's midnight, so this shows
                        // the whole days elapsed since then, for example 3 when three days and
                        // some hours have passed.
                        val progress = (sheduler.period_days - daysLeftCount).toString()
                        itemView.textViewProgress.visibility = View.VISIBLE
                        itemView.textViewProgress.text = progress
                    }
                } else {
                    itemView.textViewProgress.visibility = View.GONE
                }
        }

        /**
         * getting sheduler end_date
         */
        private fun getEndDate(daysOfCourse: Int, startDate: Long): Long {
            // The start is cut to midnight in the default time zone before days are added, and
            // adding to DAY_OF_YEAR carries over into the next month or year when needed.
            val cal = Calendar.getInstance()

            cal.timeInMillis = startDate
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            cal.add(Calendar.DAY_OF_YEAR, daysOfCourse)
            return cal.timeInMillis
        }

        private fun daysLeft(endDate: Long): Int {
            val calendar = Calendar.getInstance()
            // toDays truncates toward zero, so 1.5 days gives 1 and half a day past the end still
            // gives 0.
            val diffInMillis = endDate - calendar.timeInMillis
            return TimeUnit.MILLISECONDS.toDays(diffInMillis).toInt()
        }

        private fun showItemInfo(act: Activity, sheduler: Sheduler) {
            val alertDialog = AlertDialog.Builder(act).create()
            val inflater = act.layoutInflater
            // Inflated with no parent because the dialog takes the view through setView.
            val dialogLayout = inflater.inflate(R.layout.info_window_layout, null)
            val txtMsg = dialogLayout.findViewById<TextView>(R.id.textViewItemInfo)
            // A null info text is replaced with an empty string on the schedule object itself, not
            // on a copy.
            if (sheduler.item_info == null) {
                sheduler.item_info = ""
            }
            txtMsg.text = sheduler.item_info
            alertDialog.setView(dialogLayout)
            alertDialog.show()
        }
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            /**
             * Matching is a substring test after lowercasing with Locale.ROOT, so the result does
             * not depend on the device language; "run" matches "Morning Run".
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

                val charString = charSequence.toString()
                val filterResults = Filter.FilterResults()
                // An empty query restores the full list. This runs on a worker thread, so it only
                // builds the result; publishResults swaps the shown list on the main thread.
                if (charString.length == 0) {
                    filterResults.values = shedulerList
                } else {
                    val filteredList = ArrayList<Sheduler>()
                    if (shedulerList != null) {
                        for (row in shedulerList!!) {
                            // here is passed search criteria and name column
                            // for filtering
                            if (row.name.toLowerCase(Locale.ROOT).contains(charString.toLowerCase(Locale.ROOT))) {
                                filteredList.add(row)
                            }
                        }
                    }
                    filterResults.values = filteredList
                }
                return filterResults
            }

            /**
             * No diff is computed for search results, so every row is rebound.
             */
            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                if (shedulerListFiltered != null) {
                    shedulerListFiltered = filterResults.values as ArrayList<Sheduler>
                }
                notifyDataSetChanged()
            }
        }
    }

    fun startDetailsShedulerAct(sh_ID: Long) {
        // send clicked item ID
        val intent = Intent(act, MainDetailsActivity::class.java)
        // "ID" carries the clicked schedule's ID and "PARAM" is always 0 from this adapter.
        intent.putExtra("ID", sh_ID)
        intent.putExtra("PARAM", 0)
        act.startActivity(intent)
        // Called right after startActivity so that the slide animation applies to this launch.
        act.overridePendingTransition(R.anim.slide_fadein_right, R.anim.slide_fadeout_right)
    }

    fun setItemsList(itemList: MutableList<Sheduler>) {
        if (shedulerList == null) { // first load
            shedulerList = itemList
            shedulerListFiltered = itemList
            // The first load is reported as every row being inserted.
            notifyItemRangeInserted(0, itemList.size)
        } else {

            // The diff runs from the shown list, which a search may have filtered, so it must be
            // computed before shedulerListFiltered is replaced with the new list.
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return shedulerListFiltered!!.size
                }

                override fun getNewListSize(): Int {
                    return itemList.size
                }

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    // Rows are matched by name alone, so renaming a schedule shows as one removal
                    // plus one insertion, and two schedules with the same name can be taken for
                    // the same item.
                    return shedulerListFiltered!![oldItemPosition].name == itemList[newItemPosition].name

                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val old = shedulerListFiltered!![oldItemPosition]
                    val aNew = itemList[newItemPosition]
                    // Every field that the row shows is compared, so a changed row is bound again.
                    return old.name == aNew.name && old.status == aNew.status && old.today_status == aNew.today_status &&
                            old.start_date == aNew.start_date && old.period_days == aNew.period_days &&
                            old.repeat_period == aNew.repeat_period && old.item_info == aNew.item_info
                }
            })
            shedulerList = itemList
            shedulerListFiltered = itemList
            // The fields are replaced before dispatching, so any rebind that the updates trigger
            // reads the new list.
            result.dispatchUpdatesTo(this)
        }

    }

    override fun getItemCount(): Int {
        // Reports zero rows before the first load, when both lists are still null.
        return if (shedulerList != null) shedulerListFiltered!!.size else 0
    }

}
