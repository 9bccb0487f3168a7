/*
 * Names the library's tables, each giving its content URI from the shared provider.
 */
package com.zenrirex.siddurlib.db;

import android.net.Uri;

public enum SiddurTable {
    rb_location,
    misheberach,
    luach;

    public Uri getUri() {
        return DB_SiddurLib.getInstance().getTableUri(name());
    }

}
