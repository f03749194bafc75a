/*
 * Builds its layout in code: a ViewPager of full-screen images loaded by Glide, with an enter
 * button at the bottom that appears only on the last page. The adapter and the page listener share
 * the pics list.
 */
package com.telnono.potato.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.telnono.potato.base.BaseActivity;
import com.telnono.potato.util.PrefUtils;

import java.util.ArrayList;

/**
 * Pages through the guide images (extra "guidePic"); the button on the last one stores the guide's
 * version (extra "versionCode"), so the guide shows once per version, and opens IndexActivity.
 */
public class GuideActivity extends BaseActivity {
    /**
     * Kept as a field so the page listener can toggle it after onCreate returns.
     */
    Button mBtnEnter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> guidePic = getIntent().getStringArrayListExtra("guidePic");
        // A missing extra gives zero pages; the button then shows at once, so the guide can still
        // be left.
        ArrayList<String> pics = guidePic == null ? new ArrayList<>() : guidePic;
        ViewPager viewPager = new ViewPager(this);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pics.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key object is its ImageView itself, as instantiateItem returns it.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(GuideActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Glide.with(activity) ties the load to this activity's lifecycle.
                Glide.with(GuideActivity.this).load(pics.get(position)).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        mBtnEnter = new Button(this);
        mBtnEnter.setText("立即体验");
        mBtnEnter.setOnClickListener(v -> enter());
        // onPageSelected does not fire for the first page, so with one image or none the button
        // must start visible.
        mBtnEnter.setVisibility(pics.size() <= 1 ? View.VISIBLE : View.GONE);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With three images only position 2 shows the button; swiping back hides it again.
                mBtnEnter.setVisibility(position == pics.size() - 1 ? View.VISIBLE : View.GONE);
            }
        });
        FrameLayout root = new FrameLayout(this);
        root.addView(viewPager);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 48 dp: at density 2 that is 96 px, truncated rather than rounded.
        params.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
        root.addView(mBtnEnter, params);
        setContentView(root);
    }

    private void enter() {
        // Stores 0 when the extra is missing.
        PrefUtils.setGuideVersionCode(this, getIntent().getIntExtra("versionCode", 0));
        startActivity(new Intent(this, IndexActivity.class));
        // Finishing keeps back from returning to the guide.
        finish();
    }
}
