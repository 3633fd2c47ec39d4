/*
 * Shows a dialog whose pager has one tab per enabled layout mode, each page a fragment where the
 * user picks collections for that mode. onCreateView builds the pager, tabs and buttons and opens
 * the tab of the current mode. OK calls saveSelection, which stores the visible tab's mode, has
 * every created page write its picks into the library config, dismisses the dialog, and tells the
 * host activity only if something changed. The host must implement OnLayoutListener, checked in
 * onAttach, and the window is sized in onStart.
 */
package org.renvaren.app.android.scripture.layout;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;

import org.renvaren.app.android.common.fragment.BaseDialogFragment;
import org.renvaren.app.android.common.util.ScreenUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.fragment.OnLayoutListener;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.Layouts;
import org.renvaren.app.lib.core.model.Library;

public class LayoutDialog extends BaseDialogFragment {
    private Library library;
    private ViewPager pager;
    private LayoutPagerAdapter adapter;
    /**
     * Space kept free below the dialog; it is subtracted from the screen height when the window
     * height is chosen.
     */
    private int bottomOffset = 80;

    private OnLayoutListener callback;

    public static LayoutDialog newInstance(Library library) {
        LayoutDialog frag = new LayoutDialog();
        frag.setLibrary(library);
        return frag;
    }

    /**
     * Centers the window and sizes it: width is 90 percent of the screen width but no more than
     * the screen height; height is the screen height less bottomOffset but no more than 350 dp. On
     * a 1080 by 1920 screen the width is min(972, 1920) = 972; on 1920 by 1080 it is min(1728,
     * 1080) = 1080.
     */
    private void applyWindowLayout() {

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        int screenWidth = ScreenUtils.getScreenWidth(getActivity());
        int screenHeight = ScreenUtils.getScreenHeight(getActivity());
        int pad = (int)(screenWidth * .90);
        int width = Math.min(pad, screenHeight);
        int height = Math.min(screenHeight - bottomOffset, ScreenUtils.dpToPx(getActivity(), 350));
        params.width = width;
        params.height = height;
        window.setAttributes(params);

        // When shouldDimBackground returns false, the dim-behind flag is cleared so the screen
        // beneath is not darkened.
        if (!shouldDimBackground()) {
            getDialog().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Falls back to the app library when none was passed to newInstance.
     */
    private Library getLibrary() {
        if (library == null) {
            library = (Library)getAppLibrary();
        }
        return library;
    }
    /**
     * Color.parseColor throws IllegalArgumentException when the configured background-color string
     * cannot be parsed.
     */
    private void applyBackground(View view) {
        view.setBackgroundColor(Color.parseColor(getAppLibrary().getAppConfig().getStylePropertyValue("ui.dialog", "background-color")));
    }
    private void styleTabs(PagerSlidingTabStrip strip) {
        applyTabColors(strip);

        strip.setAllCaps(true);
        strip.setShouldExpand(true);
    }
    private PagerSlidingTabStrip findTabStrip(View view) {
        return (view != null ? (PagerSlidingTabStrip)view.findViewById(R.id.tabs) : null);
    }
    private void applyTabColors(PagerSlidingTabStrip strip) {
        if (strip != null) {
            strip.setBackgroundColor(getStyleColor("ui.layouts.tabs", "background-color"));
            // The dark theme gets a fixed light gray indicator instead of the tabs' style color.
            if (getLibrary().getConfig().getTheme().equals("Dark")) {
                strip.setIndicatorColor(Color.LTGRAY);
            } else {
                strip.setIndicatorColor(getStyleColor("ui.layouts.tabs", "color"));
            }
        }

    }
    private void setLibrary(Library library) {
        this.library = library;
    }
    /**
     * The layouts are copied into a new Layouts before the pages write into the config, so the
     * comparison after saveSelections has a before state to compare with. The callback runs after
     * dismiss, and only when the mode or the stored selections differ.
     */
    protected void saveSelection() {
        LayoutMode oldPaneMode = getLibrary().getConfig().getLayoutMode();
        Layouts oldLayoutSelections = new Layouts(getLibrary().getConfig().getLayouts());

        int selectedIndex = pager.getCurrentItem();
        LayoutMode newPaneMode = adapter.getModeForPosition(selectedIndex);
        getLibrary().getConfig().setLayoutMode(newPaneMode);

        adapter.saveSelections();
        boolean selectionChanged = !oldLayoutSelections.equals(getLibrary().getConfig().getLayouts());

        dismiss();

        if (newPaneMode != oldPaneMode || selectionChanged) {
            callback.onLayoutChanged();
        }
    }
    /**
     * Lets a touch outside the dialog cancel it; onCreateView applies this to the dialog.
     */
    protected boolean isCanceledOnTouchOutside() {
        return true;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layout, container, false);

        // Find the pager and the tabs
        pager = (ViewPager)view.findViewById(R.id.pager);
        PagerSlidingTabStrip strip = findTabStrip(view);
        styleTabs(strip);

        // Attach the adapter to the pager and the tabs
        adapter = new LayoutPagerAdapter(getChildFragmentManager());
        // The library must be set before the pager asks for the page count, because getCount
        // caches its first result, including a count of 0 when no library is set.
        adapter.setLibrary(getLibrary());
        pager.setAdapter(adapter);
        strip.setViewPager(pager);

        Button button = (Button)view.findViewById(R.id.btnCancel);
        button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        dismiss();
                    }

                });
        button.setTextColor(getResources().getColor(R.color.accent_material_light));
        button.setText(getLocalizedString("Button_Cancel"));

        button = (Button)view.findViewById(R.id.btnOK);
        button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        saveSelection();
                    }

                });
        button.setTextColor(getResources().getColor(R.color.accent_material_light));
        button.setText(getLocalizedString("Button_OK"));

        getDialog().setCanceledOnTouchOutside(isCanceledOnTouchOutside());

        // getPositionForMode reads positions that getCount fills in; until getCount has run each
        // position is -1.
        LayoutMode paneMode = getLibrary().getConfig().getLayoutMode();
        int position = adapter.getPositionForMode(paneMode);
        pager.setCurrentItem(position);

        applyBackground(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The host activity must implement OnLayoutListener; otherwise the cast failure is
        // rethrown with a message naming the activity.
        try {
            callback = (OnLayoutListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLayoutListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog without a title, default theme
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizing runs on each start, once the dialog and its window exist.
        applyWindowLayout();
    }
}
