package com.zenrirex.util;

import android.database.Cursor;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    /**
     * Performs a stream copy with optional callback for progress updates. A default buffer size will
     * be allocated to facilitation the copy.
     *
     * @param  in  The stream that the data is read from
     * @param  out The stream that the data is written to
     * @param  progressCallback The callback to report copy progress to
     * @return Returns true if the copy completed successfully, otherwise false
     * @throws IOException If an I/O error occurs during copy
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean copyStream(InputStream in, OutputStream out, ProgressCallback progressCallback) throws IOException {
        return copyStream(in, out, progressCallback, 32768);
    }

    /**
     * Performs a stream copy with optional callback for progress updates. A buffer to facilitate the
     * copy is automatically allocated with the given size.
     *
     * @param  in  The stream that the data is read from
     * @param  out The stream that the data is written to
     * @param  progressCallback The callback to report copy progress to
     * @param  bufferSize The size of the temporary buffer used for the stream copy
     * @return True if the copy completed successfully, otherwise false
     * @throws IOException If an I/O error occurs during copy
     */
    public static boolean copyStream(InputStream in, OutputStream out, ProgressCallback progressCallback, int bufferSize) throws IOException {

        // Assume unknown size is 500KB
        int available = in.available();
        // When available() gives no size, a 500 KB estimate is used only for the progress ratio;
        // copying still runs to end of stream.
        if (available <= 0) {
            available = 500 * 1024;
        }

        // Buffered read
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        // The total is an int, so progress overflows past 2 GB.
        int totalRead = 0;

        // Let the callback abort before anything is read
        if (shouldAbort(progressCallback, totalRead, available)) {
            return false;
        }

        while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, bytesRead);
            totalRead += bytesRead;

            if (shouldAbort(progressCallback, totalRead, available)) {
                return false;
            }
        } // end loop through file

        // Flush output stream
        out.flush();

        return true;
    }


    /**
     * The copy stops only when the callback says no and less than 75% is done; for example 400 KB
     * of 500 KB is 80%, so the copy continues anyway. If total exceeds the estimate the percentage
     * goes above 100.
     */
    private static boolean shouldAbort(ProgressCallback progressCallback, int totalRead, int available) {
        return progressCallback != null
                && !progressCallback.shouldContinue(totalRead, available)
                && (totalRead * 100 / available) < 75;
    }

    /**
     * A callback interface that can be used to monitor stream copy progress.
     */
    public interface ProgressCallback {
        boolean shouldContinue(int totalRead, int total);
    }


    /**
     * Close errors are ignored because callers use this on cleanup paths.
     */
    public static void closeQuietly(@Nullable Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }


}
