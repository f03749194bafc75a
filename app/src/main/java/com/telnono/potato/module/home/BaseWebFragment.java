/*
 * Hosts a web page in a fragment and connects it to native features: a configurable title bar,
 * pull-to-refresh, file downloads, document preview, image preview and full-screen video.
 * onCreateView binds the views and creates the IndexExt helper. It then applies the remote
 * title-bar configuration, sets up the DWebView and loads the home URL, and finally installs the
 * refresh, page and chrome clients. The page calls back through the NativeProvider methods via the
 * JsNativeApi object registered on the web view, and most of these hand off to IndexExt or start
 * other activities. Downloads and document previews share the progressDialog, progressBar and
 * title fields, which showProgress fills.
 */
package com.telnono.potato.module.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.MutableLiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.telnono.architecture.util.DownloadUtils;
import com.telnono.potato.R;
import com.telnono.potato.base.BaseFragment;
import com.telnono.potato.data.model.MenuListBean;
import com.telnono.potato.data.model.NativeTitleBarBean;
import com.telnono.potato.data.model.PicturePreviewBean;
import com.telnono.potato.data.model.PicturePreviewBean2;
import com.telnono.potato.data.model.Refreshbean;
import com.telnono.potato.dsbridge.JsNativeApi;
import com.telnono.potato.dsbridge.NativeProvider;
import com.telnono.potato.dsbridge.OnReturnValue;
import com.telnono.potato.module.hotupdate.FunctionHelper;
import com.telnono.potato.util.ADFilterTool;
import com.telnono.potato.util.PrefUtils;
import com.telnono.potato.util.ToastUtils;
import com.telnono.potato.widget.DWebView;
import com.telnono.potato.widget.MenuPopwindow;
import com.telnono.potato.ws.WebsocketManager;
import com.telnono.util.logger.Logger;
import com.telnono.util.picturepreview.PictureActivity;
import com.telnono.util.tool.AppUtils;
import com.telnono.util.tool.StringUtils;
import com.telnono.widget.titlebar.TitleBar;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements NativeProvider so the JsNativeApi bridge object, which receives this fragment in
 * initWebView, can call these methods from page script.
 */
public class BaseWebFragment extends BaseFragment implements NativeProvider {
    @BindView(R.id.tb_title)
    TitleBar mTbTitle;
    @BindView(R.id.webview)
    DWebView mWebView;
    @BindView(R.id.wv_shadow)
    WebView mWvShadow;
    @BindView(R.id.srl_refresh)
    SwipeRefreshLayout mSRLRefresh;
    /**
     * Resolved once by the first goHome call and reused after that; isSameUrl and the ad filter in
     * shouldInterceptRequest both compare against it.
     */
    private String mHomeUrl;
    private String mUrl;
    /**
     * Timestamp of the last load started through goHome, loadUrl or reload; the page logs print
     * milliseconds elapsed since it.
     */
    private long mTime = 0;
    /**
     * Read in initWebView and read again on every page finish by injectWebViewClickListener;
     * MJavascriptInterface takes the screen direction and save flag from its latest value.
     */
    private PicturePreviewBean picturePreviewBeanParam;
    public String takePath;
    public IndexExt mIndexExt;
    /**
     * These LiveData holders are handed to the title bar, so it picks up later value changes
     * without further calls.
     */
    private MutableLiveData<String> mainTitle = new MutableLiveData<>();
    private MutableLiveData<Integer> bgColor = new MutableLiveData<>();
    private MutableLiveData<Integer> mainTitleColor = new MutableLiveData<>();
    private NativeTitleBarBean mNativeTitleBarBean;
    /**
     * Set only by showProgress, so these three stay null until the first document preview starts;
     * the download callbacks check title and progressBar for null for that reason.
     */
    private AlertDialog progressDialog;
    ProgressBar progressBar;
    TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The "url" argument may be absent, leaving mUrl null; goHome then derives the start
            // URL from stored preferences.
            mUrl = getArguments().getString("url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_web, null);
        ButterKnife.bind(this, root);
        // The helper must exist before initWebView and initListener, because the page and chrome
        // clients and the bridge methods call into it.
        mIndexExt = new IndexExt(this);
        // The title bar is configured before the web view, so its click handlers are in place
        // before the first page loads.
        setNativeTitleBar();
        initWebView();
        initListener();
        return root;
    }

    public DWebView getWebView() {
        return mWebView;
    }

