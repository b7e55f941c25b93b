/*
 * Pager adapter over two caller-owned lists: fragments supply the pages and their count, and
 * categories supply only the tab titles.
 */
package cc.dorledex.major.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cc.dorledex.major.entity.Category;

import java.util.List;

/**
 * Pages of sub-categories: entry i of fragments shows the goods of entry i of categories, whose
 * name is the tab title. Both lists belong to the caller.
 */
public class CategoryDetailFragAdp extends FragmentStatePagerAdapter {

    private List<Category> categories;
    private List<Fragment> fragments;

    public CategoryDetailFragAdp(FragmentManager fm, List<Category> categories, List<Fragment> fragments) {
        super(fm);
        this.categories = categories;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count comes from fragments alone, and categories may be shorter.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions without a category get an empty title instead of an IndexOutOfBoundsException.
        return position < categories.size() ? categories.get(position).getName() : "";
    }
}
