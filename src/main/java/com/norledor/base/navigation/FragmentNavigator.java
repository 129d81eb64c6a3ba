/*
 * Swaps the fragment shown in one container of a FragmentActivity, optionally recording the swap
 * on the back stack.
 */
package com.norledor.base.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class FragmentNavigator {

    private FragmentActivity activity;
    private int containerId;
    private FragmentManager fragmentManager;

    public FragmentNavigator(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;

        fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * With addToBackStack true, pressing back reverses the replace and restores the previous
     * fragment; with false, the old fragment is removed for good. commit schedules the transaction
     * rather than running it at once.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        if (activity.getSupportFragmentManager() != null) {
            if (addToBackStack) {
                fragmentManager
                        .beginTransaction()
                        .replace(containerId, fragment)
                        .addToBackStack(null)
                        .commit();
            } else {
                fragmentManager
                        .beginTransaction()
                        .replace(containerId, fragment)
                        .commit();
            }
        }
    }
}
