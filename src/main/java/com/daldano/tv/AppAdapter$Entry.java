package com.daldano.tv;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public final class AppAdapter$Entry {
    public int[] backdrop;
    public String inputId;
    public final String label, pkg, name;
    public final ComponentName component;
    public final Drawable banner, icon;
    public final int kind;
    public int ambient;

    public AppAdapter$Entry(int kind, String label, ComponentName component, Drawable banner, Drawable icon, String badge, int ambient) {
        this.kind = kind;
        this.label = label;
        this.component = component;
        // pkg comes from the component, so a null component fails here.
        pkg = component.getPackageName();
        this.banner = banner;
        this.icon = icon;
        // name appends the badge after a dot separator. With no badge, name equals label.
        name = badge == null ? label : label + " · " + badge;
        this.ambient = ambient;
    }
}
