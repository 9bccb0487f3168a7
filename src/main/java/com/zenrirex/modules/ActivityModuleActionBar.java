/*
 * Keeps the action bar's title, subtitle and Up button in step with the activity's current
 * fragment each time the options menu is built, and sends the Up button to the activity's
 * navigate-up handling. The fragment's title and subtitle take priority. When the fragment gives
 * no title, the module's own title is used, and any earlier subtitle is cleared when the fragment
 * gives none.
 */
package com.zenrirex.modules;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrirex.app.ActivityContext;
import com.zenrirex.app.BaseFragment;
import com.zenrirex.app.modular.ActivityModule;

public class ActivityModuleActionBar
    extends ActivityModule
{
    private String title;
    private int titleResId;

    /**
     * The base module receives null here; both callbacks below check getActivity for null before
     * using it.
     */
    protected ActivityModuleActionBar()
    {
        super(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu)
    {
        // The cast requires the hosting activity to be an ActivityContext.
        ActivityContext activityContext = (ActivityContext)getActivity();
        if (activityContext != null)
        {
            ActionBar actionBar = activityContext.getSupportActionBar();
            boolean foundTitle = false;
            boolean foundSubtitle = false;
            boolean showIndicator = false;
            BaseFragment currentFragment = activityContext.getCurrentFragment();
            // A missing or detached fragment supplies nothing, so the fallbacks below apply and
            // the Up button is turned off.
            if (currentFragment != null && !currentFragment.isDetached())
            {
                String temp = currentFragment.getTitle(activityContext);
                if (temp != null)
                {
                    activityContext.setTitle(temp);
                    foundTitle = true;
                }

                temp = currentFragment.getSubtitle(activityContext);
                // A subtitle is applied only when an action bar exists; with no action bar,
                // foundSubtitle stays false but nothing is cleared either.
                if (temp != null && actionBar != null)
                {
                    actionBar.setSubtitle(temp);
                    foundSubtitle = true;
                }

                // Up is shown only when the fragment asks for it through isHomeUpEnabled.
                showIndicator = currentFragment.isHomeUpEnabled();
            }
            if (!foundTitle)
            {
                // Fall back to the module's own title
                if (this.title != null)
                {
                    activityContext.setTitle(this.title);
                }
                else if (this.titleResId != 0)
                {
                    // When no title string is set, titleResId is used; it is 0 unless assigned
                    // elsewhere, and then the activity keeps its title.
                    activityContext.setTitle(this.titleResId);
                }
            }
            if (actionBar != null)
            {
                if (!foundSubtitle)
                {
                    // Clear any earlier subtitle
                    actionBar.setSubtitle(null);
                }
                if (showIndicator)
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
                else
                {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        ActivityContext activityContext = (ActivityContext)getActivity();
        switch (item.getItemId())
        {
            // Up goes to the activity's onSupportNavigateUp; the base module gets the item only
            // when there is no activity.
            case android.R.id.home:
            {
                if (activityContext != null)
                {
                    activityContext.onSupportNavigateUp();
                    handled = true;
                }
                else
                {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }
            default:
            {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }
}
