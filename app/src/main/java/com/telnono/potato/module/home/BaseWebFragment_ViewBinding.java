/*
 * Sets BaseWebFragment's title bar, two web views and refresh layout from the given view tree and
 * nulls them on unbind. Only the two-argument constructor exists, so the caller must pass the view
 * to search, such as the fragment's inflated root.
 */
package com.telnono.potato.module.home;

import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnono.potato.R;
import com.telnono.potato.widget.DWebView;
import com.telnono.widget.titlebar.TitleBar;

/**
 * Binds BaseWebFragment's four views in its fragment_web root and clears them on unbind.
 */
public class BaseWebFragment_ViewBinding implements Unbinder {
  private BaseWebFragment target;

  public BaseWebFragment_ViewBinding(BaseWebFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException when an id is absent or the view has
    // another type, so a layout change breaks binding at once.
    target.mTbTitle = Utils.findRequiredViewAsType(source, R.id.tb_title, "field 'mTbTitle'", TitleBar.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", DWebView.class);
    target.mWvShadow = Utils.findRequiredViewAsType(source, R.id.wv_shadow, "field 'mWvShadow'", WebView.class);
    target.mSRLRefresh = Utils.findRequiredViewAsType(source, R.id.srl_refresh, "field 'mSRLRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    BaseWebFragment target = this.target;
    // A second unbind throws, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTbTitle = null;
    target.mWebView = null;
    target.mWvShadow = null;
    target.mSRLRefresh = null;
  }
}
