/*
 * Supplies the four intro pages to a ViewPager, each one an IntroFragment built with its page
 * index from 0 to 3.
 */
package com.telredex.phonedrive;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return IntroFragment.newInstance(0);
            case 1:
                return IntroFragment.newInstance(1);
            case 2:
                return IntroFragment.newInstance(2);
            case 3:
                return IntroFragment.newInstance(3);
        }
        return null;
    }

    @Override
    public int getCount() {
        // The pager asks only for positions below this count, so getItem never reaches its null
        // return.
        return 4;
    }
}
