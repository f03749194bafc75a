/*
 * Shows one web page in a full-screen WebView, taking the URL and title from the Intent extras
 * that startActivity sets. Back presses walk the WebView's history before the activity closes.
 */
package com.telnono.potato.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnono.potato.base.BaseActivity;

/**
 * Shows one page (the user agreement or the privacy policy) under its title.
 */
public class WebViewActivity extends BaseActivity {
    private WebView mWebView;

    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // The "url" and "title" keys must match the ones onCreate reads.
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links opening inside this WebView instead of passing them to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        // Loaded after setContentView so the page renders in the view already on screen.
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Goes back through visited pages until none are left, then the default back behaviour
        // closes the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
