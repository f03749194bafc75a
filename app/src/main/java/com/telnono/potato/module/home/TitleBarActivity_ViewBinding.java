/*
 * Fills TitleBarActivity's title bar and WebView fields by looking up their ids in a source view,
 * and sets both fields back to null on unbind.
 */
package com.telnono.potato.module.home;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnono.potato.R;
import com.telnono.widget.titlebar.TitleBar;

public class TitleBarActivity_ViewBinding implements Unbinder {
  private TitleBarActivity target;

  public TitleBarActivity_ViewBinding(TitleBarActivity target) {
    // With no source given, views are looked up from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public TitleBarActivity_ViewBinding(TitleBarActivity target, View source) {
    this.target = target;

    // Fails if the id is absent or the view is not of the expected type.
    target.mTbTitle = Utils.findRequiredViewAsType(source, R.id.tb_title, "field 'mTbTitle'", TitleBar.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    TitleBarActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTbTitle = null;
    target.mWebView = null;
  }
}
