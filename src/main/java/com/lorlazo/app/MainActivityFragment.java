/*
 * Base for the app's screens: on attach it stores the host as MainActivity when it is one, and
 * turns on the options menu and the back button.
 */
package com.lorlazo.app;

import android.content.Context;

import com.zenrirex.app.managed.CustomManagedFragment;

public abstract class MainActivityFragment
  extends CustomManagedFragment
{
  protected MainActivity mainActivity;

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    if ((context instanceof MainActivity)) {
      this.mainActivity = ((MainActivity)context);
    }

    setHasOptionsMenu(true);
    setHasBackButton(true);
  }

  public boolean hasCustomBackBehavior() {
    return false;
  }
}
