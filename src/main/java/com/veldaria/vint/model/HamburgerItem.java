/*
 * A plain holder for drawer entries: the first two constructors make titled rows and the third
 * makes dividers. Only the badge count can change after construction.
 */
package com.veldaria.vint.model;

/**
 * One drawer row: a title with an icon resource and a badge count, or a divider.
 */
public class HamburgerItem {
    private String title;
    private int icon;
    private int count;
    private boolean divider;

    /**
     * Leaves the count at 0.
     */
    public HamburgerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public HamburgerItem(String title, int icon, int count) {
        this.title = title;
        this.icon = icon;
        this.count = count;
    }

    /**
     * Title stays null and icon 0; passing false gives an item that is neither a divider nor a
     * titled row.
     */
    public HamburgerItem(boolean divider) {
        this.divider = divider;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isDivider() {
        return divider;
    }
}
