package com.jalrorel.sdk.license.android;

/**
 * An item of a form, as Settings2 is one: it takes a label and a level.
 */
public abstract class FormItem {

    public abstract void setLabel(String label);

    /**
     * Each item decides what its level means.
     */
    public abstract void setLevel(int level);
}
