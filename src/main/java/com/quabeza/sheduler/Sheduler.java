/*
 * A plain data holder for one course: a database helper copies a table row into it and out of it
 * through the getters and setters, and compareTo orders lists by the Date in start. No setter
 * checks or converts a value. start_date and start are separate fields, so start stays null until
 * a caller fills it.
 */
package com.quabeza.sheduler;

import java.util.Date;

/**
 * One drop course as stored in the SHEDULERS table. ID is public as well as behind getID(), since
 * Kotlin callers use both sheduler.ID and sheduler.id. Lists sort by start, which callers set from
 * start_date before sorting.
 */
public class Sheduler implements Comparable<Sheduler> {
    public long ID;
    private String name;
    /**
     * The tests use 1 for a running course, 2 for an ended one that the history lists, and 0 for
     * one activated before its start day.
     */
    private int status;
    /**
     * Epoch milliseconds as the tests store it: now plus whole days of 86,400,000 ms, so -2 days
     * means a course begun two days ago.
     */
    private long start_date;
    private int period_days;
    private int drop_start;
    private int drop_day;
    private int repeat_period;
    private int today_status;
    private String last_day;
    private String item_info;
    private Date start;

    public Sheduler() {

    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStart_date() {
        return start_date;
    }

    public void setStart_date(long start_date) {
        this.start_date = start_date;
    }

    public int getPeriod_days() {
        return period_days;
    }

    public void setPeriod_days(int period_days) {
        this.period_days = period_days;
    }

    public int getDrop_start() {
        return drop_start;
    }

    public void setDrop_start(int drop_start) {
        this.drop_start = drop_start;
    }

    public int getDrop_day() {
        return drop_day;
    }

    public void setDrop_day(int drop_day) {
        this.drop_day = drop_day;
    }

    public int getRepeat_period() {
        return repeat_period;
    }

    public void setRepeat_period(int repeat_period) {
        this.repeat_period = repeat_period;
    }

    public int getToday_status() {
        return today_status;
    }

    public void setToday_status(int today_status) {
        this.today_status = today_status;
    }

    public String getLast_day() {
        return last_day;
    }

    public void setLast_day(String last_day) {
        this.last_day = last_day;
    }

    public String getItem_info() {
        return item_info;
    }

    public void setItem_info(String item_info) {
        this.item_info = item_info;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    @Override
    public int compareTo(Sheduler other) {
        // Earlier dates come first; both objects need start set, since a null on either side
        // throws NullPointerException.
        return start.compareTo(other.start);
    }
}
