/*
 * Plain data holder for an item's ID, name and integer type, which DbHelper's addItem stores as a
 * row of the ITEMS table.
 */
package com.quabeza.sheduler;

public class Item {
    private long ID;
    private String Name;
    private int Type;

    public Item() {

    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }
}
