package com.zenrirex.app.managed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenrirex.app.BaseFragment;
import com.zenrirex.app.NavigationOptions;
import com.zenrirex.util.Logger;

/**
 * A fragment that knows the screen behind it (its back record), so it can go back to it with
 * arguments even when it was shown without a back stack entry.
 */
public abstract class CustomManagedFragment extends BaseFragment {
    private ManagedRBFragmentRecord backRecord;

    /**
     * Every navigation to a managed fragment goes through here: the back record is the options'
     * managed record, else the current fragment; then the fragment replaces the container.
     */
    public static void transition(NavigationOptions options, int containerId, BaseFragment currentFragment,
                                  CustomManagedFragment toFragment, FragmentTransaction transaction,
                                  FragmentManager fragmentManager) {
        toFragment.backRecord = options.getManagedRecord();
        if (toFragment.backRecord == null && currentFragment != null) {
            toFragment.backRecord = new ManagedRBFragmentRecord(currentFragment.getClass().getName(), currentFragment.getArguments());
        }

        if (!options.isAddToBackStack() && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (options.isAddToBackStack() && toFragment.getBackStackName() != null) {
            transaction.addToBackStack(toFragment.getBackStackName());
        }
        transaction.replace(containerId, toFragment);
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            Logger.error("CustomManagedFragment", ex);
        }
    }

    public String getBackClassName() {
        return backRecord != null ? backRecord.className : null;
    }

    public Bundle getBackArguments() {
        return backRecord != null ? backRecord.args : null;
    }

    public boolean isInBackStack(Class<? extends Fragment> fragmentClass) {
        return findBackStackEntry(fragmentClass) != null;
    }

    public void popBackFragment() {
        popBackFragmentWithArgs(null);
    }

    /**
     * Returns to the previous screen, whose arguments get these args.
     */
    public void popBackFragmentWithArgs(Bundle args) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
            Fragment revealed = fragmentManager.findFragmentById(getContainerId());
            if (revealed != null && revealed.getArguments() != null && args != null) {
                revealed.getArguments().putAll(args);
            }
        } else if (getBackClassName() != null) {
            Bundle backArgs = new Bundle();
            if (getBackArguments() != null) {
                backArgs.putAll(getBackArguments());
            }
            if (args != null) {
                backArgs.putAll(args);
            }
            try {
                navigateTo(loadClass(getBackClassName()), backArgs, new NavigationOptions().setAddToBackStack(false));
            } catch (ClassNotFoundException e) {
                Logger.error("CustomManagedFragment", e);
            }
        } else {
            goBack();
        }
    }

    /**
     * Returns to the instance of this class already in the back stack.
     */
    public void showFragment(Class<? extends Fragment> fragmentClass) {
        String name = findBackStackEntry(fragmentClass);
        if (name != null) {
            getFragmentManager().popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Back stack entries are named by the screen name of the fragment they leave.
     */
    private String findBackStackEntry(Class<? extends Fragment> fragmentClass) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || !BaseFragment.class.isAssignableFrom(fragmentClass)) {
            return null;
        }
        try {
            String screenName = ((BaseFragment) fragmentClass.newInstance()).getScreenName();
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                if (screenName.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                    return screenName;
                }
            }
        } catch (Exception ex) {
            Logger.error("CustomManagedFragment", ex);
        }
        return null;
    }
}
