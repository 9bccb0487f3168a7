/*
 * Builds and upgrades the schema by running numbered SQL scripts from the assets "sql" folder, one
 * per version, each named from the prefix and the version. A new database runs every script from 1
 * up to the target version. An upgrade runs from one past the old version up to the target. Each
 * script is split into statements at lines ending in ";". "--" comments are dropped before each
 * statement goes to execSQL.
 */
package com.zenrirex.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Scripts are always read through the unwrapped context kept here, while the asset-copy wrapper is
 * passed only to SQLiteOpenHelper for opening the file.
 */
class DbHelper extends SQLiteOpenHelper {

    private final String assetPrefix;
    private Context context;
    private final int version;


    DbHelper(Context context, String databaseName, String assetPrefix, int version) {
        super(context, databaseName, null, version);

        this.assetPrefix = assetPrefix;
        this.version = version;
        this.context = context;

    }

    DbHelper(Context context, String databaseName, String assetPrefix, int version, String assetDb, int assetVersion) {
        super(new DatabaseAssetContext(context, assetDb, assetVersion), databaseName, null, version);

        this.assetPrefix = assetPrefix;
        this.version = version;
        this.context = context;
    }

    /**
     * Runs the script for migrateVersion and recurses until the target version is reached. For
     * example, with version 3, onUpgrade from 1 runs prefix_2.sql and then prefix_3.sql.
     */
    private void runMigration(SQLiteDatabase db, int migrateVersion) {
        String path = "sql/" + assetPrefix + "_" + Integer.toString(migrateVersion) + ".sql";
        executeScript(context, db, path);

        if (migrateVersion < version) {
            runMigration(db, migrateVersion + 1);
        }
    }

    private void executeScript(Context context, SQLiteDatabase db, String path) {
        try (InputStream stream = context.getAssets().open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Drops everything from the first "--" to the end of the line and trims it, then
                // joins following lines until the text ends with ";" or the stream ends.
                line = line.replaceFirst("--.*", "").trim();
                boolean isBlank = line.isEmpty();

                try {
                    while (!isBlank && !line.endsWith(";")) {
                        String nextLine = reader.readLine();

                        if (nextLine == null) {
                            break;
                        }

                        line = line + "\n" + nextLine.replaceFirst("--.*", "").trim();
                    }

                    if (!isBlank) {
                        db.execSQL(line);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable script becomes an SQLException that names the asset path, so
            // the open fails instead of leaving a half-built schema unnoticed.
            throw new SQLException(path, e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        runMigration(db, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        runMigration(db, oldVersion + 1);
    }
}
