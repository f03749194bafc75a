/*
 * Shows a popup list of the given menu items. The constructor copies each item's title into a
 * plain text list and sizes the popup. setOnItemClick forwards taps, and the show and dismiss
 * methods open and close it. Positions given to the click listener follow the order of the list
 * passed in.
 */
package com.telnono.potato.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telnono.potato.data.model.MenuListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup list of the title bar's menu items (their menuTitle), shown under the right icon.
 */
public class MenuPopwindow extends PopupWindow {
    private final ListView mListView;

    public MenuPopwindow(Activity context, List<MenuListBean> list) {
        super(context);
        List<String> titles = new ArrayList<>();
        for (MenuListBean item : list) {
            titles.add(item.getMenuTitle());
        }
        mListView = new ListView(context);
        mListView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        setContentView(mListView);
        // Half the screen width, so a 1080-pixel-wide screen gives a 540-pixel popup.
        setWidth(context.getResources().getDisplayMetrics().widthPixels / 2);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The background, focus and outside touch together let a tap outside the popup close it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setOnItemClick(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void showPopupWindow(View parent) {
        // Prevents a second call from showing the popup again while it is already open.
        if (!isShowing()) {
            showAsDropDown(parent);
        }
    }

    public void dismissPopupWindow() {
        dismiss();
    }
}
