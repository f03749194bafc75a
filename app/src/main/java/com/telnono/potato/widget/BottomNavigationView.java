/*
 * Builds a row of tabs from a navigation bean and keeps their colours in step with one chosen
 * index. setLayout must run first: it stores the bean, rebuilds every tab and clears the choice.
 * setColorLing reads its colours from that stored bean, so it does nothing before any layout. A
 * tap colours the tapped tab as chosen, then passes its index to the listener if one is set.
 */
package com.telnono.potato.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnono.potato.data.model.BottomMenuListBean;
import com.telnono.potato.data.model.BottomNavigationBean;

/**
 * Bottom tab bar of up to five tabs built from BottomNavigationBean's menuList. Each tab shows its
 * icon and name (showType 2: icon only, 3: name only), in menuIconColor, and the chosen tab in
 * menuCheckColor.
 */
public class BottomNavigationView extends LinearLayout {
    /**
     * Menu entries beyond this count are dropped rather than wrapped onto a second row.
     */
    public static final int MAX_TABS = 5;

    public interface OnItemClickListener {
        void onItemClick(int selectedIndex);
    }

    /**
     * Stays null until setLayout runs, which makes setColorLing return early.
     */
    private BottomNavigationBean mBean;
    private OnItemClickListener mListener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLayout(BottomNavigationBean bean, int width, int height, Activity activity) {
        mBean = bean;
        removeAllViews();
        // An empty menu list gives count 0, so no tab is built and the width division below never
        // runs.
        int count = Math.min(bean.getMenuList().size(), MAX_TABS);
        for (int i = 0; i < count; i++) {
            BottomMenuListBean menu = bean.getMenuList().get(i);
            LinearLayout tab = new LinearLayout(activity);
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(activity);
            TextView name = new TextView(activity);
            name.setText(menu.getMenuName());
            name.setGravity(Gravity.CENTER);
            if (menu.getShowType() != 3) {
                // The icon side is half the bar height, so a 120-pixel bar gives 60 by 60 icons.
                tab.addView(icon, new LayoutParams(height / 2, height / 2));
                Glide.with(activity).load(menu.getMenuIcon()).into(icon);
            }
            if (menu.getShowType() != 2) {
                tab.addView(name);
            }
            // Copied into a final local so each click lambda keeps its own tab position.
            final int index = i;
            tab.setOnClickListener(v -> {
                setColorLing(index);
                if (mListener != null) {
                    mListener.onItemClick(index);
                }
            });
            // Each tab gets an equal integer share of the width. With width 1000 and 3 tabs each
            // is 333 pixels, leaving 1 pixel unused.
            addView(tab, new LayoutParams(width / count, height));
        }
        // Index -1 matches no tab, so every tab starts unselected in the normal colour.
        setColorLing(-1);
    }

    /**
     * Marks the tab at index as chosen, and the others not.
     */
    public void setColorLing(int index) {
        if (mBean == null) {
            return;
        }
        int normal = parseColor(mBean.getMenuIconColor(), "#999999");
        int checked = parseColor(mBean.getMenuCheckColor(), "#1e90ff");
        for (int i = 0; i < getChildCount(); i++) {
            // These casts rely on every child being a tab built by setLayout that holds only an
            // ImageView, a TextView, or both.
            LinearLayout tab = (LinearLayout) getChildAt(i);
            int color = i == index ? checked : normal;
            tab.setSelected(i == index);
            for (int j = 0; j < tab.getChildCount(); j++) {
                View child = tab.getChildAt(j);
                if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(color);
                } else {
                    ((TextView) child).setTextColor(color);
                }
            }
        }
    }

    /**
     * A null or empty value falls back to the default. Color.parseColor throws
     * IllegalArgumentException for a non-empty string it cannot parse.
     */
    private static int parseColor(String color, String fallback) {
        return Color.parseColor(TextUtils.isEmpty(color) ? fallback : color);
    }

    /**
     * Replaces any earlier listener. With null, taps still recolour the tabs but report to no one.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }
}
