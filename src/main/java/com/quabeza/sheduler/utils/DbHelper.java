/*
 * Stores schedulers and simple items in two SQLite tables of gs_sheduler.db, SHEDULERS and ITEMS,
 * through SQLiteOpenHelper. Methods fill several handle fields on demand with getWritableDatabase,
 * which returns the helper's single open database, so these fields alias one connection. Query
 * methods return a Cursor for the caller to close, or null when the query throws; each query
 * overwrites the shared cursor field. Write methods log exceptions raised inside their try blocks
 * and report success as a boolean. Status 2 marks a scheduler as archived, and start dates, as
 * well as the last-day value set by changeTodayShedulerStatus, are truncated to local midnight in
 * milliseconds.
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

/**
 * Class |helper for the sheduler database
 */

public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "gs_sheduler.db";
    private static final String TABLE_SHEDULER = "SHEDULERS";
    private static final String TABLE_ITEMS = "ITEMS";
    private static final String ID = "ID";
    private static final String SHEDULER_NAME = "SHEDULER_NAME";
    private static final String SHEDULER_STATUS = "SHEDULER_STATUS";
    private static final String SHEDULER_DATE_START = "SHEDULER_DATE_START";
    private static final String SHEDULER_PERIOD_DAYS = "SHEDULER_PERIOD_DAYS";
    private static final String SHEDULER_DROP_START = "SHEDULER_DROP_START";
    private static final String SHEDULER_DROP_DAY = "SHEDULER_DROP_DAY";
    private static final String SHEDULER_REPEAT_PERIOD = "SHEDULER_REPEAT_PERIOD";
    private static final String SHEDULER_STATUS_TODAY = "SHEDULER_STATUS_TODAY";
    private static final String SHEDULER_LAST_DAY = "SHEDULER_LAST_DAY";
    private static final String ITEM_NAME = "ITEM_NAME";
    private static final String ITEM_TYPE = "ITEM_TYPE";
    /**
     * Handle used by the insert methods, addSheduler and addItem.
     */
    private SQLiteDatabase addData;
    /**
     * delete serves both delete methods, sheduler the scheduler queries and updates, and item the
     * item queries. All point to the same database once opened.
     */
    public SQLiteDatabase delete, sheduler, item;
    /**
     * Each holds only the most recent cursor its query methods returned, and the next query
     * replaces it.
     */
    private Cursor shedulerCursor, itemCursor;
    /**
     * Row ID from the most recent insert, or -1 when that insert failed or threw.
     */
    public long result;
    public Context context;
    /**
     * When this value is raised, SQLiteOpenHelper calls onUpgrade on existing databases, and
     * onUpgrade drops both tables with their data.
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Method |Creates DB with 2 tables
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS makes the second call from onUpgrade skip a table that is still
            // present. SHEDULER_DATE_START holds midnight epoch milliseconds.
            db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_SHEDULER+" (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " "+SHEDULER_NAME+" TEXT, "+SHEDULER_STATUS+" INTEGER, "+SHEDULER_DATE_START+" REAL, "+SHEDULER_PERIOD_DAYS+" INTEGER, "+SHEDULER_DROP_START+" INTEGER, "+SHEDULER_DROP_DAY+" INTEGER, "+SHEDULER_REPEAT_PERIOD+" INTEGER, " +
                        " "+SHEDULER_STATUS_TODAY+" INTEGER, " +
                        " "+SHEDULER_LAST_DAY+" TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_ITEMS+" (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " "+ITEM_NAME+" TEXT, "+ITEM_TYPE+" INTEGER)");
        } catch (Exception e) {
            // The exception is only logged, so the tables may be missing after a failure here.
            Log.e("DB_Exeption_19" , e.toString());
        }
    }

    /**
     * Method |drop and creata DB tables
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Trace: SHEDULERS is dropped, and the first onCreate rebuilds it while skipping
            // ITEMS, which still exists. ITEMS is then dropped, and the second onCreate rebuilds
            // it while skipping SHEDULERS.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHEDULER);
            // Create tables again
            onCreate(db);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
            // Create tables again
            onCreate(db);
        } catch (Exception e) {
            Log.e("DB_Exeption_18" , e.toString());
        }
    }
    /* the listed below calls operates with sqlite directly */
    /**
     * Method |Checks if db exist
     */
    public boolean dbCheck(){
        // Checks only whether a file exists at this fixed path. It neither opens nor creates the
        // database.
        String dbPath = "/data/data/com.quabeza/databases/gs_sheduler.db";
        File f = new File(dbPath);
        return f.exists();
    }

    /**
     * Method |Add sheduler to db
     * @param - sheduler class
     *
     */
    public boolean addSheduler(Sheduler sheduler){
        boolean status = false;
        try {
            if(addData==null) addData = this.getWritableDatabase();

            // Truncates the start date to 00:00:00.000 in the default time zone. For example,
            // 14:30 on a given day is stored as midnight of that same day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(sheduler.getStart_date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            ContentValues values = new ContentValues();
            values.put(SHEDULER_NAME, sheduler.getName());
            values.put(SHEDULER_STATUS, sheduler.getStatus());
            values.put(SHEDULER_DATE_START, calendar.getTimeInMillis());
            values.put(SHEDULER_PERIOD_DAYS, sheduler.getPeriod_days());
            values.put(SHEDULER_DROP_START, sheduler.getDrop_start());
            values.put(SHEDULER_DROP_DAY, sheduler.getDrop_day());
            values.put(SHEDULER_REPEAT_PERIOD, sheduler.getRepeat_period());
            values.put(SHEDULER_STATUS_TODAY, sheduler.getToday_status());
            values.put(SHEDULER_LAST_DAY, sheduler.getStart_date());

            // insert returns the new row ID, or -1 on failure; the catch also sets -1, so both
            // paths reach the same check below.
            result = addData.insert(TABLE_SHEDULER, null, values);
        } catch (Exception e) {
            Log.e("DB_Exeption_17" , e.toString());
            result = -1;
        }
        // Any value other than -1 is a real row ID, so the result counts as success.
        if(result==-1){
            status = false;
        } else{
            status = true;
        }
        return status;
    }

    /**
     * Method |Get all shedulers
     */
    public Cursor getAllShedulers(){
        // Returns every scheduler row, archived ones included, or null if the query throws.
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            shedulerCursor = sheduler.rawQuery("SELECT * FROM "+ TABLE_SHEDULER, null);
        } catch (Exception e) {
            Log.e("DB_Exeption_16" , e.toString());
            shedulerCursor = null;
        }
        return shedulerCursor;
    }
    // get all active shedulers
    public Cursor getAllActiveShedulers(){
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            // Every status value except 2 counts as active.
            shedulerCursor = sheduler.rawQuery("SELECT * FROM "+ TABLE_SHEDULER+" WHERE SHEDULER_STATUS != 2", null);
        } catch (Exception e) {
            Log.e("DB_Exeption_15" , e.toString());
            shedulerCursor = null;
        }
        return shedulerCursor;
    }
    // get archived shedulers
    public Cursor getArchivesShedulers(){
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            shedulerCursor = sheduler.rawQuery("SELECT * FROM "+ TABLE_SHEDULER+" WHERE SHEDULER_STATUS == 2", null);
        } catch (Exception e) {
            Log.e("DB_Exeption_14" , e.toString());
            shedulerCursor = null;
        }
        return shedulerCursor;
    }
    // checks the sheduler if exist
    public Cursor isShedulerExist(String name){
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            // Matches the exact stored name, giving one row per scheduler with that name, or an
            // empty cursor if none matches. String.valueOf turns a null name into the text "null".
            shedulerCursor = sheduler.rawQuery("SELECT * FROM "+ TABLE_SHEDULER+" WHERE "+SHEDULER_NAME+" = ?", new String[]{String.valueOf(name)});
        } catch (Exception e) {
            Log.e("DB_Exeption_13" , e.toString());
            shedulerCursor = null;
        }
        return shedulerCursor;
    }
    // get sheduler details by id
    public Cursor getShedulerDetails(long id){
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            // The ID is quoted as text, but the INTEGER column's affinity converts '5' to 5 for
            // the comparison, so the row still matches.
            shedulerCursor = sheduler.rawQuery("SELECT * FROM "+TABLE_SHEDULER+" WHERE ID = '"+id+"'", null);
        } catch (Exception e) {
            Log.e("DB_Exeption_19" , e.toString());
            shedulerCursor = null;
        }
        return shedulerCursor;
    }
    // delete selected sheduler by id
    public boolean deleteSheduler(long id){
        try {
            if(delete==null) delete = this.getWritableDatabase();
            // The count of deleted rows is ignored, so the method returns true even when no row
            // has this ID.
            delete.delete(TABLE_SHEDULER, "ID = '"+id+"'", null);
            return true;
        } catch (Exception e) {
            Log.e("DB_Exeption_12" , e.toString());
        }
        return false;
    }
    // edit selected sheduler
    public boolean editSheduler(Sheduler sheduler1){
        boolean status = false;
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(SHEDULER_PERIOD_DAYS, sheduler1.getPeriod_days());
            values.put(SHEDULER_DROP_DAY, sheduler1.getDrop_day());
            values.put(SHEDULER_REPEAT_PERIOD, sheduler1.getRepeat_period());
            sheduler.update(TABLE_SHEDULER, values, "ID"+" = " + sheduler1.getID(), null);
            sheduler.close();
            // Every handle field held that same database, so all are dropped and the next call
            // opens it again.
            addData = sheduler = delete = item = null;
            status = true;
        } catch (Exception e) {
            Log.e("DB_Exeption_10" , e.toString());
        }
        return status;
    }
    // change sheduler status (2 - archived) and reset today's status
    public boolean changeShedulerStatus(Long id, Integer new_status){
        boolean status = false;
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(SHEDULER_STATUS_TODAY, 0);
            values.put(SHEDULER_STATUS, new_status);
            sheduler.update(TABLE_SHEDULER, values, "ID"+" = " + id, null);
            status = true;
        } catch (Exception e) {
            Log.e("DB_Exeption_9" , e.toString());
        }

        return status;
    }
    // change last sheduler run date and it status
    public boolean changeTodayShedulerStatus(Long id, Integer new_status){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        boolean status = false;
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(SHEDULER_STATUS_TODAY, new_status);
            values.put(SHEDULER_LAST_DAY, cal.getTimeInMillis());
            sheduler.update(TABLE_SHEDULER, values, "ID"+" = " + id, null);
            status = true;
        } catch (Exception e) {
            Log.e("DB_Exeption_18" , e.toString());
        }

        return status;
    }
    // reset today's sheduler status
    public boolean resetTodayShedulerStatus(Long id, Integer status){
        boolean work = false;
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(SHEDULER_STATUS_TODAY, status);
            sheduler.update(TABLE_SHEDULER, values, "ID"+" = " + id, null);
            work = true;
        } catch (Exception e) {
            Log.e("DB_Exeption_55" , e.toString());
        }

        return work;
    }
    // set new sheduler start date
    public boolean setNewDate(Long id, Long new_date){
        // Truncates the new date to local midnight, as addSheduler does, so SHEDULER_DATE_START
        // stays at day granularity.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(new_date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        boolean status = false;
        try {
            if(sheduler==null) sheduler = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(SHEDULER_DATE_START, cal.getTimeInMillis());
            sheduler.update(TABLE_SHEDULER, values, "ID"+" = " + id, null);
            status = true;
        } catch (Exception e) {
            Log.e("DB_Exeption_8" , e.toString());
        }

        return status;
    }
    /* Simple items manipulation methods */
    public boolean addItem(Item item) {
        try {
            if(addData==null) addData = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(ITEM_NAME, item.getName());
            values.put(ITEM_TYPE, item.getType());
            result = addData.insert(TABLE_ITEMS, null, values);

        } catch (Exception e) {
            Log.e("DB_Exeption_27" , e.toString());
            result = -1;
        }
        if(result==-1){
            return false;
        } else{
            return true;
        }
    }

    // get all exist simple iems
    public Cursor getAllItems(){
        try {
            // Returns every item row, or null if the query throws.
            if(item==null) item = this.getWritableDatabase();
            itemCursor = item.rawQuery("SELECT * FROM "+ TABLE_ITEMS, null);
        } catch (Exception e) {
            Log.e("DB_Exeption_16" , e.toString());
            itemCursor = null;
        }
        return itemCursor;
    }

    // delete selected simple item by id
    public boolean deleteItem(long id){
        try {
            if(delete==null) delete = this.getWritableDatabase();
            // As with deleteSheduler, true means only that no exception occurred, not that a row
            // was removed.
            delete.delete(TABLE_ITEMS, "ID = '"+id+"'", null);
            return true;
        } catch (Exception e) {
            Log.e("DB_Exeption_12" , e.toString());
        }
        return false;
    }

    // checks the item if exist
    public Cursor isItemExist(Item item1){
        try {
            if(item==null) item = this.getWritableDatabase();
            // Matches by name only, so the item's type and ID play no part in the check.
            itemCursor = item.rawQuery("SELECT * FROM "+ TABLE_ITEMS+" WHERE "+ITEM_NAME+" = ?", new String[]{String.valueOf(item1.getName())});
        } catch (Exception e) {
            Log.e("DB_Exeption_13" , e.toString());
            itemCursor = null;
        }
        return itemCursor;
    }
}
