package android.support.v4.a;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands for the support library's DialogFragment (android.support.v4.app.DialogFragment), whose
 * shortened name the code never shows (BaseDialogFragment extends it). It is a framework
 * android.app.DialogFragment: each framework callback calls the short name, and the short name's
 * body calls the framework implementation, so super calls still reach it.
 */
public class DialogFragment extends android.app.DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        a(activity);
    }

    /** onAttach */
    public void a(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        e();
    }

    /** onStart */
    public void e() {
        super.onStart();
    }

    /** getActivity */
    public Activity j() {
        return getActivity();
    }

    /** getResources */
    public Resources k() {
        return getResources();
    }

    /** getChildFragmentManager */
    public ag m() {
        return new ag(getChildFragmentManager());
    }

    /** dismiss */
    public void a() {
        dismiss();
    }

    /** getDialog */
    public Dialog b() {
        return getDialog();
    }

    /** setStyle */
    public void a(int style, int theme) {
        setStyle(style, theme);
    }
}
