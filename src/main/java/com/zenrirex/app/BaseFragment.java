/*
 * Base fragment that can keep its inflated view across destroy and create cycles, forwards back
 * and up presses to its child fragments, and asks its host ActivityContext to navigate. With
 * setRetainView(true), onDestroyView stores a weak reference to the view and registers it with the
 * host. The next onCreateView reuses that view if it is still alive and can be detached from its
 * old parent; otherwise it calls createView. A transitioning flag lets each view lifetime start
 * only one navigation, and onActivityCreated clears it. The container id is saved to state and
 * restored in onActivityCreated, and restoreState is then told whether the fragment had resumed
 * before and whether the view was reused.
 */
package com.zenrirex.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;

import com.zenrirex.app.modular.ModularFragment;
import com.zenrirex.util.CrashlyticsHelper;
import com.zenrirex.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class BaseFragment extends ModularFragment {
    /**
     * Snapshot given to restoreState: whether the fragment was ever resumed and whether the
     * view came from the cache.
     */
    public static class FragmentArguments {
        public final boolean viewReused;
        public final boolean wasResumed;

        FragmentArguments(boolean wasResumed, boolean viewReused) {
            this.viewReused = viewReused;
            this.wasResumed = wasResumed;
        }
    }

    /**
     * Caching is opt-in; while this is false, onDestroyView never caches the view.
     */
    private boolean retainView = false;
    private boolean viewReused;

    /**
     * Because the reference is weak, the view may be collected while the fragment has none, and
     * onCreateView then falls back to createView.
     */
    private WeakReference<View> cachedView;

    private boolean trackScreen;
    private String screenTitle;
    private ActivityContext activity;
    private View view;
    private String backStackName;
    /**
     * When true, onDestroyView skips caching once; the flag is cleared at the end of every
     * onDestroyView.
     */
    private boolean keepView = false;

    @NonNull
    public abstract String getScreenName();

    @Nullable
    public String getTitle(Context context) {
        return null;
    }

    @SuppressWarnings("unused")
    @Nullable
    public String getSubtitle(Context context) {
        return null;
    }

    private int containerId;
    private boolean resumed;
    private boolean homeUpEnabled;

    public void setHasBackButton(boolean homeUpEnabled) {
        this.homeUpEnabled = homeUpEnabled;
    }

    public boolean isHomeUpEnabled() {
        return homeUpEnabled;
    }


    /**
     * Sets the screen info used for tracking.
     *
     * @param trackScreen Should screen be tracked as a View
     * @param screenTitle Title of screen for analytics
     */
    protected void setScreenInfo(boolean trackScreen, String screenTitle) {
        this.trackScreen = trackScreen;
        this.screenTitle = screenTitle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // activity is assigned only when the host is an ActivityContext; otherwise it stays null,
        // which goBack, getHostActivity and the title lookup in onStart all see.
        if (context instanceof ActivityContext)
            activity = (ActivityContext) getActivity();
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse path: take the cached view, detach it, and discard it if a parent still remains,
        // because adding a view that has a parent to a new container throws.
        if (cachedView != null) {
            try {
                view = cachedView.get();


                // verify that the view does not have a parent still
                if (view != null) {
                    detachFromParent(view);

                    if (view.getParent() != null) {
                        view = null;
                    }
                }
            } catch (Exception ex) {
                Logger.printError(ex);
                view = null;
            }

            // The cache is used at most once: it is released whether or not the view survived,
            // which also removes the entry from the host's list.
            releaseView();
        }

        // viewReused is reported to restoreState, so subclasses can skip rebinding a view they
        // already set up.
        if (view != null)
            viewReused = true;
        else {
            // The default createView returns null, so a subclass shows no UI unless it overrides
            // this.
            view = createView(inflater, container, savedInstanceState);
            viewReused = false;
        }
        return view;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onArgumentsRead runs only when arguments were set, so it always gets a non-null bundle.
        Bundle args = getArguments();
        if (args != null)
            onArgumentsRead(args);
    }

    protected void onArgumentsRead(@NonNull Bundle args) {

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cleared here so that a fragment whose view is being created again, for example when it
        // returns from the back stack, can navigate again.
        transitioning = false;

        if (savedInstanceState != null) {
            // A recreated instance gets its container id back from the key written in
            // onSaveInstanceState, because NavigationOptions sets the field only on the original
            // instance.
            setContainerId(savedInstanceState.getInt("ARG_KEY_CONTAINER"));
        }
        // resumed is false on the first creation and true only if this instance already ran
        // onResume, for example when it comes back from the back stack.
        restoreState(savedInstanceState, new FragmentArguments(resumed, viewReused));
    }

    protected void restoreState(Bundle savedInstanceState, FragmentArguments args) {
    }

    public String getBackStackName() {
        return backStackName;
    }

    public void setBackStackName(@Nullable String backStackName) {
        this.backStackName = backStackName;
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends BaseFragment> loadClass(String className)
            throws ClassNotFoundException {
        // The cast is not checked at run time, so callers must pass the name of a BaseFragment
        // subclass.
        return (Class<? extends BaseFragment>) Class.forName(className);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (CrashlyticsHelper.isEnabled()) {
            // getTitle receives activity, which is null if attached to a host that is not an
            // ActivityContext.
            CrashlyticsHelper.trackScreen(getScreenName(), this.screenTitle, this.trackScreen, getTitle(activity));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Never reset to false, so once resumed it stays true for the life of the instance.
        resumed = true;
    }

    public void onOtherFragmentTransition(BaseFragment toFragment, boolean backStack) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ARG_KEY_CONTAINER", getContainerId());
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int viewId) {
        // Returns null while the fragment has no view, that is before onCreateView or after
        // onDestroyView; the cast is unchecked, so a wrong T fails at the caller.
        return view != null ? (T) (view.findViewById(viewId)) : null;
    }

    public ActivityContext getHostActivity() {
        return activity;
    }

    @Nullable
    public List<Fragment> getChildFragments() {
        try {
            // getHost is null when the fragment is not attached, and in that case
            // getChildFragmentManager is not called; any exception is logged and null returned.
            if (getHost() != null)
                return getChildFragmentManager().getFragments();
        } catch (Exception ex) {
            Logger.printError(ex);
        }
        return null;
    }

    @Override
    protected boolean handleBackPressedDefault() {
        // Children are asked in list order and the first one that handles the press ends the
        // search; with no handler, false lets the default continue.
        List<Fragment> childFragments = getChildFragments();
        if (childFragments != null && childFragments.size() > 0) {

            for (Fragment fragment : childFragments) {
                if (fragment instanceof ModularFragment) {
                    if (((ModularFragment) fragment).dispatchBackPressed())
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean handleNavigateUpDefault() {
        // Same order as back handling: the first child fragment that handles the up press wins.
        List<Fragment> childFragments = getChildFragments();
        if (childFragments != null && childFragments.size() > 0) {
            for (Fragment fragment : childFragments) {

                if (fragment instanceof ModularFragment) {
                    if (((ModularFragment) fragment).dispatchNavigateUp())
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Set by performNavigation and cleared only in onActivityCreated, so any further navigation
     * from this view lifetime is logged and ignored.
     */
    private boolean transitioning;

    public void goBack() {
        if (activity != null)
            activity.onBackPressed();
    }

    public void navigateTo(Class<? extends Fragment> fragmentClass, Bundle args) {
        // Defaults to the fragment manager this fragment belongs to, so the new screen replaces
        // this one within the same manager.
        performNavigation(fragmentClass, args, new NavigationOptions()
                .setFragmentManager(getFragmentManager())
                .setType(NavigationOptions.Direction.FORWARD));
    }

    /**
     * options must be non-null here, because performNavigation reads its fragment manager without
     * a null check.
     */
    public void navigateTo(Class<? extends Fragment> fragmentClass, Bundle args, NavigationOptions options) {
        performNavigation(fragmentClass, args, options);
    }

    public void navigateTo(Fragment fragment) {
        performNavigation(fragment, new NavigationOptions()
                .setFragmentManager(getFragmentManager())
                .setType(NavigationOptions.Direction.FORWARD));
    }

    public void navigateTo(Fragment fragment, NavigationOptions options) {
        performNavigation(fragment, options);
    }

    /**
     * The host must be an ActivityContext, since activity is used without a null check.
     */
    private void performNavigation(
            Class<? extends Fragment> fragmentClass,
            Bundle args,
            NavigationOptions options) {


        if (transitioning) {
            Logger.warn("Inactive Fragment calling performTransition");
            return;
        }

        transitioning = true;

        // Fills in this fragment's manager only when the caller left it empty, so an explicitly
        // chosen manager is kept.
        if (options.getFragmentManager() == null)
            options.setFragmentManager(getFragmentManager());

        // The container id passed on is this fragment's own, so the target replaces this fragment
        // in place.
        activity.showFragmentWithOptions(getContainerId(), fragmentClass, args, options);

    }

    private void performNavigation(Fragment fragment, NavigationOptions options) {


        if (transitioning) {
            Logger.warn("Inactive Fragment calling performTransition");
            return;
        }

        // Unlike the class-based overload, null options are accepted here and replaced by
        // defaults.
        if (options == null)
            options = new NavigationOptions();

        transitioning = true;

        if (options.getFragmentManager() == null)
            options.setFragmentManager(getFragmentManager());

        activity.performTransition(getContainerId(), fragment, options);
    }

    @Override
    public void onDestroyView() {

        try {
            // The view is cached only when the host is known, retaining is on, keepView is off, a
            // view exists and the fragment is not being removed.
            if (getHostActivity() != null && retainView && !keepView && view != null && !isRemoving()) {

                ViewParent parent = view.getParent();

                if (parent != null && parent instanceof ViewManager) {
                    final View viewToRemove = view;
                    // The detach is posted to the view's message queue rather than done inside
                    // this callback; a failure there is only logged.
                    viewToRemove.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((ViewManager) parent).removeView(viewToRemove);
                            } catch (Exception ex) {
                                Logger.printError(ex);
                            }
                        }
                    });
                }

                // The cache entry lives until the next onCreateView or an explicit releaseView
                // clears it.
                cachedView = new WeakReference<>(view);
                getHostActivity().trackView(cachedView);
            }
        } catch (Exception ex) {
            Logger.printError(ex);
            // On any failure the cache is dropped, so the next onCreateView inflates a fresh view.
            releaseView();
        }


        keepView = false;
        // Cleared so that findView returns null until onCreateView supplies a view again.
        view = null;
        super.onDestroyView();
    }

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setRetainView(boolean retainView) {
        this.retainView = retainView;
    }

    public boolean isRetainView() {
        return retainView;
    }

    /**
     * Does nothing when no view is cached; otherwise it unregisters the reference from the host
     * and clears it, so the view can no longer be reused.
     */
    public void releaseView() {
        if (cachedView != null) {
            if (getHostActivity() != null)
                getHostActivity().untrackView(cachedView);

            cachedView.clear();
            cachedView = null;
        }
    }


    /**
     * Called for both the outgoing and the incoming fragment; returning true means this fragment
     * set the transaction's animation itself, and NavigationOptions then skips its default.
     */
    public boolean onTransition(
            @NonNull ActivityContext activity,
            @NonNull NavigationOptions options,
            @NonNull FragmentTransaction transaction,
            @Nullable Fragment fromFragment,
            @Nullable Fragment toFragment) {
        return false;
    }

    public void onTransitionEnd() {
    }


    /**
     * First asks the parent to remove the view normally. If a parent is still set but no longer
     * lists the view as a child, the private mParent field is cleared by reflection; reflection
     * errors go to the catch in onCreateView, which discards the view.
     */
    private static void detachFromParent(@NonNull View view) throws NoSuchFieldException, IllegalAccessException {
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
            parent = view.getParent();
        }

        // verify that the view does not have a parent still and is not in its list of children
        if (parent != null && parent instanceof ViewGroup && ((ViewGroup) parent).indexOfChild(view) == -1) {
            // make sure our parent is null
            Field parentField = View.class.getDeclaredField("mParent");

            parentField.setAccessible(true);
            parentField.set(view, null);
        }

    }

}
