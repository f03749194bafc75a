/*
 * Looks up IndexActivity's drawer, side-menu rows, bottom bar and content views by id and assigns
 * them to its fields. Four rows (ll_refresh, ll_cache_management, ll_scan, ll_logout) also get a
 * debounced click listener that forwards the clicked view to onViewClicked. unbind nulls every
 * field and detaches those four listeners, and it may run only once.
 */
package com.telnono.potato.module.home;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnono.potato.R;
import com.telnono.potato.widget.BottomNavigationView;

/**
 * Binds IndexActivity's views by id, routes clicks on the four system rows of the drawer to
 * onViewClicked, and clears both on unbind.
 */
public class IndexActivity_ViewBinding implements Unbinder {
  private IndexActivity target;
  /**
   * Held separately because unbind clears the target's fields first and still needs these views to
   * detach their listeners.
   */
  private View viewLlRefresh;
  private View viewLlCacheManagement;
  private View viewLlScan;
  private View viewLlLogout;

  public IndexActivity_ViewBinding(IndexActivity target) {
    // The decor view is the search root, so the content view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public IndexActivity_ViewBinding(final IndexActivity target, View source) {
    this.target = target;

    // Reused for each clickable row: the untyped view receives the listener, and the cast copy
    // goes to the field.
    View view;
    target.mDlHome = Utils.findRequiredViewAsType(source, R.id.dl_home, "field 'mDlHome'", DrawerLayout.class);
    target.mLLDrawable = Utils.findRequiredViewAsType(source, R.id.ll_drawer, "field 'mLLDrawable'", LinearLayout.class);
    target.mIvShare = Utils.findRequiredViewAsType(source, R.id.iv_share, "field 'mIvShare'", ImageView.class);
    target.mTvShare = Utils.findRequiredViewAsType(source, R.id.tv_share, "field 'mTvShare'", TextView.class);
    // The ll_refresh row is stored in mLlShare; the description string names both the field and
    // the method for the error a missing view raises.
    view = Utils.findRequiredView(source, R.id.ll_refresh, "field 'mLlShare' and method 'onViewClicked'");
    target.mLlShare = Utils.castView(view, R.id.ll_refresh, "field 'mLlShare'", LinearLayout.class);
    viewLlRefresh = view;
    // DebouncingOnClickListener ignores clicks that arrive before the main thread has handled the
    // previous one, so a double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All four rows call the same method, which has to tell them apart by the view's id.
        target.onViewClicked(p0);
      }
    });
    target.mIvCacheManagement = Utils.findRequiredViewAsType(source, R.id.iv_cache_management, "field 'mIvCacheManagement'", ImageView.class);
    target.mTvCacheManagement = Utils.findRequiredViewAsType(source, R.id.tv_cache_management, "field 'mTvCacheManagement'", TextView.class);
    // Cache management row, bound like ll_refresh and sharing its handler.
    view = Utils.findRequiredView(source, R.id.ll_cache_management, "field 'mLlCacheManagement' and method 'onViewClicked'");
    target.mLlCacheManagement = Utils.castView(view, R.id.ll_cache_management, "field 'mLlCacheManagement'", LinearLayout.class);
    viewLlCacheManagement = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mIvScan = Utils.findRequiredViewAsType(source, R.id.iv_scan, "field 'mIvScan'", ImageView.class);
    target.mTvScan = Utils.findRequiredViewAsType(source, R.id.tv_scan, "field 'mTvScan'", TextView.class);
    // Scan row, bound the same way with the same handler.
    view = Utils.findRequiredView(source, R.id.ll_scan, "field 'mLlScan' and method 'onViewClicked'");
    target.mLlScan = Utils.castView(view, R.id.ll_scan, "field 'mLlScan'", LinearLayout.class);
    viewLlScan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mIvLogout = Utils.findRequiredViewAsType(source, R.id.iv_logout, "field 'mIvLogout'", ImageView.class);
    target.mTvLogout = Utils.findRequiredViewAsType(source, R.id.tv_logout, "field 'mTvLogout'", TextView.class);
    // Last of the four clickable rows; the views below are bound as fields only.
    view = Utils.findRequiredView(source, R.id.ll_logout, "field 'mLlLogout' and method 'onViewClicked'");
    target.mLlLogout = Utils.castView(view, R.id.ll_logout, "field 'mLlLogout'", LinearLayout.class);
    viewLlLogout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // findRequiredViewAsType throws if rl_menu or any of the following ids is missing or of
    // another type.
    target.mRlMenu = Utils.findRequiredViewAsType(source, R.id.rl_menu, "field 'mRlMenu'", RecyclerView.class);
    target.mViewDrawerSplit = Utils.findRequiredViewAsType(source, R.id.view_drawer_split, "field 'mViewDrawerSplit'", View.class);
    target.mBottomNavigation = Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'mBottomNavigation'", BottomNavigationView.class);
    target.mClBack = Utils.findRequiredViewAsType(source, R.id.cl_back, "field 'mClBack'", ConstraintLayout.class);
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'mTvName'", TextView.class);
    target.mLlMain = Utils.findRequiredViewAsType(source, R.id.ll_main, "field 'mLlMain'", LinearLayout.class);
    target.mViewSplit = Utils.findRequiredViewAsType(source, R.id.view_split, "field 'mViewSplit'", View.class);
    target.mLlBottomNavigation = Utils.findRequiredViewAsType(source, R.id.ll_bottom_navigation, "field 'mLlBottomNavigation'", LinearLayout.class);
    target.mFragmentWeb = Utils.findRequiredViewAsType(source, R.id.fragment_web, "field 'mFragmentWeb'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    IndexActivity target = this.target;
    // A second unbind throws; nulling target first is what makes that check work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the views from the activity; it does not remove them from the
    // window.
    target.mDlHome = null;
    target.mLLDrawable = null;
    target.mIvShare = null;
    target.mTvShare = null;
    target.mLlShare = null;
    target.mIvCacheManagement = null;
    target.mTvCacheManagement = null;
    target.mLlCacheManagement = null;
    target.mIvScan = null;
    target.mTvScan = null;
    target.mLlScan = null;
    target.mIvLogout = null;
    target.mTvLogout = null;
    target.mLlLogout = null;
    target.mRlMenu = null;
    target.mViewDrawerSplit = null;
    target.mBottomNavigation = null;
    target.mClBack = null;
    target.mTvName = null;
    target.mLlMain = null;
    target.mViewSplit = null;
    target.mLlBottomNavigation = null;
    target.mFragmentWeb = null;

    // The anonymous listeners hold the final target, so removing them stops the rows from keeping
    // the activity reachable after unbind.
    viewLlRefresh.setOnClickListener(null);
    viewLlRefresh = null;
    viewLlCacheManagement.setOnClickListener(null);
    viewLlCacheManagement = null;
    viewLlScan.setOnClickListener(null);
    viewLlScan = null;
    viewLlLogout.setOnClickListener(null);
    viewLlLogout = null;
  }
}