    private void setTitleIconClick() {
        mTbTitle.setOnLeftIconClick(v -> {
            getActivity().finish();
        });
        //左侧第二图标：扫码
        mTbTitle.setOnLeftSecondIconClick(v -> scan());
        //右侧第三图标：首页
        mTbTitle.setOnRightThirdIconClick(v -> {
            // Clearing the history right after the home load leaves canGoBack false, so handleBack
            // then finishes the activity instead of stepping back.
            goHome();
            mWebView.clearHistory();
        });
        //右侧图标刷新
        mTbTitle.setOnRightSecondIconClick(v -> {
            reload();
        });
        //右侧第一图标：组件库按钮
        mTbTitle.setOnRightIconClick(v -> {
            // The menu opens only when the configuration lists at least one item; with an empty
            // list the click does nothing.
            if (mNativeTitleBarBean.getSelectButtonList().size() >= 1) {
                List<MenuListBean> list = new ArrayList<>();
                // The popup gets its own copy of the configured items, and the item handler below
                // indexes into that copy by position.
                list.addAll(mNativeTitleBarBean.getSelectButtonList());
                MenuPopwindow popwindow = new MenuPopwindow(getActivity(), list);
                popwindow.setOnItemClick(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        popwindow.dismissPopupWindow();
                        // The branches are tested in order, so a link that passes the first test
                        // never reaches the tel, mailto or javascript tests; a link matching none
                        // of them does nothing.
                        if (list.get(position).getMenuLink().contains("http") || list.get(position).getMenuLink().contains("https")) {
                            mWebView.loadUrl(list.get(position).getMenuLink());
                        } else if (list.get(position).getMenuLink().startsWith("tel:")) {
                            // The rationale callback continues at once without showing any
                            // explanation; the call starts only after CALL_PHONE is granted, and a
                            // denial does nothing.
                            AndPermission.with(getActivity())
                                    .permission(Manifest.permission.CALL_PHONE)
                                    .rationale((context, data, executor) -> {
                                        executor.execute();
                                    })
                                    .onGranted(new Action<List<String>>() {
                                        @SuppressLint("MissingPermission")
                                        @Override
                                        public void onAction(List<String> permissions) {
                                            Intent intent = new Intent(Intent.ACTION_CALL);
                                            Uri data = Uri.parse(list.get(position).getMenuLink());
                                            intent.setData(data);
                                            startActivity(intent);
                                        }
                                    }).start();
                        } else if (list.get(position).getMenuLink().contains("mailto")) {
                            Intent data = new Intent(Intent.ACTION_SENDTO);
                            data.setData(Uri.parse(list.get(position).getMenuLink()));
                            // resolveActivity checks that some app can take ACTION_SENDTO before
                            // starting it; otherwise a toast says no usable app was found.
                            if (data.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(data);
                            } else {
                                ToastUtils.showToast(getActivity(), "找不到可用程序");
                            }
                        } else if (list.get(position).getMenuLink().contains("javascript")) {
                            // A javascript: link given to loadUrl runs its script in the current
                            // page rather than navigating away.
                            mWebView.loadUrl(list.get(position).getMenuLink());
                        }
                    }
                });
                popwindow.showPopupWindow(mTbTitle.getMRightIcon());
            }
        });
    }

    public void onBackPressed() {
        try {
            // The page's "onBackPressed" handler decides first: a true reply means the page
            // handled back itself, while null or false falls through to native history handling.
            mWebView.callHandler("onBackPressed", new OnReturnValue<Boolean>() {
                @Override
                public void onValue(Boolean retValue) {
                    if (retValue == null || !retValue) {
                        handleBack();
                    }
                }
            });
        } catch (Exception e) {
            // If calling the page handler throws, native back handling runs straight away.
            handleBack();
        }
    }

    public void handleBack() {
        // Steps back through the web view's history while there is any; once it is empty, the
        // hosting activity is closed.
        if (!mWebView.canGoBack()) {
            getActivity().finish();
        } else {
            mWebView.goBack();
        }
    }

    private void setNativeTitleBar() {
        // The title bar is shown only when the FUN_TITLE_BAR parameters exist, the feature is
        // enabled and useTitle is 1; in every other case it is hidden and no icon click handlers
        // are installed.
        mNativeTitleBarBean = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_TITLE_BAR,
                NativeTitleBarBean.class);
        if (mNativeTitleBarBean != null && FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_TITLE_BAR) && mNativeTitleBarBean.getUseTitle() == 1) {
            mTbTitle.setVisibility(View.VISIBLE);
            mainTitle.setValue(mNativeTitleBarBean.getAppName());
            // Empty background and title colors fall back to "#ffffff"; a non-empty string that
            // Color.parseColor cannot read makes it throw an IllegalArgumentException.
            bgColor.setValue(Color.parseColor(TextUtils.isEmpty(mNativeTitleBarBean.getTitleBackColor()) ? "#ffffff" : mNativeTitleBarBean.getTitleBackColor()));
            mainTitleColor.setValue(Color.parseColor(TextUtils.isEmpty(mNativeTitleBarBean.getTitleColor()) ? "#ffffff" : mNativeTitleBarBean.getTitleColor()));
            mTbTitle.setVisibility(mNativeTitleBarBean.getUseTitle() == 1 ? View.VISIBLE : View.GONE);
            //是否显示标题
            mTbTitle.setMainTitle(mainTitle);
            //是否显示返回
            mTbTitle.setLeftIconVisibility(mNativeTitleBarBean.isBack() == 1 ? View.VISIBLE : View.GONE);
            //扫码
            mTbTitle.setLeftIconSecondVisible(mNativeTitleBarBean.getSweepCode() == 1 ? View.VISIBLE : View.GONE);
            //组件库
            mTbTitle.setRightIconVisibility(mNativeTitleBarBean.getSelectButton() == 1 ? View.VISIBLE : View.GONE);
            //刷新
            mTbTitle.setRightSecondIconVisibility(mNativeTitleBarBean.getRefreshButton() == 1 ? View.VISIBLE : View.GONE);
            //回首页
            mTbTitle.setRightIconThirdVisible(mNativeTitleBarBean.getIndexButton() == 1 ? View.VISIBLE : View.GONE);
            //设置状态栏颜色
            mTbTitle.setStatusBarColor(Color.parseColor(!TextUtils.isEmpty(mNativeTitleBarBean.getStatusBackColor()) ? mNativeTitleBarBean.getStatusBackColor() : "#ffffff"));
            // A statusColor of 1 passes true to setStatusBarTextColor; any other value passes
            // false.
            mTbTitle.setStatusBarTextColor(mNativeTitleBarBean.getStatusColor() == 1 ? true : false);
            //设置标题背景色 主标题颜色 图标颜色
            mTbTitle.setBgColor(bgColor);
            mTbTitle.setMainTitleColor(mainTitleColor);
            // The icons share the main title color, so one configured value tints both.
            mTbTitle.setIconColor(mainTitleColor);
            // Icon click handlers are attached only on this branch, which means only when the
            // title bar is shown.
            setTitleIconClick();
        } else {
            mTbTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Turns pull-to-refresh on or off directly, overriding the choice initListener made from the
     * configuration; setRefreshEnable does the same for the bridge.
     */
    public void setEnabled(boolean enable) {
        mSRLRefresh.setEnabled(enable);
    }

    public void clearWebViewCache() {
        if (mWebView != null) {
            // Passing true also deletes the disk cache files, not just the in-memory cache.
            mWebView.clearCache(true);
        }
    }

    /**
     * 比较当前url和首页url，host+端口+路径
     */
    private boolean isSameUrl(String currentUrl) {
        // Empty input never matches, and any parsing exception also yields false.
        if (TextUtils.isEmpty(currentUrl)) {
            return false;
        }
        try {
            Uri homeUri = Uri.parse(mHomeUrl);
            Uri uri = Uri.parse(currentUrl);
            String home = homeUri.getHost() + homeUri.getPort() + homeUri.getPath();
            String current = uri.getHost() + uri.getPort() + uri.getPath();
            if (home.equals(current)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private void initListener() {
        //下拉刷新
        final Refreshbean refreshbean = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_DROPDOMN_REFRESH, Refreshbean.class);
        // Pull-to-refresh starts enabled only when the FUN_DROPDOMN_REFRESH parameters exist, the
        // feature is enabled and isRefresh is 1.
        if (refreshbean != null && FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_DROPDOMN_REFRESH) && refreshbean.isRefresh() == 1) {
            mSRLRefresh.setEnabled(true);
        } else {
            mSRLRefresh.setEnabled(false);
        }
        mSRLRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                // The spinner is stopped straight after reload is requested, without waiting for
                // the page to finish.
                mSRLRefresh.setRefreshing(false);
            }
        });
        mSRLRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                // The pull gesture can start only while the web view's own scroll offset is 0,
                // which is at the top of the page.
                return mWebView.getScrollY() > 0;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.Companion.i("webview", "onPageStarted:" + (System.currentTimeMillis() - mTime));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page gets the IndexExt script and style injections first, then the
                // image click script used for picture preview.
                mIndexExt.injectFunJs();
                mIndexExt.injectFunCss();
                injectWebViewClickListener();
                Logger.Companion.i("webview", "onPageFinished:" + (System.currentTimeMillis() - mTime));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.Companion.i("webView", "url: " + url + System.currentTimeMillis());
                if (url.startsWith("http") || url.startsWith("file:")) {
                    NativeTitleBarBean functionMeta = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_TITLE_BAR,
                            NativeTitleBarBean.class);
                    // The title-bar configuration is read again on each navigation rather than
                    // taken from mNativeTitleBarBean.
                    if (!isSameUrl(url) && functionMeta != null && FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_TITLE_BAR) && functionMeta.getIngleWindow() == 0) {
                        Intent intent = new Intent(getActivity(), JumpActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        return true;
                    }
                    mUrl = url;
                    return false;
                } else if (url.startsWith("view")) {
                    handleJump(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(getActivity(), "未找到相关应用");
                    }
                    return true;
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
                Logger.Companion.i("webView", "onReceivedSslError sslErrorHandler = [" + sslErrorHandler + "], sslError = [" + sslError.getPrimaryError() + "]");
                // On any certificate error the load is cancelled and the user is not asked.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request.getUrl() != null && request.getUrl().getHost() != null) {
                    String host = request.getUrl().getHost().toLowerCase();
                    if (!mHomeUrl.contains(host)) {
                        if (ADFilterTool.hasAd(view.getContext(), host)) {
                            return new WebResourceResponse(null, null, null);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        // This is a process-wide WebView setting, and it runs after initWebView's debugging call
        // because onCreateView calls initWebView before initListener.
        WebView.setWebContentsDebuggingEnabled(false);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // IndexExt takes over the file chooser callback and answers it later, in its own
                // flow.
                return mIndexExt.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger.Companion.i("webView", sourceID + "(line )" + lineNumber + ":" + message);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.Companion.i("webView", consoleMessage.sourceId()
                        + "(line " + consoleMessage.lineNumber()
                        + "):" + consoleMessage.message());
                // Returning false leaves the default console handling in place as well as this log
                // line.
                return false;
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // The requested orientation is ignored; the request is handled like the
                // two-argument form.
                onShowCustomView(view, callback);
            }

            // mCustomView is non-null exactly while a full-screen view is shown, and both handlers
            // use it as the guard.
            private View mCustomView;
            private FrameLayout mFullscreenContainer;
            private CustomViewCallback mCustomViewCallback;
            private int mOriginalOrientation;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // A second request while one view is already full screen is refused at once
                    // through its callback.
                    if (mCustomView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    // The current orientation is saved so onHideCustomView can restore it.
                    mOriginalOrientation = getActivity().getRequestedOrientation();
                    FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
                    mFullscreenContainer = new FrameLayout(getActivity());
                    FrameLayout.LayoutParams fullscreenParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    mFullscreenContainer.addView(view, fullscreenParam);
                    // The container is added to the window's decor view, so it covers the whole
                    // window, including the fragment's own layout.
                    decor.addView(mFullscreenContainer, fullscreenParam);
                    mCustomView = view;
                    setFullscreen(true);
                    mCustomViewCallback = callback;
                    // Full-screen content is forced to landscape unless the activity already
                    // requested landscape.
                    if (mOriginalOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                super.onShowCustomView(view, callback);
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onHideCustomView() {
                // Hiding when nothing is shown is a no-op, which also keeps mCustomViewCallback
                // from being used while null.
                if (mCustomView == null) {
                    return;
                }
                // setFullscreen(false) runs while mCustomView is still set, so that view's system
                // UI visibility is reset before the reference is cleared.
                setFullscreen(false);
                FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
                decor.removeView(mFullscreenContainer);
                mFullscreenContainer = null;
                mCustomView = null;
                mCustomViewCallback.onCustomViewHidden();
                getActivity().setRequestedOrientation(mOriginalOrientation);
            }

            private void setFullscreen(boolean enabled) {
                Window win = getActivity().getWindow();
                WindowManager.LayoutParams winParams = win.getAttributes();
                // Only the FLAG_FULLSCREEN bit is set or cleared; all other window flags are kept.
                final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (enabled) {
                    winParams.flags |= bits;
                } else {
                    winParams.flags &= ~bits;
                    if (mCustomView != null) {
                        mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
                win.setAttributes(winParams);
            }
        });

        mWvShadow.setWebViewClient(new WebViewClient() {
            // The shadow web view follows every redirect or link inside itself; it is driven only
            // through loadUrlByShadowWebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.Companion.i("webView", "url: " + url + System.currentTimeMillis());
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void initWebView() {
        DWebView.setWebContentsDebuggingEnabled(true);
        String ua = mWebView.getSettings().getUserAgentString();
        // Pages and servers see the stock user agent with "/TopApp" appended.
        mWebView.getSettings().setUserAgentString(ua + "/TopApp");
        // File and content URLs may be loaded, but script in a file page can reach neither other
        // origins nor other local files.
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);

        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        // Every load bypasses the HTTP cache and fetches from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The bridge object receives this fragment as its NativeProvider, which routes page calls
        // to the overrides below.
        mWebView.addJavascriptObject(new JsNativeApi(this), null);

        // The "imagelistener" object that the injected image script calls is registered only if
        // picture preview is enabled and configured when the view is created.
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_PICTURE_PREVIEW)) {
            picturePreviewBeanParam = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_PICTURE_PREVIEW, PicturePreviewBean.class);
            if (picturePreviewBeanParam != null) {
                mWebView.addJavascriptInterface(new MJavascriptInterface(), "imagelistener");
            }
        }

        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            String filename = null;
            if (!TextUtils.isEmpty(contentDisposition)) {
                // Extracts the name from a Content-Disposition header. For example, 'attachment;
                // filename="report%20v2.pdf"' gives "report%20v2.pdf", which decodes to "report
                // v2.pdf". A header without "filename=" does not match, so the whole header text
                // is kept as the name.
                filename = contentDisposition.replaceFirst(".*filename=\"?([^\";]*).*", "$1");
                if (!TextUtils.isEmpty(filename)) {
                    try {
                        filename = URLDecoder.decode(filename, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The filename may be null here, and downloadFile then derives it from the URL.
            downloadFile(url, filename);
        });

        // The websocket manager is handed this web view.
        WebsocketManager.getInstance().setWebView(mWebView);
        goHome();
        // The shadow web view needs JavaScript for the pages loaded into it.
        mWvShadow.getSettings().setJavaScriptEnabled(true);
    }

    private void goHome() {
        // The home URL is resolved only on the first call; later calls just reload it.
        if (TextUtils.isEmpty(mHomeUrl)) {
            if (TextUtils.isEmpty(mUrl)) {
                if (PrefUtils.getLaunchType(getActivity()) == 1) { //在线应用
                    mUrl = PrefUtils.getLaucheUrl(getActivity());
                } else {
                    mUrl = PrefUtils.getWwwFolder(getActivity()) + PrefUtils.getIndexPath(getActivity());
                    if (!mUrl.startsWith("file://") && !new File(mUrl.replace("file:", "")).exists()) {
                        mUrl = "file:///android_asset/www/" + PrefUtils.getIndexPath(getActivity());
                    }
                }
            }
            mTime = System.currentTimeMillis();
            // Whatever mUrl holds at this point, the "url" argument or the preference-derived
            // value, becomes the fixed home URL.
            mHomeUrl = mUrl;
        }
        loadUrl(mHomeUrl);
        Logger.Companion.i("webview", "home url:" + mHomeUrl);
    }

    private void loadUrl(String url) {
        // Resetting mTime before each load makes the page-started and page-finished logs measure
        // this load.
        mTime = System.currentTimeMillis();
        mWebView.loadUrl(url);
    }

    public void reload() {
        mTime = System.currentTimeMillis();
        mWebView.reload();
    }

    public void setUrl(String url) {
        // Unlike loadUrl, this does not reset mTime, so the page timing logs count from the
        // previous load.
        mWebView.loadUrl(url);
    }

    private void handleJump(String url) {
        try {
            String packageName;
            Uri uri = Uri.parse(url.replace("view", "http"));
            packageName = uri.getQueryParameter("packageName");

            // A valid, installed package is launched directly. Otherwise the rewritten http URI is
            // opened with ACTION_VIEW. Any exception, for example when no activity can handle the
            // intent, ends in the "app not found" toast.
            if (!TextUtils.isEmpty(packageName) && StringUtils.isValidPackageName(packageName) && AppUtils.isAppInstalled(getContext(), packageName)) {
                startActivity(getContext().getPackageManager().getLaunchIntentForPackage(packageName));
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(getActivity(), "未找到相关应用");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also forwarded to IndexExt.
        mIndexExt.onActivityResult(requestCode, resultCode, data);
    }

    //设置横竖屏
    @Override
    public void setScreenOrientation(int orientationstate) {
        // 1 selects landscape, 2 portrait, and any other value lets the sensor decide.
        if (orientationstate == 1) {//横屏
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientationstate == 2) {//竖屏
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {//自适应
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    //设置标题栏显示
    @Override
    public void setTitleBarShow(boolean isShow) {
        mTbTitle.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    //设置标题栏icon显示,包括返回，刷新,设置图标
    @Override
    public void setTitleBarIconShow(boolean isshowLeft, boolean isshowRight, boolean isshowRefresh) {
        // The right flag controls the first right icon, which opens the menu, and the refresh flag
        // controls the second right icon.
        mTbTitle.setLeftIconVisibility(isshowLeft ? View.VISIBLE : View.GONE);
        mTbTitle.setRightSecondIconVisibility(isshowRefresh ? View.VISIBLE : View.GONE);
        mTbTitle.setRightIconVisibility(isshowRight ? View.VISIBLE : View.GONE);
    }

    //设置下拉刷新
    @Override
    public void setRefreshEnable(boolean isEnable) {
        mSRLRefresh.setEnabled(isEnable);
    }

    //拍照
    @Override
    public void takePicture() {
        mIndexExt.takePicture();
    }

    //相册
    @Override
    public void selectPicture() {
        mIndexExt.selectPicture();
    }

    //选择文件
    @Override
    public void selectFile() {
        mIndexExt.selectFile();
    }

    //视频拍摄
    @Override
    public void recordVideo() {
        mIndexExt.recordVideo();
    }

    //录音
    @Override
    public void recordAudio() {
        mIndexExt.recordAudio();
    }

    //回调到js
    @Override
    public void callHandler(@NonNull String handlerName, Object... args) {
        // Calls the named handler in page script with the given arguments.
        mWebView.callHandler(handlerName, args);
    }

    @Override
    public void scan() {
        mIndexExt.scan();
    }

    @Override
    public void setBottomNavigation(String navigationParam) {
        // Opens the bottom navigation screen only when the FUN_BOTTOM_NAVIGATION feature is
        // enabled, passing the raw parameter string on unchanged.
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_BOTTOM_NAVIGATION)) {
            Intent intent = new Intent(getActivity(), BottomNavigationActivity.class);
            intent.putExtra("navigationParam", navigationParam);
            startActivity(intent);
        } else {
            ToastUtils.showToast(getActivity(), "无访问权限");
        }
    }

    @Override
    public void setTitleBar(String navigationParam) {
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_TITLE_BAR)) {
            Intent intent = new Intent(getActivity(), TitleBarActivity.class);
            intent.putExtra("titleBarParam", navigationParam);
            startActivity(intent);
        } else {
            ToastUtils.showToast(getActivity(), "无访问权限");
        }
    }

    @Override
    public void picturePreview(String params) {
        // params is parsed by Gson as JSON for PicturePreviewBean2, and its direction, list, index
        // and save flag go straight to PictureActivity.
        PicturePreviewBean2 preview = new Gson().fromJson(params, PicturePreviewBean2.class);
        PictureActivity.start(getActivity(), preview.getDirection(), preview.getPicList(), null, preview.getIndex(), preview.getShowSaveBtn());
    }

    @Override
    public void loadUrlByShadowWebView(String url) {
        // WebView methods must run on the UI thread, so the load is posted there.
        getActivity().runOnUiThread(() -> mWvShadow.loadUrl(url));
    }

    private void injectWebViewClickListener() {
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_PICTURE_PREVIEW)) {
            picturePreviewBeanParam = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_PICTURE_PREVIEW, PicturePreviewBean.class);
            if (picturePreviewBeanParam != null) {
                // When clickImg is not 1 the thresholds stay 0, so any image wider and taller than
                // 0 pixels counts.
                int imgMinWidth = 0, imgMinHight = 0;
                if (picturePreviewBeanParam.getClickImg() == 1) {
                    imgMinWidth = picturePreviewBeanParam.getImgMinWidth();
                    imgMinHight = picturePreviewBeanParam.getImgMinHight();
                }
                if (null != mWebView) {
                    // The script joins the src of each image above the size thresholds, with a
                    // trailing comma, and gives every img a click handler that passes its own src
                    // and that list to openImage. For example, with 100x100 minimums, a 300x200
                    // image and a 50x50 image give the list "src1,", and clicking either one sends
                    // "src1,".
                    mWebView.loadUrl("javascript:(function(){" +
                            "var objs = document.getElementsByTagName(\"img\"); " +
                            "var imgUrl = \"\";" +
                            "for(var j=0;j<objs.length;j++){" +
                            "if(objs[j].width>" + imgMinWidth + "&&objs[j].height>" + imgMinHight + "){" +
                            "imgUrl += objs[j].src + ',';}" +
                            "objs[j].onclick=function(){" +
                            "window.imagelistener.openImage(this.src,imgUrl);" +
                            "}}})()");
                }
            }
        }
    }

    @Override
    public void fingerprint() {
        // The fingerprint flow receives the activity's support fragment manager.
        mIndexExt.fingerprint(getActivity().getSupportFragmentManager());
    }

    @Override
    public void weiXinLogin() {
        mIndexExt.weiXinLogin();
    }

    @Override
    public void alipayLogin() {
        mIndexExt.alipayLogin();
    }

    @Override
    public void dingDingLogin() {
        mIndexExt.dingDingLogin();
    }

    @Override
    public void openFile(String url) {
        // The document preview flow builds a dialog and views, so it runs on the UI thread.
        getActivity().runOnUiThread(() -> startOpenFile(url));
    }

    @Override
    public void share(String base64Bitmap) {
        mIndexExt.share(base64Bitmap);
    }

    @Override
    public void statusBarHeight() {
        mIndexExt.statusBarHeight();
    }

    @Override
    public void download(String url) {
        // A null filename makes downloadFile take the name from the URL.
        downloadFile(url, null);
    }

    private void downloadFile(String fileUrl, final String filename) {
        // The permission request and the start of the download are posted to the UI thread; files
        // go to the "Download" folder of external storage once WRITE_EXTERNAL_STORAGE is granted.
        getActivity().runOnUiThread(() -> AndPermission.with(getContext())
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(permissions -> {
                    String tempFilename = filename;
                    File parent = new File(Environment.getExternalStorageDirectory(), "Download");
                    if (TextUtils.isEmpty(tempFilename)) {
                        // 文件名取最后一个"/"之后、查询参数之前的部分
                        int nameStart = fileUrl.lastIndexOf("/") + 1;
                        int queryStart = fileUrl.lastIndexOf("?");
                        tempFilename = fileUrl.substring(nameStart, queryStart >= nameStart ? queryStart : fileUrl.length());
                        if (!TextUtils.isEmpty(tempFilename)) {
                            try {
                                tempFilename = URLDecoder.decode(tempFilename, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Only the part after the last "/" or "\" is kept, so a decoded name such as
                    // "a/b.txt" becomes "b.txt" and is saved directly in the Download folder.
                    tempFilename = lastPathSegment(tempFilename);
                    DownloadUtils.getInstance().download(fileUrl, parent.getAbsolutePath(), tempFilename, new DownloadUtils.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            // Result toasts are posted to the UI thread.
                            getActivity().runOnUiThread(() -> ToastUtils.showToast(getContext(), "已保存至:" + file.getAbsolutePath()));
                        }

                        @Override
                        public void onDownloading(int progress) {
                            // Progress is shown only in a dialog that showProgress created
                            // earlier; when none exists, the null checks skip the updates.
                            if (title != null) {
                                title.post(() -> title.setText("下载文件"));
                            }
                            if (progressBar != null) {
                                progressBar.post(() -> progressBar.setProgress(progress));
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            getActivity().runOnUiThread(() -> ToastUtils.showToast(getContext(), "下载失败！"));
                        }
                    });
                })
                .onDenied(permissions -> ToastUtils.showToast(getContext(), "未授予存储权限!"))
                .start());
    }

    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // Without any separator both lastIndexOf calls give -1, so the substring starts at 0 and
        // the whole name is kept; "dir\f.txt" becomes "f.txt".
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    private void startOpenFile(String path) {
        // The progress dialog is shown first, because checkFile and previewFile dismiss it and the
        // download callbacks update its views.
        showProgress();

        // If the X5 core is already initialised, the file is checked at once. Otherwise the
        // settings and a progress listener are registered before initX5Environment starts, and the
        // file is checked only if view initialisation succeeds.
        if (QbSdk.isTbsCoreInited()) {
            checkFile(path);
        } else {
            //设置X5优化配置
            Map<String, Object> map = new HashMap<>();
            map.put("use_speedy_classloader", true);
            map.put("use_dexloader_service", true);
            QbSdk.initTbsSettings(map);
            //设置X5回调
            QbSdk.setTbsListener(new TbsListener() {
                @Override
                public void onDownloadFinish(int i) {

                }

                @Override
                public void onInstallFinish(int i) {

                }

                @Override
                public void onDownloadProgress(int i) {
                    if (progressBar != null) {
                        progressBar.post(() -> progressBar.setProgress(i));
                    }
                }
            });
            //初始化X5环境
            QbSdk.initX5Environment(getContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean b) {
                    if (b) {
                        checkFile(path);
                    } else {
                        // When initialisation fails, QbSdk is reset and the file is not opened.
                        QbSdk.reset(getContext());
                    }
                }

                @Override
                public void onCoreInitFinished() {
                }
            });

        }
    }

    private void checkFile(String path) {
        // An empty or null path closes the hosting activity.
        if (path == null || path.isEmpty()) {
            getActivity().finish();
            return;
        }
        if (path.startsWith("http") || path.startsWith("https")) {
            File file = new File(getContext().getExternalCacheDir(), "document");
            String filename = path.substring(path.lastIndexOf("/") + 1);
            DownloadUtils.getInstance().download(path, file.getAbsolutePath(), filename, new DownloadUtils.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    getActivity().runOnUiThread(() -> previewFile(file.getAbsolutePath()));
                }

                @Override
                public void onDownloading(int progress) {
                    if (title != null) {
                        title.post(() -> title.setText("下载文件"));
                    }
                    if (progressBar != null) {
                        progressBar.post(() -> progressBar.setProgress(progress));
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    getActivity().runOnUiThread(() -> {
                        // On failure the dialog that startOpenFile opened is closed before the
                        // toast.
                        progressDialog.dismiss();
                        ToastUtils.showToast(getContext(), "下载失败！");
                    });
                }
            });
        } else {
            previewFile(path);
        }
    }

    private void previewFile(String filePath) {
        // The loading dialog is dismissed before the file reader opens.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("local", "true");
        params.put("style", "1");
        // The file is opened in QbSdk's file reader with the options "local" set to "true" and
        // "style" set to "1".
        QbSdk.openFileReader(getContext(), filePath, params, null);
    }

    private void showProgress() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_upgrade_progress, null);
        // Each call builds a new dialog and replaces all three fields, so later callbacks update
        // only the newest dialog.
        progressDialog = new AlertDialog.Builder(getContext()).setView(dialogView).show();
        progressBar = dialogView.findViewById(R.id.pb_upgrade);
        title = dialogView.findViewById(R.id.tv_title);
        title.setText("加载中");
    }

    @Override
    public void onDestroy() {
        // A dialog that is still showing is dismissed before the fragment is destroyed, so it is
        // not left attached to the window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Registered as "imagelistener" in initWebView; the script from injectWebViewClickListener
     * calls openImage on it.
     */
    public class MJavascriptInterface {
        private int index = 0;

        /**
         * 点击打开图片方法
         *
         * @param img  要打开的图片对象
         * @param imgs 图片集合
         */
        @JavascriptInterface
        public void openImage(String img, String imgs) {
            // index is reset on each call. If the clicked src is not in the list, for example a
            // small image below the thresholds, preview starts at 0. With duplicates the last
            // match wins: "a,b,a," splits into a, b, a, because split drops the trailing empty
            // entry, and clicking "a" gives index 2.
            index = 0;
            String[] im = imgs.split(",");
            ArrayList<String> list = new ArrayList<>();
            for (int x = 0; x < im.length; x++) {
                if (im[x].equals(img)) {
                    index = x;
                }
                list.add(im[x]);
            }
            //打开图片
            PictureActivity.start(getActivity(), picturePreviewBeanParam.getScreenDirection(), list, null, index, picturePreviewBeanParam.getSaveAlbum());
        }
    }
}
