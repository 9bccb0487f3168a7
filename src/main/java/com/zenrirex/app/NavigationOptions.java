/*
 * Mutable builder that describes one fragment navigation: the animation direction, whether to push
 * a back stack entry, which FragmentManager to use and an optional managed record. The defaults
 * are FORWARD with the back stack on, and a null manager means the activity's support fragment
 * manager. performTransition, called by ActivityContext, replaces the container's fragment in one
 * transaction: either fragment can take over the animation, the back stack entry is named after
 * the outgoing screen, and CustomManagedFragment targets are passed to that class's own
 * transition. A null target instead removes the current fragment from the container.
 */
package com.zenrirex.app;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.app.managed.ManagedRBFragmentRecord;
import com.zenrirex.util.Logger;

public class NavigationOptions {
    @SuppressWarnings("WeakerAccess")
    public enum Direction {FORWARD, BACK, HORIZONTAL, NONE}

    private boolean addToBackStack;
    private Direction type;
    private FragmentManager fragmentManager;
    /**
     * Only stored and returned here; the String overload wraps its class name and arguments in a
     * new record.
     */
    private ManagedRBFragmentRecord managedRecord;

    public NavigationOptions() {
        super();
        addToBackStack = true;
        type = Direction.FORWARD;
    }


    public NavigationOptions setAddToBackStack(boolean addToBackStack) {
        this.addToBackStack = addToBackStack;
        return this;
    }

    public NavigationOptions setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public NavigationOptions setManagedRecord(ManagedRBFragmentRecord record) {
        this.managedRecord = record;
        return this;
    }

    public NavigationOptions setManagedRecord(String className, Bundle args) {
        return setManagedRecord(new ManagedRBFragmentRecord(className, args));
    }

    public NavigationOptions setType(Direction type) {
        this.type = type;
        return this;
    }

    public Direction getType() {
        return type;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

    public ManagedRBFragmentRecord getManagedRecord() {
        return managedRecord;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    void performTransition(ActivityContext activity, @IdRes int containerId, Fragment toFragment) {

        FragmentManager fragmentManager;
        if (getFragmentManager() != null)
            fragmentManager = getFragmentManager();
        else
            fragmentManager = activity.getSupportFragmentManager();

        if (toFragment != null) {
            Fragment fragment = fragmentManager.findFragmentById(containerId);
            BaseFragment currentFragment = null;

            if (fragment instanceof BaseFragment)
                currentFragment = (BaseFragment) fragment;

            // Fragment equality is identity, so only the very same instance counts; in that case
            // no transaction is started.
            if (currentFragment != null && currentFragment.equals(toFragment)) {
                Logger.warn("Trying to go to already active fragment");
                return;
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // The animation is set before replace and commit, because a transaction's transition
            // has to be in place before it is committed.
            applyTransitionAnimation(activity, transaction, currentFragment, toFragment);

            // The target learns its container id so that its own later navigation stays in the
            // same container.
            if (toFragment instanceof BaseFragment) {
                ((BaseFragment) toFragment).setContainerId(containerId);

                // A back stack name is given only when there is an outgoing BaseFragment and the
                // back stack is on; addFragment pushes an entry only when that name exists.
                if (currentFragment != null) {
                    if (isAddToBackStack()) {
                        ((BaseFragment) toFragment).setBackStackName(currentFragment.getScreenName());
                    }

                    // The outgoing fragment is told before the transaction is committed.
                    currentFragment.onOtherFragmentTransition((BaseFragment) toFragment, isAddToBackStack());
                }
            }

            if (toFragment instanceof CustomManagedFragment)
                CustomManagedFragment.transition(this, containerId, currentFragment, (CustomManagedFragment) toFragment, transaction, fragmentManager);
            else
                addFragment(containerId, currentFragment, toFragment, transaction, fragmentManager);
        }
        else {
            // empty current fragment
            Fragment oldFragment = fragmentManager.findFragmentById(containerId);
            // Only a fragment that is added and not already being removed is taken out, which
            // keeps a removal from being started twice.
            if (oldFragment != null && oldFragment.isAdded() && !oldFragment.isRemoving()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                applyTransitionAnimation(activity, transaction, oldFragment, null);

                transaction.remove(oldFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void applyTransitionAnimation(
            @NonNull ActivityContext activity,
            @NonNull FragmentTransaction transaction,
            @Nullable Fragment fromFragment,
            @Nullable Fragment toFragment) {


        // The outgoing fragment is asked first; if it takes over, the incoming fragment is not
        // asked and no default is applied.
        if (fromFragment != null && fromFragment instanceof BaseFragment && ((BaseFragment) fromFragment).onTransition(activity, this, transaction, fromFragment, toFragment))
            return;
        else if (toFragment != null && toFragment instanceof BaseFragment && ((BaseFragment) toFragment).onTransition(activity, this, transaction, fromFragment, toFragment))
            return;

        // Default mapping: FORWARD opens, BACK closes, HORIZONTAL fades and NONE uses no
        // transition.
        switch (type) {
            case FORWARD:
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                break;
            case BACK:
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                break;
            case HORIZONTAL:
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                break;
            case NONE:
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                break;
        }

    }

    private void addFragment(
            int containerId,
            BaseFragment currentFragment,
            Fragment toFragment,
            FragmentTransaction transaction,
            FragmentManager fragmentManager) {
        // With the back stack on but no name, e.g. when nothing was shown before, no entry is
        // pushed. With the back stack off, every entry is popped, e.g. three entries are all
        // cleared and the target becomes the new root.
        String backstackKey = null;
        if (isAddToBackStack()) {
            if (toFragment instanceof BaseFragment)
                backstackKey = ((BaseFragment) toFragment).getBackStackName();
        }
        else if (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (isAddToBackStack() && backstackKey != null)
            transaction.addToBackStack(backstackKey);

        transaction.replace(containerId, toFragment);

        try {
            // Commit allows state loss, so it also runs after the state has been saved, but the
            // change is then not restored; failures are logged, not thrown.
            transaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            Logger.error("RBFragmentTransitionOptions", ex);
        }
    }


}
