package com.lorlazo.app;

import android.content.Context;

import com.zenrirex.app.managed.CustomManagedFragment;

public abstract class MainActivityFragment
  extends CustomManagedFragment
{
  protected MainActivity mainActivity;

  @Override
  public void onAttach(Context activity)
  {
    super.onAttach(activity);

    if ((activity instanceof MainActivity)) {
      this.mainActivity = ((MainActivity)activity);
    }

    setHasOptionsMenu(true);
    setHasBackButton(true);
  }

  public boolean hasCustomBackBehavior() {
    return false;
  }
}
