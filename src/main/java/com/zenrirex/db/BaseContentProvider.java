/*
 * Exposes one SQLite database through the ContentProvider interface. Each URI path maps to a table
 * by the index recorded when an enum's constants are registered. Each CRUD call first checks the
 * calling thread, turns the URI's matcher code into a table name, runs on a lazily opened writable
 * database, logs at verbose level and notifies observers of that URI. Two fixed URIs under the
 * authority carry raw SQL through query, while call offers raw SQL, transaction control and
 * closing. init must run before addUrisFromEnum and before this class's onCreate, since both
 * reject use before it.
 */
package com.zenrirex.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zenrirex.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * BaseContentProvider provides a base for implementing a ContentProvider.
 *
 * <b>Usage</b>:
 * <ul>
 * <li>Extend <code>BaseContentProvider</code></li>
 * <li>In onCreate, add <code>init(..)</code> then <code>addUrisFromEnum(..)</code></li>
 * <li>Add an <code>&lt;provider&gt;</code> decl in the app <code>AndroidManifest.xml</code></li>
 * </ul>
 */

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public abstract class BaseContentProvider extends ContentProvider {
    // Gets "_" plus the database name appended in init, so log lines from several providers can be
    // told apart.
    private String TAG = "RbDb";

    // Position in this list is the UriMatcher code for the table, so entry i is the table whose
    // URI matches with code i.
    private final ArrayList<String> mTableNames = new ArrayList<>();
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Held weakly so a collected or cleared reference makes getDatabase fetch the database again
    // from the helper.
    private WeakReference<SQLiteDatabase> dbRef;
    private DbHelper dbHelper;

    private String authority;
    private String dbName;
    private String dbFileName;
    private int dbVersion;
    private boolean strictMainThread;

    // Guards onCreate and addUrisFromEnum, which both need the authority and names set by init.
    private boolean initialized;

    private Uri baseUri;
    private Uri rawQueryUri;
    private Uri rawSqlUri;

    private boolean useAssetDb;
    private int assetVersion;
    private String assetPath;

    /**
     * init must be called in ContentProvider.onCreate, before any other methods are called.
     * @param authority  Uri authority for the content provider
     * @param dbName used in the db filename. Also used in the filename for asset db SQL files.
     * @param dbVersion updated to cause upgrade.
     * @param strictMainThread if true, accessing the db from the main thread throws.
     */
    public void init(String authority, String dbName, int dbVersion, boolean strictMainThread) {
        // Rejects an empty authority, an empty name, or a version below 1, because
        // SQLiteOpenHelper versions start at 1 and the name builds both the file name and the
        // migration script names.
        if (TextUtils.isEmpty(authority) || TextUtils.isEmpty(dbName) || dbVersion < 1) {
            throw new IllegalArgumentException();
        }

        TAG = TAG + "_" + dbName;
        this.authority = authority;
        this.dbName = dbName;
        this.dbVersion = dbVersion;
        this.strictMainThread = strictMainThread;
        // For example, dbName "notes" gives the file "notes.db", while DbHelper receives the bare
        // "notes" as its script prefix.
        this.dbFileName = dbName + ".db";

        baseUri = Uri.parse("content://" + authority);
        // These two paths are compared by equality in query before any table lookup, so they never
        // reach the UriMatcher.
        rawQueryUri = Uri.parse("content://" + authority + "/RAW_QUERY");
        rawSqlUri = Uri.parse("content://" + authority + "/RAW_SQL");

        initialized = true;
    }

    // With an asset database, the helper is given a context that copies the asset file into place
    // before the first open. Otherwise the schema is built only from the SQL migration scripts.
    private DbHelper createHelper() {
        return (useAssetDb)
                ? new DbHelper(getContext(), dbFileName, dbName, dbVersion, assetPath, assetVersion)
                : new DbHelper(getContext(), dbFileName, dbName, dbVersion);
    }

    // Reuses the open database while the weak reference still holds it. Otherwise it creates a
    // helper if closeDatabase cleared it, and asks that helper for a writable database, which runs
    // any create or upgrade scripts on first open.
    private SQLiteDatabase getDatabase() {
        SQLiteDatabase database = null;

        if (dbRef != null) {
            database = dbRef.get();
        }

        if (database == null) {
            if (dbHelper == null) {
                dbHelper = createHelper();
            }

            database = dbHelper.getWritableDatabase();
            dbRef = new WeakReference<>(database);
        }

        return database;
    }

    // Subclasses must call init (and usually addUrisFromEnum) before calling this, or it throws.
    @Override
    public boolean onCreate() {
        if (!initialized) {
            throw new IllegalStateException("Init must be called before onCreate");
        }

        dbHelper = createHelper();
        return true;
    }

    // Failures while notifying are logged and swallowed, so a write that already succeeded is
    // still reported as successful to the caller.
    private void notifyChange(Uri uri) {
        try {
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            Logger.printError(e);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        checkMainThread(null);

        // An unknown URI yields UriMatcher.NO_MATCH (-1), which getTableName rejects with
        // IllegalArgumentException before any SQL runs.
        int tableId = mUriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();

        String tableName = getTableName(tableId);
        int count = db.delete(tableName, selection, selectionArgs);

        if (Logger.getLogLevel() >= 5) {
            Logger.verbose(TAG, "DELETE: tbl=" + tableName + " selection=" + selection + " selectionArgs=" + Arrays.toString(selectionArgs) + " rowsDeleted=" + count);
        }

        notifyChange(uri);
        return count;
    }

    // Maps a matcher code back to the enum constant's name as given, not the upper-cased path. For
    // example, code 1 is the second registered constant.
    private String getTableName(int tableId) {
        if (tableId < 0 || tableId >= mTableNames.size()) {
            throw new IllegalArgumentException("Unknown URI" + tableId);
        }

        return mTableNames.get(tableId);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        checkMainThread(null);

        int tableId = mUriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();
        long id = 0;

        String tableName = getTableName(tableId);

        // insertOrThrow is used so a constraint failure surfaces as SQLException to the caller
        // instead of a silent -1 id. The exception is printed and then rethrown unchanged.
        try {
            id = db.insertOrThrow(tableName, null, values);
        } catch (SQLException se) {
            se.printStackTrace();
            throw se;
        }

        if (Logger.getLogLevel() >= 5) {
            Logger.verbose(TAG, "INSERT: tbl=" + tableName + " id=" + id);
        }

        notifyChange(uri);

        return Uri.parse(uri.toString() + "/" + id);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        checkMainThread(sort);

        Cursor returnValue = null;

        // Raw query: selection holds the whole SQL statement and selectionArgs its bound values.
        // Projection and sort must be null or IllegalArgumentException is thrown.
        if (uri.equals(rawQueryUri)) {
            if (projection != null || sort != null) {
                throw new IllegalArgumentException();
            }

            returnValue = doRawQuery(selection, selectionArgs);
        } else if (uri.equals(rawSqlUri)) {
            if (projection != null || selectionArgs != null || sort != null) {
                throw new IllegalArgumentException();
            }

            doRawSql(selection);
        } else {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            int tableId = mUriMatcher.match(uri);
            String tableName = getTableName(tableId);
            qb.setTables(tableName);

            SQLiteDatabase db = getDatabase();
            returnValue = qb.query(db, projection, selection, selectionArgs, null, null, sort);

            if (Logger.getLogLevel() >= 5) {
                Logger.verbose(TAG, "QUERY: tbl= " + tableName + " selection=" + selection + " selectionArgs=" + Arrays.toString(selectionArgs) + " projection=" + Arrays.toString(projection) + " sortOrder=" + sort + " rows=" + returnValue.getCount());
            }

            // Registers the cursor on the same URI that the write methods notify, so a cursor from
            // this table learns of later changes made through this provider.
            if (getContext() != null && getContext().getContentResolver() != null) {
                returnValue.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }

        return returnValue;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkMainThread(null);

        int tableId = mUriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();

        String tableName = getTableName(tableId);

        int rowsUpdated;
        // With no selection, every row is updated and any selectionArgs are dropped, since there
        // are no placeholders to bind them to.
        if (TextUtils.isEmpty(selection)) {
            rowsUpdated = db.update(tableName, values, selection, null);
        } else {
            rowsUpdated = db.update(tableName, values, selection, selectionArgs);
        }

        notifyChange(uri);

        if (Logger.getLogLevel() >= 5) {
            Logger.verbose(TAG, "UPDATE: tbl= " + tableName + " selection=" + selection + " selectionArgs=" + Arrays.toString(selectionArgs) + " rowsUpdated=" + rowsUpdated);
        }

        return rowsUpdated;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }



    // Dispatches on the method string, ignores unknown or empty names, and always returns null.
    // Transactions need METHOD_TRANS_BEGIN, then METHOD_TRANS_SUCCESS, then METHOD_TRANS_FINISH.
    // Under SQLiteDatabase rules, finishing without SUCCESS rolls back the work.
    @Override
    @SuppressWarnings("SpellCheckingInspection")
    public Bundle call(@NonNull String method, String arg, Bundle extras) {
        checkMainThread(null);

        if (!TextUtils.isEmpty(method)) {
            Logger.verbose(TAG, "Call: " + method + " arg: " + arg);

            switch (method) {
                case "METHOD_RAW_SQL":
                    doRawSql(arg);
                    break;
                case "METHOD_TRANS_BEGIN":
                    getDatabase().beginTransaction();
                    break;
                case "METHOD_TRANS_SUCCESS":
                    getDatabase().setTransactionSuccessful();
                    break;
                case "METHOD_TRANS_FINISH":
                    getDatabase().endTransaction();
                    break;
                // After closing, the next database access opens a fresh helper and database
                // through getDatabase.
                case "METHOD_CLOSE":
                    closeDatabase();
                    break;
            }
        }

        return null;
    }



    // Failures are reported through the logger with the SQL and arguments, then rethrown so the
    // caller still sees them.
    private Cursor doRawQuery(String sql, String[] selectionArgs) {
        try {
            SQLiteDatabase db = getDatabase();
            Cursor returnValue = db.rawQuery(sql, selectionArgs);

            if (Logger.getLogLevel() >= 5) {
                Logger.verbose(TAG, "RAW QUERY: sql=" + sql + "; selectionArgs=" + Arrays.toString(selectionArgs) + "; rows=" + returnValue.getCount() + ";");
            }

            return returnValue;
        } catch (Exception e) {
            Logger.reportError(TAG, "Exception in doRawQuery: sql=" + sql + "; selectionArgs=" + Arrays.toString(selectionArgs) + ";", e, true);
            throw e;
        }
    }



    private void doRawSql(String sql) {
        try {
            if (Logger.getLogLevel() >= 5) {
                Logger.verbose(TAG, "RAW SQL: sql= " + sql);
            }

            getDatabase().execSQL(sql);

        } catch (Exception e) {
            Logger.reportError(TAG, "Exception in doRawSql: sql=" + sql + ";", e, true);
            throw e;
        }
    }



    // Each close is attempted separately and its errors are ignored. The two fields are then
    // cleared, so getDatabase starts over.
    private void closeDatabase() {
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
        } catch (Exception ignored) {
        }

        try {
            if (dbRef != null && dbRef.get() != null) {
                dbRef.get().close();
            }
        } catch (Exception ignored) {
        }

        dbHelper = null;
        dbRef = null;
    }

    // Only runs when the log level is at least 2. A main-thread access is then logged, and it
    // throws only if strictMainThread was set in init.
    private void checkMainThread(String sortOrder) {
        if (Logger.getLogLevel() >= 2) {
            // A sort order containing "LIMIT 1" is exempt, so single-row lookups may run on the
            // main thread without a warning or throw.
            if (sortOrder == null || !sortOrder.contains("LIMIT 1")) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Logger.warn(TAG, "DB ON MAIN THREAD");
                    if (strictMainThread) {
                        throw new IllegalStateException("DB ON MAIN THREAD");
                    }
                }
            }
        }
    }

    public Uri getRawSqlUri() {
        return rawSqlUri;
    }

    public Uri getTableUri(String tblUriPart) {
        return Uri.parse(baseUri + "/" + tblUriPart.toUpperCase(Locale.ENGLISH));
    }

    // Can be called with several enums. Codes continue from the current list size, so enum {a, b}
    // followed by enum {c} gives codes a=0, b=1 and c=2.
    public <T extends Enum<T>> void addUrisFromEnum(Class<T> clsEnum) {
        if (!initialized) {
            throw new IllegalStateException("Init must be called before addUrisFromEnum");
        }

        // EnumSet iterates in ordinal order, so codes follow the declaration order of the
        // constants.
        Set<T> set = EnumSet.allOf(clsEnum);
        int index;

        for (T val : set) {
            index = mTableNames.size();
            mTableNames.add(val.name());
            // The path is the upper-cased constant name with the same English locale as
            // getTableUri, so that the two always agree.
            mUriMatcher.addURI(authority, val.name().toUpperCase(Locale.ENGLISH), index);
        }
    }


}
