/*
 * Parses the tab bar settings from the intent, styles and sizes the bar, then switches tabs by
 * hiding every created fragment and showing or lazily adding the selected one. mFragments holds
 * one fragment per tab index, and mPosition holds the shown tab, which back presses are sent to.
 */
package com.telnono.potato.module.home;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.telnono.potato.R;
import com.telnono.potato.base.BaseActivity;
import com.telnono.potato.data.model.BottomNavigationBean;
import com.telnono.potato.widget.BottomNavigationView;

/**
 * A screen of bottom tabs, each a BaseWebFragment for its menuLink, built from the
 * BottomNavigationBean JSON that a page hands over in the extra "navigationParam".
 */
public class BottomNavigationActivity extends BaseActivity implements BottomNavigationView.OnItemClickListener {
    private BottomNavigationBean mBean;
    private final BaseWebFragment[] mFragments = new BaseWebFragment[BottomNavigationView.MAX_TABS];
    private int mPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_navigation);
        try {
            // A missing extra makes fromJson return null and bad JSON throws; both end in the
            // finish below.
            mBean = new Gson().fromJson(getIntent().getStringExtra("navigationParam"), BottomNavigationBean.class);
        } catch (Exception e) {
            mBean = null;
        }
        if (mBean == null || mBean.getMenuList() == null || mBean.getMenuList().isEmpty()) {
            finish();
            return;
        }
        findViewById(R.id.view_split).setBackgroundColor(parseColor(mBean.getMenuSplitColor()));
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        navigation.setBackgroundColor(parseColor(mBean.getMenuBackColor()));
        // Height is in dp, defaulting to 50: at density 3 that is 50 * 3 + 0.5 = 150.5, cast to
        // 150 px.
        int height = (int) ((mBean.getMenuHight() > 0 ? mBean.getMenuHight() : 50) * getResources().getDisplayMetrics().density + 0.5f);
        navigation.setLayout(mBean, getResources().getDisplayMetrics().widthPixels, height, this);
        navigation.setOnItemClickListener(this);
        // A recreated activity gets the tabs' fragments back by their tags.
        for (int i = 0; i < mFragments.length; i++) {
            // Looking them up stops onItemClick from adding a second fragment over one the system
            // restored under the same tag.
            mFragments[i] = (BaseWebFragment) getSupportFragmentManager().findFragmentByTag("tab" + i);
        }
        // Falls back to tab 0 when no item has isDefault() == 1; the first match wins.
        int start = 0;
        for (int i = 0; i < mBean.getMenuList().size(); i++) {
            if (mBean.getMenuList().get(i).isDefault() == 1) {
                start = i;
                break;
            }
        }
        navigation.setColorLing(start);
        onItemClick(start);
    }

    private static int parseColor(String color) {
        // Empty or null gives white; a string Color.parseColor cannot read throws
        // IllegalArgumentException.
        return Color.parseColor(TextUtils.isEmpty(color) ? "#ffffff" : color);
    }

    @Override
    public void onItemClick(int selectedIndex) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (BaseWebFragment fragment : mFragments) {
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        // Created on first selection only, tagged "tab" + index to match the lookup in onCreate.
        if (mFragments[selectedIndex] == null) {
            BaseWebFragment fragment = new BaseWebFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", mBean.getMenuList().get(selectedIndex).getMenuLink());
            fragment.setArguments(bundle);
            mFragments[selectedIndex] = fragment;
            transaction.add(R.id.fragment_content, fragment, "tab" + selectedIndex);
        } else {
            transaction.show(mFragments[selectedIndex]);
        }
        // commit is asynchronous; the fragment is attached on a later main-thread pass.
        transaction.commit();
        mPosition = selectedIndex;
    }

    @Override
    public void onBackPressed() {
        // mPosition stays -1 only if onCreate finished early; otherwise back goes to the shown
        // tab's fragment, never to super.
        if (mPosition >= 0) {
            mFragments[mPosition].onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
