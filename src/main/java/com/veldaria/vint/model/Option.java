/*
 * Holds a selectable choice with a title, subtitle and value, plus a local selection flag.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;

public class Option implements VintModel {

    @Expose
    private String subtitle;

    @Expose
    private String title;

    @Expose
    private String value;

    private boolean isSelected;

    public String getSubtitle() { return subtitle; }

    public String getTitle() { return title; }

    public String getValue() { return value; }

    public boolean getIsSelected() { return isSelected; }

    public void toggleSelected() { isSelected = !isSelected; }

    public Option(String value) {
        this.value = value;
    }

    @Override
    public String getRootName() {
        return "option";
    }
}
