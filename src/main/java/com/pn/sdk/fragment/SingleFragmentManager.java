/*
 * Adds SDK fragments into one container and keeps its own list of the fragments it has shown and
 * not yet removed. That list's size lets callers decide when the last screen has gone and the
 * activity should finish.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the SDK's fragments in one container and counts those still shown.
 */
public class SingleFragmentManager {
    private final FrameLayout container;
    private final FragmentManager fragmentManager;
    /**
     * Counts only fragments added through show and not yet passed to removeFragment; pops from the
     * back stack do not change it.
     */
    private final List<BaseFragment> fragments = new ArrayList<>();

    public SingleFragmentManager(FrameLayout container, FragmentManager fragmentManager) {
        this.container = container;
        this.fragmentManager = fragmentManager;
    }

    public void show(Class<? extends BaseFragment> fragmentClass, Bundle args, boolean addToBackStack) {
        // Created through the FragmentManager's factory so the fragment can be recreated the same
        // way later; the class needs a public no-argument constructor.
        BaseFragment fragment = (BaseFragment) fragmentManager.getFragmentFactory()
                .instantiate(fragmentClass.getClassLoader(), fragmentClass.getName());
        fragment.setArguments(args);
        // Set before commit, so the fragment already has its manager when onCreateView runs.
        fragment.setSingleFragmentManager(this);
        FragmentTransaction transaction = fragmentManager.beginTransaction().add(container.getId(), fragment);
        if (addToBackStack) {
            // The class name is the back-stack entry name, so entries for the same screen type
            // share one name.
            transaction.addToBackStack(fragmentClass.getName());
        }
        // commit is asynchronous, but the fragment is counted at once, so getFragmentNum includes
        // it before it is attached.
        transaction.commit();
        fragments.add(fragment);
    }

    public void removeFragment(BaseFragment fragment) {
        // Removing a fragment this manager never added leaves the count unchanged, but the remove
        // transaction is still committed.
        fragments.remove(fragment);
        fragmentManager.beginTransaction().remove(fragment).commit();
    }

    public int getFragmentNum() {
        return fragments.size();
    }

    /**
     * Assumes the container was created with the activity itself as its context, because the cast
     * fails for any other context.
     */
    public void finishActivity() {
        ((Activity) container.getContext()).finish();
    }
}
