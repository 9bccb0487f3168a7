/*
 * Wraps a Context so that opening a database first copies a bundled asset file into the database
 * path when no file exists there yet. It then opens the file normally. If the copy fails, the
 * partial file is deleted and an SQLiteException is thrown. Because the file already exists when
 * the open happens, SQLiteOpenHelper sees the copied database and decides create or upgrade from
 * the version stored in that file.
 */
package com.zenrirex.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zenrirex.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseAssetContext extends ContextWrapper {

    private final String assetName;
    private final int version;

    public DatabaseAssetContext(Context base, String assetName, int version) {
        super(base);
        this.assetName = assetName;
        this.version = version;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {

        File dbPath = super.getDatabasePath(name);

        if (!dbPath.exists()) {

            try {
                // Creates the databases directory on a fresh install, where it may not exist yet
                // and FileOutputStream would fail.
                if (!dbPath.getParentFile().exists()) {
                    dbPath.getParentFile().mkdirs();
                }

                try (InputStream src = getAssets().open(assetName);
                     FileOutputStream dst = new FileOutputStream(dbPath)) {
                    copyStream(src, dst);
                    dst.flush();
                }

            } catch (IOException e) {
                Logger.printError(e);
                dbPath.delete();
                throw new SQLiteException(assetName, e);
            }


        }

        return super.openOrCreateDatabase(name, mode, factory);
    }


    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int length;

        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }

    }

}
