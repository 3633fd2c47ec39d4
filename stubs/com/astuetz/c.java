package com.astuetz;

/**
 * Stands for the tab strip's icon interface (com.astuetz.PagerSlidingTabStrip.IconTabProvider) under
 * its shortened name: the strip asks getPageIconResId, which the short name b_ answers.
 */
public interface c extends PagerSlidingTabStrip.IconTabProvider {

    /** getPageIconResId */
    int b_(int position);

    @Override
    default int getPageIconResId(int position) {
        return b_(position);
    }
}
