/*
 * Loads the non-deleted location rows ordered by sort_order, leaving out automatic locations
 * unless the ARG_KEY_INCLUDE_AUTO flag is set in the args.
 */
package com.zenrirex.loader;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zenrirex.app.ActivityContext;
import com.zenrirex.siddurlib.db.SiddurTable;

public class LocationLoader extends LoaderHelper {

    @Override
    public Loader<Cursor> createLoader(ActivityContext activity, Bundle args) {
        String where;

        // args must be non-null here, since getBoolean is called on it. A missing flag reads as
        // false, so automatic rows are excluded.
        if (args.getBoolean("ARG_KEY_INCLUDE_AUTO")) {
            where = "isDeleted = 0";
        } else {
            where = "isDeleted = 0" + " AND isAuto = 0";
        }

        return new CursorLoader(activity, SiddurTable.rb_location.getUri(), null, where, null,
                "sort_order");
    }

    @Override
    protected String getLoaderName() {
        // A constant name keeps the loader id, and so the saved position key, the same across
        // runs.
        return "LoaderHelperLocation";
    }



}
