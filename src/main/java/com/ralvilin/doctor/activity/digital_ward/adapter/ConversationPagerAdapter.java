/*
 * Serves pages straight from a fragment list that the caller supplies.
 */
package com.ralvilin.doctor.activity.digital_ward.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments, one page each, in list order.
 */
public class ConversationPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public ConversationPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is used as given, so list order is page order.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list yields zero pages instead of throwing.
        return fragments == null ? 0 : fragments.size();
    }
}
