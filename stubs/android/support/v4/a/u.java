package android.support.v4.a;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands for the support library's Fragment (android.support.v4.app.Fragment) under its shortened
 * name. It is a framework android.app.Fragment: each framework callback calls the short name, and
 * the short name's body calls the framework implementation, so super calls still reach it.
 */
public class u extends android.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        r();
    }

    /** onResume */
    public void r() {
        super.onResume();
    }

    /** getActivity */
    public Activity j() {
        return getActivity();
    }
}
