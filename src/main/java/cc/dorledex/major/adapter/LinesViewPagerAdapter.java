/*
 * Serves a fixed set of fragments to a ViewPager: the constructor copies the given fragments into
 * the adapter's own list, and each page position returns the fragment at that same index.
 */
package cc.dorledex.major.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class LinesViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();
    public LinesViewPagerAdapter(FragmentManager fm,List<Fragment> list) {
        super(fm);
        // The fragments are copied, so later changes to the caller's list don't change the pages;
        // a null list throws here, because addAll needs a collection.
        this.fragments.addAll(list);
    }



    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments !=null?fragments.size():0;
    }
}
