package com.lorlazo.app.model;

import android.content.Context;

import com.lorlazo.app.ResourceHelper;

/**
 * A home grid cell and drawer row: its title, the link it opens and its icon's drawable name.
 */
public class NavItem {
    public String title;
    public String link;
    public String icon;

    /** 0 when the icon is missing. */
    public int getIconRes(Context context) {
        Integer id = ResourceHelper.getDrawableId(context, icon);
        return id != null ? id : 0;
    }
}
