/*
 * Hosts a BaseWebFragment in R.id.fragment_web and hands it the "url" string extra from the
 * launching intent as a fragment argument. When the activity is recreated, the fragment that
 * already exists is reused rather than added a second time. Back presses are passed on to that
 * fragment.
 */
package com.telnono.potato.module.home;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.telnono.potato.R;
import com.telnono.potato.base.BaseActivity;

public class JumpActivity extends BaseActivity {
    private String mUrl;
    private BaseWebFragment mWebFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump);
        mUrl = getIntent().getStringExtra("url");
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        // A recreated activity gets its fragment back from the fragment manager.
        mWebFragment = (BaseWebFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_web);
        if (mWebFragment != null) {
            return;
        }
        // The fragment reads the URL from its arguments under the same "url" key used for the
        // intent extra.
        mWebFragment = new BaseWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", mUrl);
        mWebFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_web, mWebFragment);
        transaction.commit();
        transaction.show(mWebFragment);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUrl != null) {
            outState.putString("url", mUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the fragment alone decides whether back navigates
        // inside the page or leaves the screen.
        mWebFragment.onBackPressed();
    }
}
