package com.alvora.frontlinesync.model;

/**
 * One of the phone's active SIMs, as the SIM picker lists it.
 */
public class SimSubscription {

    private final int id;
    private final String displayName;
    private boolean selected;

    public SimSubscription(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
