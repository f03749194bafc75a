package com.telnono.potato.base;

import android.os.Bundle;

import butterknife.ButterKnife;

/**
 * An activity that sets its layout, binds its views and then runs initView and initData.
 */
public abstract class BaseLayoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        ButterKnife.bind(this);
        initView();
        initData();
    }

    public abstract int getLayout();

    public abstract void initView();

    protected void initData() {
    }
}
