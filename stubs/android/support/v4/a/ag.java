package android.support.v4.a;

import android.app.FragmentManager;

/**
 * Stands for the support library's FragmentManager (android.support.v4.app.FragmentManager) under
 * its shortened name: it carries the framework fragment manager to the pager adapter (as).
 */
public class ag {

    final FragmentManager manager;

    public ag(FragmentManager manager) {
        this.manager = manager;
    }
}
