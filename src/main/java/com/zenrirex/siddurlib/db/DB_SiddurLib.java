package com.zenrirex.siddurlib.db;

import com.zenrirex.app.AppConfig;
import com.zenrirex.db.BaseContentProvider;

public class DB_SiddurLib extends BaseContentProvider {

    /**
     * Single shared provider; onCreate also stores itself here, so the instance Android creates
     * from the manifest becomes the one getInstance returns.
     */
    private static DB_SiddurLib instance;

    /**
     * Builds and initializes a provider on first use when Android has not created one yet; not
     * synchronized, so concurrent first calls may each create one.
     */
    public static DB_SiddurLib getInstance() {
        if (instance == null) {
            instance = new DB_SiddurLib();
            instance.onCreate();
        }
        return instance;
    }

    @Override
    public boolean onCreate() {
        // Set before any table setup so that getInstance calls made during setup see this object
        // instead of creating a second one.
        instance = this;
        if (AppConfig.packageName == null)
            AppConfig.initialize(getContext());
        // Authority is the app package plus ".siddurlib", so it differs per app that includes this
        // library; 3 is the database version, built by the scripts sql/siddurlib_1.sql to _3.sql.
        super.init(AppConfig.packageName + ".siddurlib", "siddurlib", 3, false);
        addUrisFromEnum(SiddurTable.class);
        return super.onCreate();
    }

}
