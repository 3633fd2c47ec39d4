/*
 * Supplies the layout dialog's pager with one page per layout mode enabled in the library config.
 * getCount decides, once, which modes get pages and at which positions. The other methods use
 * those cached positions to translate between positions, modes, page fragments and tab icons. Page
 * fragments are created on demand and kept in fields so saveSelections can reach every page that
 * was built.
 */
package org.renvaren.app.android.scripture.layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.Layouts;
import org.renvaren.app.lib.core.model.Library;

public class LayoutPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    private Library library;
    private SinglePaneFragment singlePaneFragment;
    private TwoPaneFragment twoPaneFragment;
    private InterlinearFragment interlinearFragment;
    /**
     * Page position of each mode; -1 means the mode is disabled or getCount has not run yet.
     */
    private int singlePanePosition = -1;
    private int twoPanePosition = -1;
    private int interlinearPosition = -1;
    /**
     * -1 until getCount first runs; the count and positions are never recomputed afterwards, even
     * if setLibrary is called again.
     */
    private int count = -1;

    public LayoutPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    /**
     * POSITION_NONE tells the pager to drop and rebuild every page when notifyDataSetChanged is
     * called.
     */
    @Override
    public int getItemPosition(Object object) {
        // Always recreate the pages
        return POSITION_NONE;
    }
    private Library getLibrary() {
        return library;
    }

    /**
     * Any mode other than verse-by-verse and two-pane maps to the single-pane position, and the
     * result is -1 when that mode's page is disabled.
     */
    public int getPositionForMode(LayoutMode mode) {
        int position;
        switch (mode) {
            case VERSE_BY_VERSE:
                position = interlinearPosition;
                break;
            case TWO_PANE:
                position = twoPanePosition;
                break;
            default:
                position = singlePanePosition;
                break;
        }

        return position;
    }
    /**
     * The position is matched against the cached positions; a position that matches none gives
     * null.
     */
    @Override
    public Fragment getItem(int position) {

        BaseFragment fragment = null;
        if (position == singlePanePosition) {
            // Let's reuse the fragment
            if (singlePaneFragment == null) {
                singlePaneFragment = SinglePaneFragment.newInstance(library);
            }
            fragment = singlePaneFragment;
       } else if (position == twoPanePosition) {
            // Let's reuse the fragment
            if (twoPaneFragment == null) {
                twoPaneFragment = TwoPaneFragment.newInstance(library);
            }
            fragment = twoPaneFragment;
        } else if (position == interlinearPosition) {
            // Let's reuse the fragment
            if (interlinearFragment == null) {
                interlinearFragment = InterlinearFragment.newInstance(library);
            }
            fragment = interlinearFragment;
        }

        if (fragment != null) {
            // Reapplies the library each time, since a reused fragment may have been made before
            // setLibrary changed it.
            fragment.setLibrary(library);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    public void setLibrary(Library library) {
        this.library = library;
    }

    /**
     * Pages follow a fixed order, single pane, two pane, verse by verse, skipping disabled modes.
     * With two-pane disabled, single pane gets 0, verse by verse gets 1, and the count is 2. A
     * null library caches a count of 0.
     */
    @Override
    public int getCount() {
        if (count < 0) {
            count = 0;
            Library library = getLibrary();

            if (library != null) {
                Layouts layouts = library.getConfig().getLayouts();
                if (layouts.getSelection(LayoutMode.SINGLE_PANE).isEnabled()) {
                    singlePanePosition = count;
                    count++;
                } else {
                    singlePanePosition = -1;
                }
                if (layouts.getSelection(LayoutMode.TWO_PANE).isEnabled()) {
                    twoPanePosition = count;
                    count++;
                } else {
                    twoPanePosition = -1;
                }
                if (layouts.getSelection(LayoutMode.VERSE_BY_VERSE).isEnabled()) {
                    interlinearPosition = count;
                    count++;
                } else {
                    interlinearPosition = -1;
                }
            }
        }

        return count;
    }

    /**
     * The dark theme uses the white icon variants; an unmatched position returns 0.
     */
    @Override
    public int getPageIconResId(int position) {
        int resId = 0;
        boolean dark = (library.getConfig().getTheme().equals("Dark"));
        if (position == singlePanePosition) {
            resId = (dark ? R.drawable.ic_layout_single_pane_white : R.drawable.ic_layout_single_pane);
        } else if (position == twoPanePosition) {
            resId = (dark ? R.drawable.ic_layout_two_pane_white : R.drawable.ic_layout_two_pane);
        } else if (position == interlinearPosition) {
            resId = (dark ? R.drawable.ic_layout_interlinear_white : R.drawable.ic_layout_interlinear);
        }

        return resId;
    }

    /**
     * Titles are empty; the tabs show the icons from getPageIconResId instead.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    /**
     * Only pages that getItem has created are saved, so a mode whose page was never built keeps
     * its stored selection.
     */
    public void saveSelections()
    {
        if (singlePaneFragment != null) {
            singlePaneFragment.saveSelection();
        }
        if (twoPaneFragment != null) {
            twoPaneFragment.saveSelection();
        }
        if (interlinearFragment != null) {
            interlinearFragment.saveSelection();
        }
    }

    /**
     * A position that matches no page falls back to single pane.
     */
    public LayoutMode getModeForPosition(int position) {
        LayoutMode mode = LayoutMode.SINGLE_PANE;
        if (position == singlePanePosition) {
            mode = LayoutMode.SINGLE_PANE;
        } else if (position == twoPanePosition) {
            mode = LayoutMode.TWO_PANE;
        } else if (position == interlinearPosition) {
            mode = LayoutMode.VERSE_BY_VERSE;
        }

        return mode;
    }
}
