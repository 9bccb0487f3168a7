/*
 * Ties a DrawerLayout to the action bar. It finds which drawers the layout has by gravity and sets
 * their shadows and the toggle. On each options-menu build it locks or unlocks each drawer, sets
 * the title and subtitle, and chooses between the hamburger and the Up arrow. setup must run
 * before the lifecycle and menu methods, which use the layout, toggle and handler it creates.
 * Drawer open and close events post menu rebuilds to the handler, and closingByAction carries a
 * close through a configuration change.
 */
package com.zenrirex.modules;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenrirex.app.ActivityContext;
import com.zenrirex.app.BaseFragment;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.util.Logger;

@SuppressLint("RtlHardcoded")
public class ActivityModuleActionBarDrawer
    extends ActivityModule
{
    private DrawerLayout drawerLayout;
    private DrawerToggle drawerToggle;
    private DrawerStateListener drawerCallback;

    private String title;
    private Integer titleResId = null;

    /**
     * Start and end drawers are looked up first; left and right are looked up only when neither
     * exists, so at most one of the two pairs is ever flagged.
     */
    private boolean hasStartDrawer;
    private boolean hasEndDrawer;
    private boolean hasLeftDrawer;
    private boolean hasRightDrawer;
    private Integer shadowResId;
    private boolean isRtl;

    /**
     * Set by closeAllDrawers only when a drawer was open, and cleared on the handler after a
     * drawer closes; onConfigurationChanged reads it to repeat the close.
     */
    private boolean closingByAction;
    /**
     * Created in setup and emptied in onDestroy, so posted menu rebuilds and closes do not run
     * after the module is destroyed.
     */
    private Handler handler;

    public ActivityModuleActionBarDrawer(ActivityContext activityContext, DrawerLayout drawerLayout, Integer shadowResId, String title)
    {
        super(activityContext);

        this.title = title;

        setup(activityContext, drawerLayout, shadowResId);
    }

    public interface DrawerStateListener
    {
        void onDrawerOpened(View drawer);
        void onDrawerClosed(View drawer);
    }

    public void setup(final ActivityContext activityContext, DrawerLayout drawerLayout, Integer shadowResId)
    {
        handler = new Handler();

        this.drawerLayout = drawerLayout;
        this.shadowResId = shadowResId;

        this.hasStartDrawer = ActivityModuleActionBarDrawer.findDrawerByGravity(drawerLayout, Gravity.START) != null;
        this.hasEndDrawer = ActivityModuleActionBarDrawer.findDrawerByGravity(drawerLayout, Gravity.END) != null;
        if (!this.hasStartDrawer && !this.hasEndDrawer)
        {
            this.hasLeftDrawer = ActivityModuleActionBarDrawer.findDrawerByGravity(drawerLayout, Gravity.LEFT) != null;
            this.hasRightDrawer = ActivityModuleActionBarDrawer.findDrawerByGravity(drawerLayout, Gravity.RIGHT) != null;
        }
        // Read here and again on each configuration change; DrawerToggle reads it to decide how
        // the arrow is drawn.
        this.isRtl = ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL;

        this.drawerToggle = new DrawerToggle(activityContext, drawerLayout, 0, 0);
        // Adding the toggle as a listener is what routes slide, open and close events into
        // DrawerToggle.
        drawerLayout.addDrawerListener(this.drawerToggle);

        // Must come after drawerToggle is created, because updateDrawerShadows calls
        // resetIndicator on it.
        updateDrawerShadows();
    }

    /**
     * The shadow goes on the start drawer in LTR, on the end drawer in RTL, and on a left drawer
     * in either direction. When shadowResId is null no shadow is set, but the indicator is still
     * reset.
     */
    private void updateDrawerShadows()
    {
        // Reset shadows
        if (shadowResId != null)
        {
            if (!isRtl)
            {
                // LTR
                if (hasStartDrawer)
                {
                    drawerLayout.setDrawerShadow(shadowResId, Gravity.START);
                }
            }
            else
            {
                // RTL
                if (hasEndDrawer)
                {
                    drawerLayout.setDrawerShadow(shadowResId, Gravity.END);
                }
            }
            if (hasLeftDrawer)
            {
                drawerLayout.setDrawerShadow(shadowResId, Gravity.LEFT);
            }
        }

        // Fix arrow direction
        drawerToggle.resetIndicator();
    }

    @Override
    public void onDestroy()
    {
        // Drops every pending post, including menu rebuilds from drawer events and any close
        // posted by onConfigurationChanged.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
        // Direction and shadows are recomputed after each configuration change, so a direction
        // switch also re-pins the arrow through resetIndicator.
        isRtl = ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL;
        updateDrawerShadows();

        // Finish closing the drawers if a close was in progress
        if (closingByAction)
        {
            // Posted rather than run inline, so the close happens on a later pass of the handler.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    closeAllDrawers();
                }
            });
        }
    }


    /**
     * The toggle sees the item first, so while the drawer indicator is on, Home opens or closes a
     * drawer. Home navigates up only when the toggle declines it. Any other item closes all
     * drawers and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        ActivityContext activityContext = (ActivityContext)getActivity();
        if (activityContext == null)
        {
            // Do nothing
        }
        else if (drawerToggle.onOptionsItemSelected(item))
        {
            handled = true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            closeAllDrawers();
            activityContext.onSupportNavigateUp();
            handled = true;
        }
        else
        {
            closeAllDrawers();
            handled = false;
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu)
    {
        ActivityContext activityContext = (ActivityContext)getActivity();
        if (activityContext != null)
        {
            ActionBar actionBar = activityContext.getSupportActionBar();
            if (actionBar != null)
            {
                // Handle current fragment
                boolean foundTitle = false;
                boolean foundSubtitle = false;
                boolean showIndicator = false;
                BaseFragment currentFragment = activityContext.getCurrentFragment();
                if (currentFragment != null && !currentFragment.isDetached())
                {
                    // A fragment can set ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE in its arguments to
                    // keep the hamburger even when it asks for Up.
                    boolean forceMenuButton =
                        currentFragment.getArguments() != null &&
                        currentFragment.getArguments().getBoolean("ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE");

                    String temp = currentFragment.getTitle(activityContext);
                    if (temp != null)
                    {
                        activityContext.setTitle(temp);
                        foundTitle = true;
                    }

                    temp = currentFragment.getSubtitle(activityContext);
                    if (temp != null)
                    {
                        actionBar.setSubtitle(temp);
                        foundSubtitle = true;
                    }

                    showIndicator = !forceMenuButton && currentFragment.isHomeUpEnabled();
                }
                // While any drawer is open, the module's title replaces the fragment's; when
                // titleResId is set it is preferred over the string.
                if (!foundTitle || isAnyDrawerOpen())
                {
                    // Fall back to the module's own title
                    if (this.titleResId != null)
                    {
                        activityContext.setTitle(this.titleResId);
                    }
                    else if (this.title != null)
                    {
                        activityContext.setTitle(this.title);
                    }
                }
                if (!foundSubtitle)
                {
                    // Clear any earlier subtitle
                    actionBar.setSubtitle(null);
                }

                // Lock or unlock each drawer
                boolean showIcon = showIndicator;
                // The home button shows when Up is wanted or any existing drawer may open. For
                // example, a layout with only a start drawer and the default canOpenDrawer shows
                // it even for a fragment without Up.
                if (hasStartDrawer)
                {
                    if (canOpenDrawer(Gravity.START))
                    {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                        showIcon = true;
                    }
                    else
                    {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                    }
                }
                if (hasEndDrawer)
                {
                    if (canOpenDrawer(Gravity.END))
                    {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                        showIcon = true;
                    }
                    else
                    {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                    }
                }
                if (hasLeftDrawer)
                {
                    if (canOpenDrawer(Gravity.LEFT))
                    {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                        showIcon = true;
                    }
                    else
                    {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
                    }
                }
                if (hasRightDrawer)
                {
                    if (canOpenDrawer(Gravity.RIGHT))
                    {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                        showIcon = true;
                    }
                    else
                    {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
                    }
                }

                // Show icon if hamburger or indicator
                if (showIcon)
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
                else
                {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }

                // Show indicator if not hamburger
                if (showIndicator)
                {
                    // Turning the drawer indicator off makes the toggle show the Up arrow, and the
                    // toggle then no longer consumes Home in onOptionsItemSelected, so Home
                    // navigates up.
                    drawerToggle.setDrawerIndicatorEnabled(false);
                }
                else
                {
                    drawerToggle.setDrawerIndicatorEnabled(true);
                }
            }
        }
    }

    /**
     * Only drawers found at setup are checked, so isDrawerOpen is never asked about a gravity the
     * layout lacks.
     */
    private boolean isAnyDrawerOpen()
    {
        return
            (hasStartDrawer && drawerLayout.isDrawerOpen(Gravity.START)) ||
            (hasEndDrawer && drawerLayout.isDrawerOpen(Gravity.END)) ||
            (hasLeftDrawer && drawerLayout.isDrawerOpen(Gravity.LEFT)) ||
            (hasRightDrawer && drawerLayout.isDrawerOpen(Gravity.RIGHT));
    }

    /**
     * Hook for subclasses: returning false for a gravity locks that drawer closed on the next menu
     * build. The default lets every drawer open.
     */
    protected boolean canOpenDrawer(int drawerGravity)
    {
        return true;
    }

    /**
     * Rebuilds the menu on the handler after each open and close, so the title, lock and icon
     * rules above follow the new drawer state, then forwards the event to drawerCallback when one
     * is set.
     */
    private class DrawerToggle
        extends ActionBarDrawerToggle
    {
        public DrawerToggle(
            ActivityContext context, DrawerLayout drawerLayout, int openResId, int closeResId)
        {
            super(context, drawerLayout, openResId, closeResId);
        }

        @Override
        public void onDrawerClosed(final View drawer)
        {
            // closingByAction is cleared only after a close finishes, so a configuration change
            // that arrives mid-close still repeats the close.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    closingByAction = false;
                    if (getActivity() != null)
                    {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });

            if (drawerCallback != null)
            {
                drawerCallback.onDrawerClosed(drawer);
            }
        }

        @Override
        public void onDrawerOpened(View drawer)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                    {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });

            if (drawerCallback != null)
            {
                drawerCallback.onDrawerOpened(drawer);
            }
        }

        /**
         * In RTL the arrow is pinned to its closed position by passing offset 0 to the base slide
         * handler, because onDrawerSlide ignores RTL slides; in LTR nothing is done.
         */
        public void resetIndicator()
        {
            if (isRtl)
            {
                // Fix up the drawable so it's off
                super.onDrawerSlide(null, 0);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
            if (!isRtl)
            {
                // LEFT-TO-RIGHT only: let the base class handle
                super.onDrawerSlide(drawerView, slideOffset);
            }
            // RIGHT-TO-LEFT: do nothing since this is fixed up in resetIndicator()
        }
    }

    /**
     * openDrawer and closeDrawer log and swallow any exception from the layout, such as one for a
     * gravity that has no drawer.
     */
    public void openDrawer(int gravity)
    {
        try
        {
            drawerLayout.openDrawer(gravity);
        }
        catch (Exception error)
        {
            Logger.printError(error);
        }
    }

    public void closeDrawer(int gravity)
    {
        try
        {
            drawerLayout.closeDrawer(gravity);
        }
        catch (Exception error)
        {
            Logger.printError(error);
        }
    }

    /**
     * Sets the flag before closing so a configuration change mid-close can finish the job. With
     * no drawer open no close follows to clear it, so it is not set.
     */
    public void closeAllDrawers()
    {
        closingByAction = isAnyDrawerOpen();
        drawerLayout.closeDrawers();
    }

    /**
     * Returns true only when it closed an open drawer; unlike closeAllDrawers, it leaves
     * closingByAction unchanged.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean result = false;
        if (isAnyDrawerOpen())
        {
            drawerLayout.closeDrawers();
            result = true;
        }
        return result;
    }

    /**
     * Returns the first child whose layout gravity equals the given value exactly. START and LEFT
     * are different values, so a drawer declared with start is not found by LEFT. Every child is
     * cast to DrawerLayout.LayoutParams.
     */
    public static View findDrawerByGravity(DrawerLayout drawerLayout, int gravity) {
        for (int i = 0, N = drawerLayout.getChildCount(); i < N; i++) {
            final View child = drawerLayout.getChildAt(i);
            final DrawerLayout.LayoutParams lp = ((DrawerLayout.LayoutParams) child.getLayoutParams());
            if (lp.gravity == gravity) {
                return child;
            }
        }
        return null;
    }
}
