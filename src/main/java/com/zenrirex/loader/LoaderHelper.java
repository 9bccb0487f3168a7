/*
 * Starts or reuses a support-library cursor loader for a Fragment under an id taken from the hash
 * of the subclass's loader name. It keeps the latest arguments itself rather than passing them
 * through LoaderManager, and restarts the loader only when the activity is not started, the loader
 * was reset or abandoned, or the arguments changed. Otherwise initLoader reuses the running
 * loader. One callbacks object is reused across calls and re-pointed at the newest activity and
 * listener. The listener receives load results and resets.
 */
package com.zenrirex.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zenrirex.app.ActivityContext;
import com.zenrirex.util.Logger;

@SuppressWarnings({"WeakerAccess"})
public abstract class LoaderHelper {
    private Bundle args;
    private LoaderCallbacksImpl callbacks;
    // Used both as the LoaderManager id and in the preference key, so subclasses need distinct and
    // stable names.
    private int loaderId = getLoaderName().hashCode();

    public abstract Loader<Cursor> createLoader(ActivityContext activity, Bundle args);

    public void load(Fragment fragment, Bundle args, LoaderListener listener) {
        startLoader((ActivityContext) fragment.getActivity(), fragment.getLoaderManager(), args, listener);
    }

    // The args are stored in this.args before initLoader or restartLoader, because onCreateLoader
    // reads them from there and LoaderManager itself receives null.
    private void startLoader(ActivityContext activity, LoaderManager mgr, Bundle args, LoaderListener listener) {
        boolean doRestart = false;

        if (this.callbacks == null) {
            this.callbacks = new LoaderCallbacksImpl();
        }

        // Re-targets the shared callbacks every time, so results from an existing loader reach the
        // current activity and listener rather than earlier ones.
        this.callbacks.setTarget(activity, listener);
        Loader<?> curLoader = mgr.getLoader(loaderId);

        if (curLoader == null) {
            this.args = args;

            Logger.debug("LoaderHelper", "Loader null, calling initLoader");

            mgr.initLoader(loaderId, null, callbacks);
        } else {
            if (!activity.isStarted()) {
                doRestart = true;
                Logger.debug("LoaderHelper", "Restarting because mActivity is not started");
            } else if (curLoader.isReset()) {
                doRestart = true;
                Logger.debug("LoaderHelper", "Restarting because loader is reset");
            } else if (curLoader.isAbandoned()) {
                doRestart = true;
                Logger.debug("LoaderHelper", "Restarting because loader is abandoned");
            } else if (!argsEqual(this.args, args)) {
                doRestart = true;
                Logger.debug("LoaderHelper", "Restarting because args have changed");
            }


            // The stored args are updated even when no restart happens, so the next call compares
            // against the latest values.
            this.args = args;

            if (doRestart) {
                mgr.restartLoader(loaderId, null, callbacks);
            } else {
                Logger.debug("LoaderHelper", "Not Restarting, calling initLoader");

                // initLoader on an existing loader keeps it and its data, so the new listener can
                // receive the existing result without a new query.
                mgr.initLoader(loaderId, null, callbacks);
            }
        }


    }

    // Compares two bundles key by key, recursing into nested bundles and using equals for other
    // values. A null value matches only a key in args2 that is also present and null. For example,
    // {a: null} against {b: 1} is false, because args2 has no key "a".
    protected boolean argsEqual(Bundle args1, Bundle args2) {
        if (args1 == null && args2 == null) {
            return true;
        }

        if (args1 == null || args2 == null) {
            return false;
        }

        // Checking sizes first means that once every key of args1 matches, the two key sets are
        // the same.
        if (args1.size() != args2.size()) {
            return false;
        }

        for (String key : args1.keySet()) {
            if (args1.get(key) instanceof Bundle && args2.get(key) instanceof Bundle) {
                if (!argsEqual((Bundle) args1.get(key), (Bundle) args2.get(key))) {
                    return false;
                }
            } else {
                if (args1.get(key) == null) {
                    if (args2.get(key) == null && args2.containsKey(key)) {
                        continue;
                    } else {
                        return false;
                    }
                }
                if (!args1.get(key).equals(args2.get(key))) {
                    return false;
                }
            }
        }

        return true;
    }



    protected abstract String getLoaderName();

    // Stored asynchronously with apply, under a key that ends with this helper's loader id.
    public void savePosition(Context context, int position) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(
                "PREF_KEY_POSITION_LoaderHelper_" + loaderId, position
        ).apply();
    }

    private class LoaderCallbacksImpl implements LoaderManager.LoaderCallbacks<Cursor> {
        private  LoaderListener listener;
        private ActivityContext activity;

        private void setTarget(ActivityContext activity, LoaderListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Ignores the id and args given by LoaderManager and uses the helper's stored args
            // with the current target activity.
            return createLoader(activity, LoaderHelper.this.args);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            deliverResult(cursorLoader, cursor);
        }

        public void deliverResult(Loader<Cursor> cursorLoader, Cursor cursor) {
            this.listener.onLoaded(cursorLoader, cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            listener.onReset(loader);
        }
    }


    public interface LoaderListener {
        void onLoaded(Loader<Cursor> cursorLoader, Cursor cursor);

        void onReset(Loader<Cursor> cursorLoader);
    }
}
