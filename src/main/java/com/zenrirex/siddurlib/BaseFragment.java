/*
 * Base class for the library's fragments that passes lifecycle and menu events on to the module
 * held by the host activity. The host must implement both ActivityContext and ProgressListener.
 * The activity field is set in onAttach and refilled lazily by getModule and getProgressListener.
 * Each hook checks for a null module before forwarding, so a fragment with no activity attached
 * simply skips the module calls.
 */
package com.zenrirex.siddurlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenrirex.app.ActivityContext;
import com.zenrirex.app.BaseFragment.FragmentArguments;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.util.Logger;
import com.zenrirex.util.UiUtils;

public abstract class BaseFragment extends CustomManagedFragment {
    protected ActivityContext activity;

    /**
     * Refills the cached activity when it is still null, for example when called before onAttach.
     * It returns null when no activity is attached. A host that does not implement
     * ProgressListener fails here with a ClassCastException.
     */
    protected ActivityModuleSiddurLib getModule() {
        if (activity == null) {
            activity = (ActivityContext) getActivity();
        }
        return (activity != null ? ((ProgressListener) activity).getModule() : null);
    }

    protected ProgressListener getProgressListener() {
        if (activity == null) {
            activity = (ActivityContext) getActivity();
        }
        return (activity != null ? (ProgressListener) activity : null);
    }

    /** Called by the module when the device location changes while the automatic location is chosen. */
    public void refreshGpsStatus() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ActivityContext) getActivity();
        // Every subclass gets an options menu, a retained view and the up arrow.
        setHasOptionsMenu(true);
        // A retained view lets subclasses tell a fresh view from a reused one through
        // FragmentArguments.viewReused in restoreState.
        setRetainView(true);
        setHasBackButton(true);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState, FragmentArguments arguments) {
        super.restoreState(savedInstanceState, arguments);
        if (getModule() != null) {
            // The module is notified only after the superclass has restored its state, so it sees
            // a fully restored fragment.
            getModule().onFragmentCreated(this, savedInstanceState, arguments);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch(Exception e) {
            Logger.printError(e);
        }
        if (getModule() != null) {
            getModule().onFragmentResumed(this);
        }
        if (activity != null) {
            UiUtils.hideKeyboard(activity);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getModule() != null) {
            getModule().onFragmentCreateOptionsMenu(this, menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The module gets the first chance at the item. If it returns true, the superclass handler
        // is skipped because of the short-circuit.
        return (getModule() != null && getModule().onFragmentOptionsItemSelected(this, item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (getModule() != null) {
            // The module is told about the destroy before the superclass teardown runs.
            getModule().onFragmentDestroyed(this);
        }
        super.onDestroy();
    }
}
