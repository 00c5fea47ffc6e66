/*
 * Swaps fragments into an activity container through the activity's support FragmentManager.
 * addFragment slides the change in with push and pop animations, while replaceFragment fades it.
 * Both skip a null fragment, optionally record the transaction on the back stack under the given
 * tag and commit allowing state loss. onCreate pops the activity's whole back stack, so creating
 * any subclass clears earlier history.
 */
package com.belvanex.dashboard.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belvanex.dashboard.AppResources;

public class TransactionFragment extends BaseFragment {

    protected void addFragment(int containerId, Fragment fragment, String backStackTag, boolean addToBackStack) {
        if ( fragment == null )
            return;

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AppResources.Animations.push_right_to_left_enter, AppResources.Animations.push_right_to_left_exit,
                AppResources.Animations.pop_left_to_right_enter, AppResources.Animations.pop_left_to_right_exit);
        transaction.replace(containerId, fragment, backStackTag);
        if(addToBackStack)
            transaction.addToBackStack(backStackTag);

        // commitAllowingStateLoss applies the change even after the activity has saved its state,
        // but it may be lost if the activity is restored. A transaction commits only once, so a
        // failure is only logged.
        try {
            // The change applies even after the activity has saved its state, but it may be lost
            // if the activity is restored; a failing commit is only printed.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException illegalStateException) {
            illegalStateException.printStackTrace();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // A null name with POP_BACK_STACK_INCLUSIVE removes every entry, and the pop runs
        // asynchronously when the manager next executes pending transactions.
        getActivity().getSupportFragmentManager().popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
    }
    protected void replaceFragment( int containerId, Fragment fragment, String backStackTag, boolean addToBackStack ) {
        if ( fragment == null )
            return;

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
        transaction.replace( containerId, fragment, backStackTag );
        if ( addToBackStack ) {
            transaction.addToBackStack( backStackTag );
        }

        try {
            // A failing commit is only printed, as in addFragment.
            transaction.commitAllowingStateLoss();
        }
        catch ( IllegalStateException e ) {
            e.printStackTrace();
        }
    }
}
