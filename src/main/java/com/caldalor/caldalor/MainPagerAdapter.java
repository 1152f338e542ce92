/*
 * Supplies MainActivity's ViewPager with a fixed two pages, creating a fresh fragment whenever
 * FragmentPagerAdapter asks for a position.
 */
package com.caldalor.caldalor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

// MainActivity's pages, in the order of its tabs: Contacts, Chats.
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the inbox, which with a count of 2 maps 0 to contacts
        // and 1 to chats.
        return position == 0 ? new ContactsFragment() : new InboxFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
