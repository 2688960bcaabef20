/*
 * Stores scheduler records and items in a local SQLite database file named 12.db, with a SHEDULERS
 * table and an ITEMS table. onCreate builds both tables and onUpgrade drops and rebuilds them.
 * Each method lazily opens a writable database into one of four handle fields (addData, sheduler,
 * delete, item) and reuses it. editSheduler closes that database and clears all four fields, so
 * the next call reopens it. Exceptions are logged and turned into a false or null result. Start
 * dates are stored exactly as the caller gives them, and changeTodayShedulerStatus writes LAST_DAY
 * as a formatted date string.
 */
package com.quabeza.sheduler.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quabeza.sheduler.Item;
import com.quabeza.sheduler.Sheduler;

import java.io.File;
import java.util.Calendar;

public class DbHelperOLD extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "12.db";
	public Context context;
	public DbHelperOLD(Context context) {
		// Version 1. A higher value makes onUpgrade run, which discards all stored rows.
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
	}
	
	// Table DATA
	private static final String TABLE_SHEDULER = "SHEDULERS";
	/**
	 * Autoincrement primary key used by both tables and by every id-based update and delete below.
	 */
	private static final String ID = "ID";
	private static final String SHEDULER_NAME = "SHEDULER_NAME";
	private static final String SHEDULER_STATUS = "SHEDULER_STATUS";
	private static final String SHEDULER_DATE_START = "SHEDULER_DATE_START";
	private static final String SHEDULER_PERIOD_DAYS = "SHEDULER_PERIOD_DAYS";
	private static final String SHEDULER_DROP_START = "SHEDULER_DROP_START";
	private static final String SHEDULER_DROP_DAY = "SHEDULER_DROP_DAY";
	private static final String SHEDULER_REPEAT_PERIOD = "SHEDULER_REPEAT_PERIOD";
	private static final String SHEDULER_STATUS_TODAY = "SHEDULER_STATUS_TODAY";
	/**
	 * TEXT column. changeTodayShedulerStatus stores a Date.toString string here, while addSheduler
	 * stores the start value.
	 */
	private static final String SHEDULER_LAST_DAY = "SHEDULER_LAST_DAY";

	private static final String TABLE_ITEMS = "ITEMS";
	private static final String ITEM_NAME = "ITEM_NAME";
	private static final String ITEM_TYPE = "ITEM_TYPE";

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Errors are logged only. If a table is missing, later calls return false or null instead
		// of throwing.
		try {
			// IF NOT EXISTS lets onUpgrade call onCreate twice without failing on the table that
			// still exists.
			String DB_SHEDULERS = "CREATE TABLE IF NOT EXISTS " + TABLE_SHEDULER + " (" +
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT,  " +
					SHEDULER_NAME + " TEXT, " +
					SHEDULER_STATUS + " INTEGER, " +
					SHEDULER_DATE_START + " REAL, " +
					SHEDULER_PERIOD_DAYS + " INTEGER, " +
					SHEDULER_DROP_START + " INTEGER, " +
					SHEDULER_DROP_DAY + " INTEGER, " +
					SHEDULER_REPEAT_PERIOD + " INTEGER,  " +
					SHEDULER_STATUS_TODAY + " INTEGER,  " +
					SHEDULER_LAST_DAY + " TEXT" +
					")";
			db.execSQL(DB_SHEDULERS);

			String DB_SHEDULERS_ITEMS = "CREATE TABLE IF NOT EXISTS " + TABLE_ITEMS + " (" +
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT,  " +
					ITEM_NAME + " TEXT, " +
					ITEM_TYPE + " INTEGER" +
					")";
			db.execSQL(DB_SHEDULERS_ITEMS);

		} catch (Exception ex) {
			Log.e("DB_Exeption_19", ex.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		try {
			// Each onCreate call recreates only the table that was just dropped, since the other
			// one still exists.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHEDULER);
			onCreate(db);

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
			onCreate(db);

		} catch (Exception ex) {
			Log.e("DB_Exeption_18", ex.toString());
		}
	}

	//----------------------------------------------------------------------------------------------
	public boolean dbCheck() {
		// Checks a fixed absolute path without opening or creating the database, and returns
		// whether that file exists.
		File dbFile = new File("/data/data/com.quabeza/databases/" + DATABASE_NAME);
		return dbFile.exists();
	}

	//----------------------------------------------------------------------------------------------- >SHEDULER
	private SQLiteDatabase addData;
	/**
	 * Holds the latest insert's row id from addSheduler or addItem, or -1 after a failure.
	 */
	public long result;
	public boolean addSheduler(Sheduler sh) {
		try {
			if (addData == null)
				addData = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put(SHEDULER_NAME, sh.getName());
			cv.put(SHEDULER_STATUS, sh.getStatus());
			// The start date is stored unchanged, including the time of day.
			cv.put(SHEDULER_DATE_START, sh.getStart_date());
			cv.put(SHEDULER_PERIOD_DAYS, sh.getPeriod_days());
			cv.put(SHEDULER_DROP_START, sh.getDrop_start());
			cv.put(SHEDULER_DROP_DAY, sh.getDrop_day());
			cv.put(SHEDULER_REPEAT_PERIOD, sh.getRepeat_period());
			cv.put(SHEDULER_STATUS_TODAY, sh.getToday_status());
			// LAST_DAY starts out equal to the start date.
			cv.put(SHEDULER_LAST_DAY, sh.getStart_date());

			// -1 from insert, or from the catch block, is the only value reported as false.
			result = addData.insert(TABLE_SHEDULER, null, cv);
		} catch (Exception ex) {
			Log.e("DB_Exeption_17", ex.toString());
			result = -1;
		}

		if(result == -1)
			return false;
		else
			return true;
	}

	/**
	 * Every scheduler query overwrites this field. The class never closes the returned cursors, so
	 * the caller must.
	 */
	private Cursor shedulerCursor;
	public SQLiteDatabase sheduler;

	public Cursor getAllShedulers() {
		try {
			if (sheduler == null)
				sheduler = this.getWritableDatabase();

			shedulerCursor = sheduler.rawQuery("SELECT * FROM " + TABLE_SHEDULER, null);
		}  catch (Exception ex) {
			Log.e("DB_Exeption_16", ex.toString());
			shedulerCursor = null;
		}
		return shedulerCursor;
	}

	public Cursor getAllActiveShedulers() {
		try {
			if (sheduler == null)
				sheduler = this.getWritableDatabase();

			// NULL statuses are excluded too, because NULL != 2 is not true in SQL.
			shedulerCursor = sheduler.rawQuery("SELECT * FROM " + TABLE_SHEDULER + " WHERE " + SHEDULER_STATUS + " != 2", null);
		}  catch (Exception ex) {
			Log.e("DB_Exeption_15", ex.toString());
			shedulerCursor = null;
		}
		return shedulerCursor;
	}

	public Cursor getArchivesShedulers() {
		try {
			if (sheduler == null)
				sheduler = this.getWritableDatabase();

			// SQLite treats == as =, so this selects only rows with status 2.
			shedulerCursor = sheduler.rawQuery("SELECT * FROM " + TABLE_SHEDULER + " WHERE " + SHEDULER_STATUS + " == 2", null);
		}  catch (Exception ex) {
			Log.e("DB_Exeption_14", ex.toString());
			shedulerCursor = null;
		}
		return shedulerCursor;
	}

	public Cursor isShedulerExist(String nameShedule) {
		try {
			if (sheduler == null)
				sheduler = this.getWritableDatabase();

			// A bound argument. A null name is searched as the text "null" because of
			// String.valueOf.
			shedulerCursor = sheduler.rawQuery("SELECT * FROM " + TABLE_SHEDULER + " WHERE " + SHEDULER_NAME + " = ?", new String[]{String.valueOf(nameShedule)});
		}  catch (Exception ex) {
			Log.e("DB_Exeption_13", ex.toString());
			shedulerCursor = null;
		}
		return shedulerCursor;
	}

	public Cursor getShedulerDetails(long id) {
		try {
			if (sheduler == null)
				sheduler = this.getWritableDatabase();

			// The quoted id still matches the integer column, because its INTEGER affinity
			// converts the text before comparing.
			shedulerCursor = sheduler.rawQuery("SELECT * FROM " + TABLE_SHEDULER + " WHERE " + ID + " = '" + id + "'", null);
		}  catch (Exception ex) {
			Log.e("DB_Exeption_19", ex.toString());
			shedulerCursor = null;
		}
		return shedulerCursor;
	}

	public SQLiteDatabase delete;
	public boolean deleteSheduler(long id) {
		try {
			if (delete == null)
				delete = this.getWritableDatabase();

			// Returns true whether or not a row was actually deleted.
			delete.delete(TABLE_SHEDULER, ID + " = " + "'" + id + "'", null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_12", ex.toString());
		}
		return false;
	}

	public boolean editSheduler(Sheduler sh) {
		try {
			if (sheduler == null)
				this.sheduler = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			// Only these three columns change. Every other column keeps its value.
			cv.put(SHEDULER_PERIOD_DAYS, sh.getPeriod_days());
			cv.put(SHEDULER_DROP_DAY, sh.getDrop_day());
			cv.put(SHEDULER_REPEAT_PERIOD, sh.getRepeat_period());

			// An id that matches no row updates nothing, yet the method still returns true.
			this.sheduler.update(TABLE_SHEDULER, cv, ID + " = " + sh.getID(), null);
			this.sheduler.close();
			// Every handle field held that same database, so all are dropped and the next call
			// opens it again.
			addData = sheduler = delete = item = null;
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_10", ex.toString());
		}
		return false;
	}

	public boolean changeShedulerStatus(Long id, Integer status) {
		try {
			if (sheduler == null)
				this.sheduler = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			// Only the overall status changes. Today's status and LAST_DAY stay as they were.
			cv.put(SHEDULER_STATUS, status);

			this.sheduler.update(TABLE_SHEDULER, cv, ID + " = " + id, null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_9", ex.toString());
		}
		return false;
	}

	public boolean changeTodayShedulerStatus (Long id, Integer status) {
		try {
			if (sheduler == null)
				this.sheduler = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put(SHEDULER_STATUS_TODAY, status);
			// Stores the current local time as Date.toString text, in the form day-of-week, month,
			// day, time, zone and year, rather than as milliseconds.
			cv.put(SHEDULER_LAST_DAY, Calendar.getInstance().getTime().toString());

			this.sheduler.update(TABLE_SHEDULER, cv, ID + " = " + id, null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_18", ex.toString());
		}
		return false;
	}

	public boolean setNewDate(Long id, Long date) {
		try {
			if(sheduler == null)
				this.sheduler = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			// The new start date is written exactly as passed in, without truncation to midnight.
			cv.put(SHEDULER_DATE_START, date);

			this.sheduler.update(TABLE_SHEDULER, cv, ID + " = " + id, null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_8", ex.toString());
		}
		return false;
	}

	//----------------------------------------------------------------------------------------------- >ITEMS
	public boolean addItem(Item item) {
		try {
			if (addData == null)
				addData = this.getWritableDatabase();

			// Same insert path as addSheduler, so a failure leaves result at -1 and returns false.
			ContentValues cv = new ContentValues();
			cv.put(ITEM_NAME, item.getName());
			cv.put(ITEM_TYPE, item.getType());

			result = addData.insert(TABLE_ITEMS, null, cv);
		} catch (Exception ex) {
			Log.e("DB_Exeption_27", ex.toString());
			result = -1;
		}

		if(result == -1)
			return false;
		else
			return true;
	}

	/**
	 * Replaced on each item query. The caller is responsible for closing the returned cursor.
	 */
	private Cursor itemCursor;
	public SQLiteDatabase item;
	public Cursor getAllItems() {
		try {
			if (item == null)
				item = this.getWritableDatabase();

			itemCursor = item.rawQuery("SELECT * FROM " + TABLE_ITEMS, null);
		}  catch (Exception ex) {
			Log.e("DB_Exeption_16", ex.toString());
			itemCursor = null;
		}
		return itemCursor;
	}

	public boolean deleteItem(long id) {
		try {
			if (delete == null)
				delete = this.getWritableDatabase();

			// Shares the delete handle with deleteSheduler and ignores how many rows were removed.
			delete.delete(TABLE_ITEMS, ID + " = " + "'" + id + "'", null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_12", ex.toString());
		}
		return false;
	}

	/**
	 * The parameter is named it, so item here still refers to the database field.
	 */
	public Cursor isItemExist(Item it) {
		try {
			if (item == null)
				item = this.getWritableDatabase();

			// Matches by exact name. An empty cursor means no item has that name.
			itemCursor = item.rawQuery("SELECT * FROM " + TABLE_ITEMS + " WHERE " + ITEM_NAME + " = ?", new String[]{String.valueOf(it.getName())});
		}  catch (Exception ex) {
			Log.e("DB_Exeption_13", ex.toString());
			itemCursor = null;
		}
		return itemCursor;
	}

	//----------------------------------------------------------------------------------------------
}
