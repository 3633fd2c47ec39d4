package android.support.v4.a;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stands for the support library's FragmentStatePagerAdapter
 * (android.support.v4.app.FragmentStatePagerAdapter) under its shortened name: a support-v4
 * PagerAdapter whose pages are framework fragments (u) added to and removed from the container
 * through the fragment manager it is given. The pager's calls go to the short names (getItem a(int),
 * getItemPosition a(Object), destroyItem a(ViewGroup, int, Object), getCount b(), getPageTitle c(int)).
 */
public abstract class as extends PagerAdapter {

    private final FragmentManager manager;
    private FragmentTransaction transaction;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment primary;

    public as(ag fm) {
        manager = fm.manager;
    }

    /** getItem: the page fragment for a position */
    public abstract u a(int position);

    /** getCount */
    public abstract int b();

    /** getItemPosition */
    public int a(Object object) {
        return super.getItemPosition(object);
    }

    /** getPageTitle */
    public CharSequence c(int position) {
        return super.getPageTitle(position);
    }

    /** destroyItem: removes the page's fragment */
    public void a(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = manager.beginTransaction();
        }
        fragments.set(position, null);
        transaction.remove((Fragment) object);
    }

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return c(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        if (transaction == null) {
            transaction = manager.beginTransaction();
        }
        Fragment fragment = a(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            manager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
