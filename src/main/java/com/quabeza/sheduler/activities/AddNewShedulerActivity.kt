/*
 * Lets the user create a new sheduler record or edit an existing one, chosen by the integer extra
 * "PARAM" (0 adds, 1 edits the row whose id comes in the "ID" extra). onCreate reads both extras
 * and then runs init, which fills the item spinner from the database, wires the switch, interval
 * spinner and date picker, and in edit mode loads the stored row into the fields and locks the
 * ones that can't change. Listeners write straight into the shared `sheduler` object as the user
 * picks things. The Save menu item then reads the text fields, validates them, stores the object
 * with addSheduler or editSheduler and closes the screen.
 */
package com.quabeza.sheduler.activities

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.quabeza.sheduler.Item
import com.quabeza.sheduler.R
import com.quabeza.sheduler.Sheduler
import com.quabeza.sheduler.utils.DbHelperNew
import com.quabeza.sheduler.utils.GlobalMethods

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AddNewShedulerActivity : AppCompatActivity(),AdapterView.OnItemSelectedListener {

    private var GM: GlobalMethods? = null
    private var myDB: DbHelperNew? = null
    private var switchInterval: Switch? = null
    private var spinerName: Spinner? = null
    private var spinnerInterval: Spinner? = null
    private var textViewDate: TextView? = null
    private var buttonCalendar: ImageButton? = null
    /**
     * Item names shown by the first spinner; onItemSelected reads the chosen name from here by
     * position.
     */
    private var itemsList: ArrayList<String>? = null
    private var intervalsArray: Array<String>? = null
    private var information: EditText? = null
    /**
     * Starts at the moment the activity is created; the date picker changes only year, month and
     * day, so the time of day is kept.
     */
    private val myCalendar = Calendar.getInstance()
    /**
     * 0 means a new record and 1 means editing; the save step treats any non-zero value as
     * editing.
     */
    private var PARAM: Int = 0
    private var ID: Long = 0
    /**
     * Built up by listeners and updateLabel, then handed whole to the database on save.
     */
    private var sheduler: Sheduler = Sheduler()
    private var actionBar: ActionBar? = null






    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_sheduler)


        // Missing extras default to 0, so a plain launch opens in new-record mode with ID 0.
        ID = intent.getLongExtra("ID", 0)
        PARAM = intent.getIntExtra("PARAM", 0)


        val toolbar = findViewById<Toolbar>(R.id.maintoolbarAddNew)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationIcon(R.drawable.back)
        init()
    }

    private fun init() {
        // Looked up before getItemsFromDB because that method disables this spinner when no items
        // exist.
        spinerName = findViewById(R.id.spinner)

        getItemsFromDB()

        // Starting values; on save drop_start and drop_day are replaced by the text fields, and
        // repeat_period by the switch or interval spinner.
        sheduler.repeat_period = 0
        sheduler.drop_day = 1
        sheduler.drop_start = 5

        textViewDate = findViewById(R.id.textViewDate)
        buttonCalendar = findViewById(R.id.imageButton)
        switchInterval = findViewById(R.id.switch1)
        information = findViewById(R.id.editTextInformation)

        // Must follow the textViewDate lookup; this also sets the initial start_date and status.
        updateLabel()

        // Switching on sets repeat_period to 1, which matches interval position 0; a later
        // interval selection overwrites it with position + 1.
        switchInterval!!.setOnCheckedChangeListener { buttonView, isChecked ->
            val textViewEvery = findViewById<TextView>(R.id.textView8)
            val spinner = findViewById<Spinner>(R.id.spinner2)
            if (isChecked) {
                sheduler.repeat_period = 1
                switchInterval!!.setBackgroundResource(R.drawable.bordered_btn_green_small)
                textViewEvery.isEnabled = true
                spinner.isEnabled = true
            } else {
                sheduler.repeat_period = 0
                switchInterval!!.setBackgroundResource(R.drawable.bordered_btn_red)
                textViewEvery.isEnabled = false
                spinner.isEnabled = false
            }
        }

        spinnerInterval = findViewById(R.id.spinner2)
        // Stays disabled until the switch is turned on.
        spinnerInterval!!.isEnabled = false
        spinnerInterval!!.setOnItemSelectedListener(this)


        val adapter = ArrayAdapter.createFromResource(this, R.array.intervals_array, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerInterval!!.adapter = adapter
        intervalsArray = resources.getStringArray(R.array.intervals_array)

        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()
        }

        buttonCalendar!!.setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, dateSetListener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH))

            val datePicker = datePickerDialog.getDatePicker()
            // One second before now, so today stays selectable while earlier days don't.
            datePicker.setMinDate(System.currentTimeMillis() - 1000)
            datePickerDialog.show()

        }

        GM = GlobalMethods(this)
        myDB = DbHelperNew(this)

        var title = getString(R.string.new_sheduler)
        // Edit mode: load the stored sheduler and lock the fields that can't change
        if (PARAM == 1) {
            spinerName!!.isEnabled = false
            buttonCalendar!!.isEnabled = false
            val editTextDropsStart = findViewById<EditText>(R.id.editTextDropsStart)
            editTextDropsStart.isEnabled = false
            textViewDate!!.isEnabled = false
            textViewDate!!.setTextColor(Color.GRAY)
            title = getString(R.string.edit_sheduler)
            // Columns are read by index, and column 2 is skipped; if several rows match, the last
            // one wins, and if none match, sh keeps its default values.
            val cursor = myDB!!.getShedulerDetails(ID)
            val sh = Sheduler()
            while (cursor!!.moveToNext()) {
                sh.ID = cursor.getLong(0)
                sh.name = cursor.getString(1)
                sh.start_date = cursor.getLong(3)
                sh.period_days = cursor.getInt(4)
                sh.drop_start = cursor.getInt(5)
                sh.drop_day = cursor.getInt(6)
                sh.repeat_period = cursor.getInt(7)
                sh.today_status = cursor.getInt(8)
                sh.last_day = cursor.getString(9)
                sh.item_info = cursor.getString(10)
                sh.start = Date(sh.start_date)

            }
            cursor.close()

            if (sh.item_info != null) {
                val s = sh.item_info
                if (s.isNotEmpty()) {
                    information!!.text = Editable.Factory.getInstance().newEditable(s)
                }
            }

            // The spinner then offers only the stored name, so the selection at position 0 writes
            // that same name back into sheduler.name.
            itemsList!!.clear()
            itemsList!!.add(sh.name)


            val textPeriod = findViewById<EditText>(R.id.editTextPeriodDays)
            textPeriod.setText(sh.period_days.toString())

            val textDropStart = findViewById<EditText>(R.id.editTextDropsStart)
            textDropStart.setText(sh.drop_start.toString())

            val textDropDays = findViewById<EditText>(R.id.editTextDopsByDay)
            textDropDays.setText(sh.drop_day.toString())

            if (sh.item_info == null) sh.item_info = ""
            information!!.setText(sh.item_info)


            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val startDate = Date(sh.start_date)
            textViewDate!!.text = sdf.format(startDate)

            if (sh.repeat_period != 0) {
                val switch1 = findViewById<Switch>(R.id.switch1)
                switch1.isChecked = true
                switchInterval!!.setBackgroundResource(R.drawable.bordered_btn_green_small)
                val textViewEvery = findViewById<TextView>(R.id.textView8)
                textViewEvery.isEnabled = true
                spinnerInterval!!.isEnabled = true
                // Inverse of onItemSelected's position + 1: a stored repeat_period of 3 selects
                // position 2.
                spinnerInterval!!.setSelection(sh.repeat_period - 1)
            }

        }

        // The listener is attached before the adapter, so the first selection (position 0) that
        // the spinner reports sets sheduler.name to the first item without any user action.
        spinerName!!.setOnItemSelectedListener(this)
        val adapternew = ArrayAdapter(this,
                android.R.layout.simple_spinner_item, itemsList!!.toList())
        adapternew.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinerName!!.adapter = adapternew

        actionBarConfig(title)
    }

    private fun getItemsFromDB() {

        if (myDB == null) myDB = DbHelperNew(this)
        val cursor = myDB!!.allItems
        itemsList = ArrayList()
        while (cursor!!.moveToNext()) {
            val item = Item()
            item.id = cursor.getLong(0)
            item.name = cursor.getString(1)
            item.type = cursor.getInt(2)
            itemsList!!.add(item.name)
        }
        cursor.close()

        if (itemsList!!.isEmpty()) {
            itemsList!!.add(getString(R.string.list_is_empty))
            spinerName!!.isEnabled = false
        }

    }

    /**
     * Both spinners share this listener and are told apart by view id; any other spinner is the
     * interval one, where position 0 gives repeat_period 1.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        when (parent.id) {
            R.id.spinner -> sheduler.name = itemsList!!.get(position)
            else -> sheduler.repeat_period = position + 1
        }


    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("not implemented")
    }

    /**
     * Shows the chosen date as dd-MM-yyyy and copies it into the sheduler. Because myCalendar
     * keeps the time of day from when it was created, picking today gives a moment already past
     * (created at 10:00:00, checked at 10:00:05), so status becomes 1; any later day gives 0.
     */
    private fun updateLabel() {

        val myFormat = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.getDefault())
        textViewDate!!.text = sdf.format(myCalendar.getTime())

        sheduler.start_date = myCalendar.timeInMillis
        if (myCalendar.time.before(Date())) sheduler.status = 1
        else sheduler.status = 0
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> onBackPressed()

            R.id.save -> {
                // The spinner is disabled both when the list is empty and in edit mode; comparing
                // the first entry with the empty-list text tells the two apart, so only the empty
                // case stops the save.
                if (!spinerName!!.isEnabled) {
                    if (itemsList!![0] == getString(R.string.list_is_empty)) {
                        GM!!.makeToast(getString(R.string.need_to_check_item))
                        return super.onOptionsItemSelected(item)
                    }
                }
                // With the switch off, any interval chosen earlier is discarded.
                if (!switchInterval!!.isChecked) sheduler.repeat_period = 0
                // A number field left empty is refused, and the screen stays open.
                val numbers = listOf(R.id.editTextPeriodDays, R.id.editTextDropsStart, R.id.editTextDopsByDay)
                // toIntOrNull also rejects text that isn't a number or is outside the Int range,
                // so the Integer.valueOf calls below get only valid numbers.
                if (numbers.any { findViewById<EditText>(it).text.toString().toIntOrNull() == null }) {
                    GM!!.makeToast(getString(R.string.add_error))
                    return super.onOptionsItemSelected(item)
                }
                var text: EditText = findViewById(R.id.editTextPeriodDays)
                sheduler.period_days = Integer.valueOf(text.text.toString())

                text = findViewById(R.id.editTextDropsStart)
                sheduler.drop_start = Integer.valueOf(text.text.toString())

                text = findViewById(R.id.editTextDopsByDay)
                sheduler.drop_day = Integer.valueOf(text.text.toString())

                text = findViewById(R.id.editTextInformation)
                sheduler.item_info = text.text.toString()
                // In new mode this is 0 from the missing extra; in edit mode editSheduler gets the
                // id of the row that was loaded.
                sheduler.ID = ID

                if (PARAM == 0) {
                    // Only new records get today_status reset; edits keep whatever the object
                    // holds.
                    sheduler.today_status = 0

                    if (myDB == null) myDB = DbHelperNew(this)

                    if (myDB!!.addSheduler(sheduler)) GM!!.makeToast(getString(R.string.add_complete))
                    else GM!!.makeToast(getString(R.string.add_error))
                } else {

                    if (myDB == null) myDB = DbHelperNew(this)
                    if (myDB!!.editSheduler(sheduler)) GM!!.makeToast(getString(R.string.edit_success))
                    else GM!!.makeToast(getString(R.string.add_error))
                }
                // Runs whether the database call succeeded or failed; the toast is the only report
                // of the result.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)

    }

    /**
     * Called at the end of init, after setSupportActionBar in onCreate, so supportActionBar is
     * already set.
     */
    private fun actionBarConfig(title: String) {
        actionBar = supportActionBar
        actionBar!!.title = title
        actionBar!!.elevation = 4f
    }

    /**
     * Used by both the Up button and the end of a save, so every exit plays the same slide
     * animation before the activity finishes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_fadein_left, R.anim.slide_fadeout_left)
        finish()
    }
}
