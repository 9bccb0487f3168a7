/*
 * Base activity that hosts BaseFragment screens in a single container view and routes back and up
 * presses to whichever fragment fills that container. setContainerId must run before
 * getCurrentFragment or back handling is useful, because the id is 0 until set and findFragment
 * looks the fragment up by that id. Navigation requests from fragments arrive through
 * showFragmentWithOptions or performTransition and are handed to NavigationOptions, which builds
 * and commits the fragment transaction. On start it writes the screen name, title and start time
 * to crash reporting when that is enabled. It also keeps lifecycle flags and a list of weak
 * references to views that fragments have cached.
 */
package com.zenrirex.app;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenrirex.app.modular.ModularActivity;
import com.zenrirex.util.CrashlyticsHelper;
import com.zenrirex.util.DateFormats;
import com.zenrirex.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public abstract class ActivityContext extends ModularActivity {
    private int containerId;
    private String screenName;
    private boolean trackScreens;
    /**
     * Weak references let cached fragment views still be garbage collected; BaseFragment adds an
     * entry in onDestroyView and removes it again through releaseView.
     */
    private ArrayList<WeakReference<View>> trackedViews = new ArrayList<>();
    private boolean started;
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;
        // A failed class load is only printed, and creation continues either way.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            // Load the AsyncTask class from the main thread on old API levels.
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public BaseFragment getCurrentFragment() {
        // Returns null both when the container is empty and when it holds a fragment that is not a
        // BaseFragment.
        return findFragment(getContainerId());
    }

    @Override
    protected boolean handleBackPressed() {
        // Returns false, meaning not handled, when the container has no BaseFragment; otherwise
        // the fragment's own dispatch decides.
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            return currentFragment.dispatchBackPressed();
        }
        return false;
    }

    @Override
    protected boolean handleNavigateUp() {
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            return currentFragment.dispatchNavigateUp();
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (CrashlyticsHelper.isEnabled()) {
            // An explicitly held screenName takes precedence over the subclass's getScreenName.
            String name = screenName != null ? screenName : getScreenName();
            CharSequence title = getTitle();

            CrashlyticsHelper.setString("RBActvityName", name);
            CrashlyticsHelper.setString("RBActvityTitle", title == null ? null : title.toString());
            // The start time is the moment onStart runs, formatted with the UTC formatter from
            // DateFormats.
            CrashlyticsHelper.setString("RBActvityStartTime", DateFormats.utcDateTime.format(new Date()));

            // A screen view event is sent only when crash reporting is enabled and trackScreens is
            // also true.
            if (trackScreens) {
                CustomEvent event = new CustomEvent("ScreenView")
                        .putCustomAttribute("Name", name);

                event.putCustomAttribute("Title", title != null ? title.toString() : null);
                Answers.getInstance().logCustom(event);
            }
        }
        // Set after reporting and cleared in onStop, so isStarted is true only between onStart and
        // onStop.
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy() {
        // Set before the super call, so code that runs during super.onDestroy already sees the
        // activity as destroyed.
        destroyed = true;
        super.onDestroy();
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isStarted() {
        return started;
    }

    public final void setContainerId(@IdRes int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    @NonNull
    @SuppressWarnings("WeakerAccess")
    public abstract String getScreenName();

    @Nullable
    public BaseFragment findFragment(@IdRes int containerId) {
        Fragment f = getSupportFragmentManager().findFragmentById(containerId);
        if (f == null)
            return null;
        else if (f instanceof BaseFragment) {
            return (BaseFragment) f;
        }
        return null;
    }

    public void showFragment(
            @IdRes int containerId,
            @Nullable Class<? extends Fragment> fragmentClass,
            @Nullable Bundle args) {

        // Default options mean a forward animation, an added back stack entry and the activity's
        // support fragment manager.
        showFragmentWithOptions(containerId, fragmentClass, args, new NavigationOptions());
    }

    public void showFragmentWithOptions(
            @IdRes int containerId,
            @Nullable Class<? extends Fragment> fragmentClass,
            @Nullable Bundle args,
            @Nullable NavigationOptions options) {

        try {
            Fragment fragment = null;
            if (fragmentClass != null) {
                // newInstance needs a public no-argument constructor; if it fails, the error is
                // logged and no transition happens. A null class leaves fragment null, which makes
                // performTransition remove the container's current fragment.
                fragment = fragmentClass.newInstance();
                fragment.setArguments(args);
            }
            performTransition(containerId, fragment, options);
        } catch (InstantiationException e) {
            Logger.error("RBActivity", e);
        } catch (IllegalAccessException e) {
            Logger.error("RBActivity", e);
        }

    }

    public void performTransition(
            @IdRes int containerId,
            @Nullable Fragment toFragment,
            @Nullable NavigationOptions options) {


        // Null options are replaced by the defaults: forward, with the back stack.
        if (options == null)
            options = new NavigationOptions();

        options.performTransition(this, containerId, toFragment);

    }

    void trackView(WeakReference<View> view) {
        trackedViews.add(view);
    }


    @SuppressWarnings("WeakerAccess")
    void untrackView(WeakReference<View> view) {
        // WeakReference does not override equals, so only the exact reference object passed to
        // trackView is found and removed.
        if (trackedViews.contains(view)) {
            trackedViews.remove(view);
        }
    }
}
