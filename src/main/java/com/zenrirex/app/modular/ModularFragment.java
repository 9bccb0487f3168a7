package com.zenrirex.app.modular;

import android.support.v4.app.Fragment;

/**
 * A fragment that takes part in the activity's back and up dispatch.
 */
public abstract class ModularFragment extends Fragment {

    public boolean dispatchBackPressed() {
        return handleBackPressedDefault();
    }

    public boolean dispatchNavigateUp() {
        return handleNavigateUpDefault();
    }

    protected boolean handleBackPressedDefault() {
        return false;
    }

    public boolean handleNavigateUpDefault() {
        return false;
    }
}
