/*
 * Static logger that writes to Android Log when a message's level is at or below the configured
 * logLevel, where 1 is error, 2 warn, 3 debug, 4 info and 5 verbose, so level 0 logs nothing.
 * Calls made before init are buffered at every level, then replayed through the new level and tag
 * when init runs with a level above 0. When init turns Crashlytics on, every log call also becomes
 * a breadcrumb whatever its level, and the report flags decide whether an exception is sent
 * through CrashlyticsHelper.
 */
package com.zenrirex.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public abstract class Logger {
    private static int logLevel = 0;
    private static String logTag = null;
    private static ArrayList<LogEntry> pendingEntries = null;
    private static boolean initialized = false;
    private static boolean crashlyticsEnabled = false;

    /**
     * CrashlyticsHelper.init runs only when reporting is asked for; initialized is set before the
     * replay, so log calls from then on go straight to Log.
     */
    public static void init(Context context, String logTag, int logLevel, boolean reportCrashlytics) {
        Logger.crashlyticsEnabled = reportCrashlytics;

        if (Logger.crashlyticsEnabled) {
            CrashlyticsHelper.init(context);
        }

        Logger.logTag = logTag;
        Logger.logLevel = logLevel;

        Logger.initialized = true;

        if (logLevel > 0) {
            Logger.flushPending(pendingEntries);
        }
    }


    public static void verbose(String tag, String message) {
        log(tag, message, 5);
    }

    public static void info(String tag, String message) {
        log(tag, message, 4);
    }

    public static void debug(String message) {
        log("", message, 3);
    }

    public static void debug(String tag, String message) {
        log(tag, message, 3);
    }

    public static void warn(String message) {
        log("", message, 2);
    }

    public static void warn(String tag, String message) {
        log(tag, message, 2);
    }

    public static void printError(Throwable e) {
        // Stack traces print whenever any logging is on, whatever the level of the related
        // message.
        if (logLevel >= 1 && e != null) {
            e.printStackTrace();
        }
    }

    public static void error(String message) {
        log("", message, 1);
    }

    public static void error(String message, Throwable e) {
        log("", message, 1);
        if (logLevel >= 1 && e != null)
            e.printStackTrace();
    }

    public static void error(String tag, String message) {
        log(tag, message, 1);
    }

    public static void error(String tag, String message, Throwable e) {
        log(tag, message, 1);
        if (logLevel >= 1 && e != null)
            e.printStackTrace();
    }

    public static void reportException(Throwable e, boolean report) {
        // Sending needs both the init flag and the caller's report flag; the stack trace prints
        // whenever logLevel is at least 1.
        if (Logger.crashlyticsEnabled && report) {
            CrashlyticsHelper.reportException(null, e);
        }
        if (logLevel >= 1 && e != null)
            e.printStackTrace();
    }

    public static void reportError(String tag, String logMessage, LogException e, boolean report) {
        if (Logger.crashlyticsEnabled && report) {
            // The log text becomes the exception's message only on this path, so it shows in the
            // Crashlytics record.
            e.setMessage(logMessage);
            CrashlyticsHelper.reportException(null, e);
        }
        Logger.log(tag, logMessage, 1);
    }

    public static void reportError(String tag, String message, Throwable e, boolean report) {
        log(tag, message, 1);
        if (Logger.crashlyticsEnabled && report) {
            CrashlyticsHelper.reportException(null, e);
        }
        if (Logger.logLevel >= 1 && e != null)
            e.printStackTrace();
    }

    @Deprecated
    public static void reportError(String tag, String message, boolean report) {
        // A fresh LogException supplies the stack trace for the report.
        reportError(tag, message, new LogException(), report);
    }

    private static void log(String tag, String message, final int level) {
        String logLevelTag = "NONE";

        // Levels outside 1 to 5 keep the tag NONE in the breadcrumb and reach no Log call.
        switch (level) {
            case 1:
                logLevelTag = "E";
                break;
            case 2:
                logLevelTag = "W";
                break;
            case 3:
                logLevelTag = "D";
                break;
            case 4:
                logLevelTag = "I";
                break;
            case 5:
                logLevelTag = "V";
                break;
        }

        if (Logger.crashlyticsEnabled) {
            CrashlyticsHelper.logBreadcrumb("RBLog-" + logLevelTag + " : " + tag + " : " + message);
        }

        // Check if should log
        if (!Logger.initialized || Logger.logLevel >= level) {
            if (!Logger.initialized) {
                // Buffered entries take this placeholder as their prefix, and it stays in the
                // stored tag after init.
                Logger.logTag = "[PENDING_LOG]";
            }

            tag += callerLocation();

            // isEmpty treats null and the empty string alike, so either becomes [NULL].
            if (TextUtils.isEmpty(message)) {
                message = "[NULL]";
            }

            if (TextUtils.isEmpty(tag)) {
                tag = "[NULL]";
            }

            tag = Logger.logTag + ": " + tag;

            if (initialized) {
                switch (level) {
                    case 1:
                        Log.e(tag, message);
                        break;
                    case 2:
                        Log.w(tag, message);
                        break;
                    case 3:
                        Log.d(tag, message);
                        break;
                    case 4:
                        Log.i(tag, message);
                        break;
                    case 5:
                        Log.v(tag, message);
                        break;
                }
            } else { // else: not initialized
                if (pendingEntries == null) {
                    pendingEntries = new ArrayList<>();
                }
                pendingEntries.add(new LogEntry(level, tag, message));
            }
        }
    }

    /**
     * Filters entries through the level set by init and adds the real tag, so a buffered debug
     * entry shows as App: [PENDING_LOG]: Net[...] and is dropped if the new level is below 3.
     */
    private static void flushPending(ArrayList<LogEntry> logEntries) {
        if (logEntries != null) {
            for (LogEntry entry : logEntries) {
                if (Logger.logLevel >= entry.level) {
                    switch (entry.level) {
                        case 1:
                            Log.e(Logger.logTag + ": " + entry.tag, entry.message);
                            break;
                        case 2:
                            Log.w(Logger.logTag + ": " + entry.tag, entry.message);
                            break;
                        case 3:
                            Log.d(Logger.logTag + ": " + entry.tag, entry.message);
                            break;
                        case 4:
                            Log.i(Logger.logTag + ": " + entry.tag, entry.message);
                            break;
                        case 5:
                            Log.v(Logger.logTag + ": " + entry.tag, entry.message);
                            break;
                    }
                }
            }
        }
    }

    private static String callerLocation() {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        // Index 5 counts back past the stack-capture frames, callerLocation, log and the public
        // Logger method that called log, so that call depth must stay fixed.
        StackTraceElement e = stacktrace[5];
        String fileName = e.getFileName();
        int line = e.getLineNumber();
        return "[" + fileName + ": " + line + "]";
    }


    /**
     * Immutable record of one buffered call, whose tag already carries the placeholder prefix.
     */
    private static class LogEntry {
        private final int level;
        private final String tag;
        private final String message;

        public LogEntry(int logLevel, String logTag, String logMessage) {
            this.level = logLevel;
            this.tag = logTag;
            this.message = logMessage;
        }
    }


    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * The message stays null until setMessage is called; both getters return it, so the reported
     * exception carries the log text.
     */
    public static class LogException extends Exception {
        private String message;

        void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getLocalizedMessage() {
            return message;
        }
    }
}
