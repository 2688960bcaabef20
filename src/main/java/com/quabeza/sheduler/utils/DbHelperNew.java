/*
 * Stores scheduler records and items in a local SQLite database with two tables, SHEDULERS and
 * ITEMS, which SQLiteOpenHelper's onCreate builds and onUpgrade rebuilds. Each method lazily opens
 * a writable database into one of four handle fields (addData, sheduler, delete, item) and reuses
 * it on later calls. editSheduler closes that database and clears all four fields, so the next
 * call reopens it. Writes return a boolean and queries return a Cursor. Any exception is caught
 * and logged, and the method then returns false or null. Start dates are stored as epoch
 * milliseconds truncated to local midnight.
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

public class DbHelperNew extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "gs_sheduler_info.db";
	public Context context;

	//Constructor
	public DbHelperNew(Context context) {
		// Schema version 1. Raising it makes onUpgrade run on an existing database, which drops
		// both tables and every row in them.
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
	}
	
	// Table DATA
	private static final String TABLE_SHEDULER = "SHEDULERS";
	/**
	 * Primary key name shared by both tables. It autoincrements, so callers pass these ids back to
	 * the delete, update and detail methods.
	 */
	private static final String ID = "ID";
	private static final String SHEDULER_NAME = "SHEDULER_NAME";
	private static final String SHEDULER_STATUS = "SHEDULER_STATUS";
	/**
	 * Declared REAL but written with long millisecond values.
	 */
	private static final String SHEDULER_DATE_START = "SHEDULER_DATE_START";
	private static final String SHEDULER_PERIOD_DAYS = "SHEDULER_PERIOD_DAYS";
	private static final String SHEDULER_DROP_START = "SHEDULER_DROP_START";
	private static final String SHEDULER_DROP_DAY = "SHEDULER_DROP_DAY";
	private static final String SHEDULER_REPEAT_PERIOD = "SHEDULER_REPEAT_PERIOD";
	private static final String SHEDULER_STATUS_TODAY = "SHEDULER_STATUS_TODAY";
	/**
	 * Declared TEXT, so SQLite's TEXT affinity stores the millisecond numbers written here in
	 * their text form.
	 */
	private static final String SHEDULER_LAST_DAY = "SHEDULER_LAST_DAY";
	private static final String SHEDULER_INFO = "SHEDULER_INFO";

	private static final String TABLE_ITEMS = "ITEMS";
	private static final String ITEM_NAME = "ITEM_NAME";
	private static final String ITEM_TYPE = "ITEM_TYPE";

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Failures are only logged, so the helper still opens. Later queries and writes against a
		// missing table then return null or false.
		try {
			// IF NOT EXISTS matters because onUpgrade calls onCreate twice while one of the two
			// tables still exists.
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
					SHEDULER_LAST_DAY + " TEXT,  " +
					SHEDULER_INFO + " TEXT" +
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
			// Dropping SHEDULERS and calling onCreate recreates only SHEDULERS, because ITEMS
			// still exists at that point. The second drop and call then recreate ITEMS.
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
		// Checks a fixed absolute path rather than one derived from context. It returns true only
		// if the file is there, and never opens or creates it.
		File dbFile = new File("/data/data/com.quabeza/databases/" + DATABASE_NAME);
		return dbFile.exists();
	}

	//----------------------------------------------------------------------------------------------- >SHEDULER
	private SQLiteDatabase addData;
	/**
	 * Row id from the latest addSheduler or addItem call, or -1 on failure. Both methods overwrite
	 * it, so it reflects whichever ran last.
	 */
	public long result;
	public boolean addSheduler(Sheduler sh) {
		try {
			if (addData == null)
				addData = this.getWritableDatabase();

			// Truncates the start to midnight of the same local day. For example, 14:30:15.250
			// becomes 00:00:00.000, so day comparisons ignore the time of day.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(sh.getStart_date());
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);

			ContentValues cv = new ContentValues();
			cv.put(SHEDULER_NAME, sh.getName());
			cv.put(SHEDULER_STATUS, sh.getStatus());
			cv.put(SHEDULER_DATE_START, cal.getTimeInMillis());
			cv.put(SHEDULER_PERIOD_DAYS, sh.getPeriod_days());
			cv.put(SHEDULER_DROP_START, sh.getDrop_start());
			cv.put(SHEDULER_DROP_DAY, sh.getDrop_day());
			cv.put(SHEDULER_REPEAT_PERIOD, sh.getRepeat_period());
			cv.put(SHEDULER_STATUS_TODAY, sh.getToday_status());
			// LAST_DAY gets the raw start value, not the midnight-truncated one.
			cv.put(SHEDULER_LAST_DAY, sh.getStart_date());
			cv.put(SHEDULER_INFO, sh.getItem_info());

			// insert returns the new row id, or -1 when SQLite rejects the row. That -1 is the
			// only value mapped to false below.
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
	 * Shared by every scheduler query and overwritten on each call. This class never closes these
	 * cursors, so the caller must.
	 */
	private Cursor shedulerCursor;
	public SQLiteDatabase sheduler;
	public Cursor getAllShedulers() {
		try {
			if (sheduler == null)
				sheduler = this.getWritableDatabase();

			// There is no ORDER BY, so the row order is whatever SQLite returns.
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

			// Excludes status 2. Rows whose status is NULL are also excluded, because NULL != 2 is
			// not true in SQL.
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

			// In SQLite, == is the same as =, so this returns exactly the rows with status 2.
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

			// The name is bound as an argument. A null name becomes the text "null" through
			// String.valueOf. The caller checks the cursor's count to learn whether a match
			// exists.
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

			// The id is quoted, but the column's INTEGER affinity converts '5' to 5 before
			// comparing, so the match still works.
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

			// The affected-row count is ignored, so this returns true even when no row had that
			// id.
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
			// Only these four columns change. Name, status, dates and today status keep their
			// stored values.
			cv.put(SHEDULER_PERIOD_DAYS, sh.getPeriod_days());
			cv.put(SHEDULER_DROP_DAY, sh.getDrop_day());
			cv.put(SHEDULER_REPEAT_PERIOD, sh.getRepeat_period());
			cv.put(SHEDULER_INFO, sh.getItem_info());

			// If sh.getID() matches no row, nothing is updated and the method still returns true.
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
			// A new overall status also resets today's status to 0.
			cv.put(SHEDULER_STATUS_TODAY, 0);
			cv.put(SHEDULER_STATUS, status);

			this.sheduler.update(TABLE_SHEDULER, cv, ID + " = " + id, null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_9", ex.toString());
		}
		return false;
	}

	public boolean changeTodayShedulerStatus (Long id, Integer status) {
		// Midnight of the current local day, stored in LAST_DAY as milliseconds.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		try {
			if (sheduler == null)
				this.sheduler = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put(SHEDULER_STATUS_TODAY, status);
			cv.put(SHEDULER_LAST_DAY, c.getTimeInMillis());

			this.sheduler.update(TABLE_SHEDULER, cv, ID + " = " + id, null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_18", ex.toString());
		}
		return false;
	}

	public boolean resetTodayShedulerStatus (Long id, Integer status) {
		try {
			if (sheduler == null)
				this.sheduler = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			// Writes only today's status and leaves LAST_DAY untouched.
			cv.put(SHEDULER_STATUS_TODAY, status);

			this.sheduler.update(TABLE_SHEDULER, cv, ID + " = " + id, null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_55", ex.toString());
		}
		return false;
	}

	public boolean setNewDate(Long id, Long date) {
		// The date is truncated to local midnight, like the start date in addSheduler. A null date
		// throws here, outside the try, so the exception reaches the caller.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		try {
			if(sheduler == null)
				this.sheduler = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put(SHEDULER_DATE_START, c.getTimeInMillis());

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

			// On failure, result is set to -1, so this returns false like addSheduler does.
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
	 * Shared by both item queries and replaced on each call. The caller closes the returned
	 * cursor.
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

			// Uses the same delete handle as deleteSheduler and ignores the affected-row count.
			delete.delete(TABLE_ITEMS, ID + " = " + "'" + id + "'", null);
			return true;
		} catch (Exception ex) {
			Log.e("DB_Exeption_12", ex.toString());
		}
		return false;
	}

	public Cursor isItemExist(Item item) {
		try {
			if (this.item == null)
				this.item = this.getWritableDatabase();

			// this.item is the database handle, because the parameter named item shadows the
			// field.
			itemCursor = this.item.rawQuery("SELECT * FROM " + TABLE_ITEMS + " WHERE " + ITEM_NAME + " = ?", new String[]{String.valueOf(item.getName())});
		}  catch (Exception ex) {
			Log.e("DB_Exeption_13", ex.toString());
			itemCursor = null;
		}
		return itemCursor;
	}

	//----------------------------------------------------------------------------------------------
}
