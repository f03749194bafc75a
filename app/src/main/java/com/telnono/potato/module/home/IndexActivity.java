/*
 * Hosts the app's main web shell. It shows either a single web fragment or, when remote config
 * turns on a bottom navigation bar, up to five tab web fragments in a separate container, plus an
 * optional left drawer built from remote slide-menu config. onCreate binds the views, creates or
 * recovers the main web fragment, configures the drawer and bottom bar from FunctionHelper
 * parameters, and starts an upgrade check and an optional plugin; onPostCreate may then clear the
 * web cache. Drawer links are routed to whichever fragment fragmentPosition selects, while back
 * presses, new intents and activity results always go to mWebFragment.
 */
package com.telnono.potato.module.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telnono.potato.App;
import com.telnono.potato.R;
import com.telnono.potato.base.BaseActivity;
import com.telnono.potato.data.model.BottomNavigationBean;
import com.telnono.potato.data.model.CacheManagementBean;
import com.telnono.potato.data.model.SlideslipFrameBean;
import com.telnono.potato.module.hotupdate.FunctionHelper;
import com.telnono.potato.plugin.FeaturePlugin;
import com.telnono.potato.util.ConfigUtils;
import com.telnono.potato.util.ToastUtils;
import com.telnono.potato.widget.AndroidBug5497Workaround;
import com.telnono.potato.widget.BottomNavigationView;
import com.telnono.potato.ws.WebsocketManager;
import com.telnono.util.tool.DensityUtils;
import com.telnono.util.upgrade.Upgrade;
import com.telnono.util.upgrade.impl.DefaultUpgradeHandler;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 * Implements the bottom bar's item listener so BottomNavigationView reports the tapped index to
 * onItemClick, which switches the visible tab fragment.
 */
public class IndexActivity extends BaseActivity implements BottomNavigationView.OnItemClickListener {

    public static final String TAG = "IndexActivity";

    @BindView(R.id.dl_home)
    DrawerLayout mDlHome;
    @BindView(R.id.ll_drawer)
    LinearLayout mLLDrawable;
    @BindView(R.id.iv_share)
    ImageView mIvShare;
    @BindView(R.id.tv_share)
    TextView mTvShare;
    @BindView(R.id.ll_refresh)
    LinearLayout mLlShare;
    @BindView(R.id.iv_cache_management)
    ImageView mIvCacheManagement;
    @BindView(R.id.tv_cache_management)
    TextView mTvCacheManagement;
    @BindView(R.id.ll_cache_management)
    LinearLayout mLlCacheManagement;
    @BindView(R.id.iv_scan)
    ImageView mIvScan;
    @BindView(R.id.tv_scan)
    TextView mTvScan;
    @BindView(R.id.ll_scan)
    LinearLayout mLlScan;
    @BindView(R.id.iv_logout)
    ImageView mIvLogout;
    @BindView(R.id.tv_logout)
    TextView mTvLogout;
    @BindView(R.id.ll_logout)
    LinearLayout mLlLogout;
    @BindView(R.id.rl_menu)
    RecyclerView mRlMenu;
    @BindView(R.id.view_drawer_split)
    View mViewDrawerSplit;
    @BindView(R.id.bottom_navigation)
    BottomNavigationView mBottomNavigation;
    @BindView(R.id.cl_back)
    ConstraintLayout mClBack;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.ll_main)
    LinearLayout mLlMain;
    @BindView(R.id.view_split)
    View mViewSplit;
    @BindView(R.id.ll_bottom_navigation)
    LinearLayout mLlBottomNavigation;
    @BindView(R.id.fragment_web)
    FrameLayout mFragmentWeb;

    /**
     * Remote drawer config loaded in initDrawable; the adapter, setSystemMenu and setDrawable all
     * read it, and they only run when it is non-null and enabled.
     */
    private SlideslipFrameBean mSlideslipFrameBean;
    /**
     * Remote bottom-bar config; index i of its menu list feeds tab fragment i and its tag "tab" +
     * i.
     */
    private BottomNavigationBean mBottomNavigationBean;// 底部导航菜单信息
    /**
     * One-shot flag for the pre-draw listener in setBottomBar: the listener stays registered and
     * fires every frame, and this keeps the layout and default-tab setup to the first call only.
     */
    private boolean isGetHeight = true;
    /**
     * Index of the visible bottom tab (0 to 4), or -1 while no tab has been chosen; drawer links
     * of click type 1 use it to pick the fragment that loads the URL.
     */
    private int fragmentPosition = -1;

    /**
     * Read only from saved state in onCreate and written back in onSaveInstanceState; on a fresh
     * start it stays null and is passed as such to the new fragment's "url" argument.
     */
    private String mUrl;
    //webview Fragment
    private BaseWebFragment mWebFragment;
    /**
     * Tab fragments for bottom indices 0 to 4, null until showFragment creates them or
     * initBottomNavigation recovers them by tag after recreation.
     */
    private BaseWebFragment fragment1;
    private BaseWebFragment fragment2;
    private BaseWebFragment fragment3;
    private BaseWebFragment fragment4;
    private BaseWebFragment fragment5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, because binding looks the @BindView ids
        // up in this content view.
        setContentView(R.layout.activity_index);
        AndroidBug5497Workaround.assistActivity(this);
        // Restored before initView, which copies mUrl into the arguments of a newly created web
        // fragment.
        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString("url");
        }
        ButterKnife.bind(this);
        // initView must come first: the drawer click handlers and onViewClicked call mWebFragment,
        // which it creates or recovers.
        initView();
        initDrawable();
        initBottomNavigation();
        // Runs on every onCreate, so a configuration change that recreates the activity starts the
        // check again.
        checkUpgrade();
        initBaseModule();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This must run after initView and the start: it calls mWebFragment, which initView creates,
        // and whose web view exists once the activity has started.
        cacheManagement();
    }

    private void initBaseModule() {
        // The plugin is created and called only when this feature flag is on; nothing else here
        // keeps a reference to it.
        if (FunctionHelper.Companion.getInstance().isBaiduMtjEnable()) {
            FeaturePlugin plugin = new FeaturePlugin(this, "mtj");
            plugin.call(getApplication(), null, null, null, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards a re-delivered intent to the main fragment's share callback; mWebFragment is
        // non-null here because initView always sets it.
        mWebFragment.mIndexExt.shareCallback(intent);
    }

    private void setImmersion(boolean isFullScreen) {
        Window window = getWindow();
        //设置Status Bar背景透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            //setStatusBarColor only support sdk >= 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= isFullScreen ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            window.getDecorView().setSystemUiVisibility(flag);
            //set background transparent
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initView() {
        // A recreated activity gets its web fragment back from the fragment manager.
        mWebFragment = (BaseWebFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_web);
        if (mWebFragment != null) {
            // Returning early keeps a second fragment from being stacked on the recovered one; the
            // recovered fragment keeps its own original arguments, so mUrl is not applied to it.
            return;
        }
        mWebFragment = new BaseWebFragment();
        Bundle bundle = new Bundle();
        // Key "url" is the same one the tab fragments receive in showFragment.
        bundle.putString("url", mUrl);
        mWebFragment.setArguments(bundle);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Added by container id only; this is the id the recovery lookup above relies on.
        transaction.add(R.id.fragment_web, mWebFragment);
        transaction.commit();
        transaction.show(mWebFragment);
    }


    private void cacheManagement() {
        // Cache is cleared only when the feature is enabled and its parameter exists with
        // isClearCache() equal to 1; a null parameter or any other value leaves the cache alone.
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_CACHE_MANAGEMENT)) {
            CacheManagementBean cacheManagementBean = FunctionHelper.Companion.getInstance()
                    .getOnlineFunParam(FunctionHelper.FUN_CACHE_MANAGEMENT, CacheManagementBean.class);
            // 1:自动清理缓存  0:不清理
            if (cacheManagementBean != null && cacheManagementBean.isClearCache() == 1) {
                mWebFragment.clearWebViewCache();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands null to the shared WebsocketManager so it no longer refers to a web view from this
        // destroyed activity.
        WebsocketManager.getInstance().setWebView(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored for a null URL; restoring then gets null from getString, the same as a
        // fresh start.
        if (mUrl != null) {
            outState.putString("url", mUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so whether back ever leaves this activity is decided
        // entirely by the fragment's onBackPressed.
        if (mWebFragment != null) {
            mWebFragment.onBackPressed();
        }
    }

    private void initDrawable() {
        // The drawer is unlocked only when the parameter exists, the feature is enabled and
        // isUse() is 1; otherwise the else branch locks it closed so it cannot be swiped open.
        mSlideslipFrameBean = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_SLIDESLIP_FRAME, SlideslipFrameBean.class);
        if (mSlideslipFrameBean != null && FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_SLIDESLIP_FRAME)
                && mSlideslipFrameBean.isUse() == 1) {//1：使用侧滑栏  0：不使用侧滑栏
            mDlHome.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ViewGroup.LayoutParams layoutParams = mLLDrawable.getLayoutParams();
            // Drawer width is 70% of the screen width, truncated: on a 1080 px wide screen, 1080 *
            // 0.7 = 756 px. The params object is changed in place before the first layout pass
            // reads it.
            int width = (int) (DensityUtils.getScreenWidth(this) * 0.7);
            layoutParams.width = width;
            setDrawable();
            // An empty color string falls back to white; Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse, and the same holds for every
            // color lookup below.
            mLlMain.setBackgroundColor(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuBackColor()) ? "#ffffff" :
                    mSlideslipFrameBean.getMenuBackColor()));
            setSystemMenu();
            mRlMenu.setLayoutManager(new LinearLayoutManager(IndexActivity.this));
            // The adapter reads mSlideslipFrameBean.getMenuList() on every call, so the rows
            // always mirror the current list by position.
            mRlMenu.setAdapter(new RecyclerView.Adapter() {

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(IndexActivity.this).inflate(R.layout.item_sideslip_prame, parent, false);
                    return new ViewHolder(view);
                }

                @SuppressLint("ResourceAsColor")
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    ViewHolder viewHolder = (ViewHolder) holder;
                    // Glide loads each row's icon from the menu item's icon address into the row's
                    // ImageView, and the tint set just below colors it.
                    Glide.with(IndexActivity.this).load(mSlideslipFrameBean.getMenuList().get(position).getMenuIcon()).into(viewHolder.ivIcon);
                    viewHolder.tvSideslipName.setText(mSlideslipFrameBean.getMenuList().get(position).getMenuTitle());
                    viewHolder.ivIcon.setColorFilter(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuIconColor()) ?
                            "#ffffff" : mSlideslipFrameBean.getMenuIconColor()));
                    viewHolder.tvSideslipName.setTextColor(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuColor()) ?
                            "#ffffff" : mSlideslipFrameBean.getMenuColor()));
                    // Shows the divider under the custom items whenever the list holds at least
                    // one entry; it is reset on every bind.
                    if (mSlideslipFrameBean.getMenuList().size() >= 1) {
                        mViewDrawerSplit.setVisibility(View.VISIBLE);
                    } else {
                        mViewDrawerSplit.setVisibility(View.GONE);
                    }
                    // The listener captures the bound position, so a click acts on the menu item
                    // that was at that index when the row was bound.
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Links containing "http" count as web links and go by click type: 1
                            // loads into a web view in place, 2 opens JumpActivity with the link
                            // as the "url" extra, and 3 hands it to an external app through
                            // ACTION_VIEW. Any other type does nothing except close the drawer.
                            if (mSlideslipFrameBean.getMenuList().get(position).getMenuLink().contains("http") ||
                                    mSlideslipFrameBean.getMenuList().get(position).getMenuLink().contains("https")) {
                                // 点击侧滑栏标题加载指定URL
                                // 1：自定义webView加载
                                if (mSlideslipFrameBean.getMenuList().get(position).getClickType() == 1) {
                                    // 此处为 底部导航模块 自定义webView加载
                                    if (fragmentPosition == -1) {
                                        // With no bottom tab chosen (fragmentPosition -1), the
                                        // main fragment loads the link. For example, on tab index
                                        // 2 the link goes to fragment3. That fragment exists
                                        // because showFragment runs before fragmentPosition is
                                        // updated.
                                        mWebFragment.setUrl(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                    } else if (fragmentPosition == 0) { // 底部导航第1个Fragment自定义webView
                                        fragment1.setUrl(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                    } else if (fragmentPosition == 1) {// 底部导航第2个Fragment自定义webView
                                        fragment2.setUrl(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                    } else if (fragmentPosition == 2) { // 底部导航第3个Fragment自定义webView
                                        fragment3.setUrl(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                    } else if (fragmentPosition == 3) { // 底部导航第4个Fragment自定义webView
                                        fragment4.setUrl(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                    } else if (fragmentPosition == 4) { // 底部导航第5个Fragment自定义webView
                                        fragment5.setUrl(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                    }
                                } else if (mSlideslipFrameBean.getMenuList().get(position).getClickType() == 2) {
                                    //2：系统默认
                                    Intent intentJump = new Intent(IndexActivity.this, JumpActivity.class);
                                    // Passed under the same "url" key the fragments use for their
                                    // start address.
                                    intentJump.putExtra("url", mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                    startActivity(intentJump);
                                } else if (mSlideslipFrameBean.getMenuList().get(position).getClickType() == 3) {
                                    // 3：外部浏览器
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    // ACTION_VIEW with this URI lets the system choose an app,
                                    // such as a browser, to open the link.
                                    Uri uri = Uri.parse(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            } else {
                                // 点击侧滑栏标题实现业务功能（拨号/发邮件/执行JS）
                                if (mSlideslipFrameBean.getMenuList().get(position).getMenuLink().startsWith("tel:")) {                  // 拨号
                                    // A "tel:" link needs the CALL_PHONE permission. The rationale
                                    // callback continues the request at once, without showing an
                                    // explanation, and ACTION_CALL starts only in onGranted, so a
                                    // denial silently does nothing.
                                    AndPermission.with(IndexActivity.this)
                                            .permission(Manifest.permission.CALL_PHONE)
                                            .rationale((context, permissions, executor) -> executor.execute())
                                            .onGranted(new Action<List<String>>() {
                                                @Override
                                                public void onAction(List<String> permissions) {
                                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                                    Uri data = Uri.parse(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                                    intent.setData(data);
                                                    startActivity(intent);
                                                }
                                            }).start();
                                } else if (mSlideslipFrameBean.getMenuList().get(position).getMenuLink().contains("mailto")) {    // 邮件
                                    // For a "mailto" link, resolveActivity is checked first, so a
                                    // device with no handler gets a toast instead of a failing
                                    // startActivity.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse(mSlideslipFrameBean.getMenuList().get(position).getMenuLink()));
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        ToastUtils.showToast(IndexActivity.this, "找不到可用程序");
                                    }
                                } else if (mSlideslipFrameBean.getMenuList().get(position).getMenuLink().contains("javascript")) {   // 执行JS
                                    // A "javascript" link runs in the main fragment's web view,
                                    // even when a bottom tab fragment is the one on screen.
                                    mWebFragment.getWebView().loadUrl(mSlideslipFrameBean.getMenuList().get(position).getMenuLink());
                                }
                            }
                            // Reached for every click, including links that matched no branch, so
                            // the drawer always closes.
                            mDlHome.closeDrawer(Gravity.LEFT);
                        }
                    });
                }

                @Override
                public int getItemCount() {
                    // The row count comes straight from the remote menu list.
                    return mSlideslipFrameBean.getMenuList().size();
                }

                // Caches the icon and title views once per row, so binding does no repeated
                // findViewById lookups.
                class ViewHolder extends RecyclerView.ViewHolder {
                    ImageView ivIcon;
                    TextView tvSideslipName;

                    public ViewHolder(@NonNull View itemView) {
                        super(itemView);
                        ivIcon = itemView.findViewById(R.id.iv_icon);
                        tvSideslipName = itemView.findViewById(R.id.tv_sideslip_name);
                    }
                }
            });
        } else {
            mDlHome.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void initBottomNavigation() {
        // The bottom bar is used only when the parameter exists, the feature is enabled, the menu
        // list has at least one entry and isUse() is 1. The list size is read before isUse, so
        // getMenuList() must not be null whenever the parameter exists.
        mBottomNavigationBean = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_BOTTOM_NAVIGATION, BottomNavigationBean.class);
        // 1:使用底部导航  0：不,再判断底部导航菜单list是否为空
        if (mBottomNavigationBean != null && FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_BOTTOM_NAVIGATION)
                && mBottomNavigationBean.getMenuList().size() >= 1 && mBottomNavigationBean.isUse() == 1) {
            //使用底部导航 Fragment并添加自定义webView
            mLlBottomNavigation.setVisibility(View.VISIBLE);
            // A recreated activity gets the tabs' fragments back by their tags.
            FragmentManager manager = getSupportFragmentManager();
            // On a fresh start these lookups return null, and showFragment creates each tab
            // fragment the first time it is shown.
            fragment1 = (BaseWebFragment) manager.findFragmentByTag("tab0");
            fragment2 = (BaseWebFragment) manager.findFragmentByTag("tab1");
            fragment3 = (BaseWebFragment) manager.findFragmentByTag("tab2");
            fragment4 = (BaseWebFragment) manager.findFragmentByTag("tab3");
            fragment5 = (BaseWebFragment) manager.findFragmentByTag("tab4");
            // Only registers a pre-draw listener; the bar layout and the default tab appear on the
            // first frame, not within onCreate.
            setBottomBar();
            // Hides the main fragment's container while tab fragments show in
            // R.id.fragment_content. mWebFragment still exists and still receives back presses,
            // new intents and activity results.
            mFragmentWeb.setVisibility(View.GONE);
        } else {
            //不使用底部导航时mWebFragment自定义webView
            mLlBottomNavigation.setVisibility(View.GONE);
            // Without a bottom bar, the main fragment's container is the only web content shown.
            mFragmentWeb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of the four fixed drawer entries (refresh, cache, scan, exit) is visible only when its
     * flag in getSysMenuList() is 1; any other value hides it. Icon tint and text color fall back
     * to white when unset.
     */
    @SuppressLint("ResourceAsColor")
    private void setSystemMenu() {
        //1:是刷新菜单显示 0：隐藏
        int isShow = mSlideslipFrameBean.getSysMenuList().isRefresh() == 1 ? View.VISIBLE : View.GONE;
        //1:是清除缓存菜单显示 0：隐藏
        int isShowCache = mSlideslipFrameBean.getSysMenuList().isClearCache() == 1 ? View.VISIBLE : View.GONE;
        //1:是扫二维码菜单显示 0：隐藏
        int isShowScan = mSlideslipFrameBean.getSysMenuList().getSweepCode() == 1 ? View.VISIBLE : View.GONE;
        //1:是退出菜单显示 0：隐藏
        int isShowLogout = mSlideslipFrameBean.getSysMenuList().isExit() == 1 ? View.VISIBLE : View.GONE;
        // These rows are also the click targets routed to onViewClicked through @OnClick.
        mLlShare.setVisibility(isShow);
        mLlCacheManagement.setVisibility(isShowCache);
        mLlScan.setVisibility(isShowScan);
        mLlLogout.setVisibility(isShowLogout);

        mIvShare.setColorFilter(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuIconColor()) ?
                "#ffffff" : mSlideslipFrameBean.getMenuIconColor()));
        mIvCacheManagement.setColorFilter(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuIconColor()) ?
                "#ffffff" : mSlideslipFrameBean.getMenuIconColor()));
        mIvScan.setColorFilter(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuIconColor()) ?
                "#ffffff" : mSlideslipFrameBean.getMenuIconColor()));
        mIvLogout.setColorFilter(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuIconColor()) ?
                "#ffffff" : mSlideslipFrameBean.getMenuIconColor()));

        mTvShare.setTextColor(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuColor()) ? "#ffffff" :
                mSlideslipFrameBean.getMenuColor()));
        mTvCacheManagement.setTextColor(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuColor()) ?
                "#ffffff" : mSlideslipFrameBean.getMenuColor()));
        mTvScan.setTextColor(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuColor()) ? "#ffffff" :
                mSlideslipFrameBean.getMenuColor()));
        mTvLogout.setTextColor(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getMenuColor()) ? "#ffffff" :
                mSlideslipFrameBean.getMenuColor()));
    }

    /**
     * Builds the drawer header: hidden unless getTitleShow() is 1. Title background style 2 loads
     * an image; every other style uses the color from getTitleColorStyle().
     */
    private void setDrawable() {
        // 1:显示标题 0：不显示
        if (mSlideslipFrameBean.getTitleShow() == 1) {
            mClBack.setVisibility(View.VISIBLE);
            mTvName.setTextColor(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getTitleColor()) ? "#ffffff" :
                    mSlideslipFrameBean.getTitleColor()));
            if (mSlideslipFrameBean.getTitleBackStyle() == 2) {  //2:图片   1：颜色
                // The image loads asynchronously as a Bitmap, so the header keeps its previous
                // background until onResourceReady runs; if the load fails, that callback never
                // runs.
                Glide.with(IndexActivity.this).asBitmap().load(mSlideslipFrameBean.getTitleBackImg())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                Drawable drawable = new BitmapDrawable(resource);
                                mClBack.setBackground(drawable);
                            }
                        });
            } else {
                mClBack.setBackgroundColor(Color.parseColor(TextUtils.isEmpty(mSlideslipFrameBean.getTitleColorStyle()) ? "#ffffff"
                        : mSlideslipFrameBean.getTitleColorStyle()));
            }
        } else {
            mClBack.setVisibility(View.GONE);
        }
    }

    private void checkUpgrade() {
        // The check URL is the configured server base plus a fixed action query;
        // DefaultUpgradeHandler receives this activity and the URL and handles the result of
        // check().
        String url = ConfigUtils.getServerUrl() + "api?action=com.telnono.ControlCenter.AppDistributeVersion.checkVersion";
        Upgrade upgrade = new Upgrade(App.Companion.getInstance(),new DefaultUpgradeHandler(this,url));

        upgrade.check();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the main fragment, not to any bottom tab fragment.
        mWebFragment.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * ButterKnife routes the four fixed drawer rows here. Refresh and scan act on the main
     * fragment and close the drawer. Cache clearing asks for confirmation first, and both dialog
     * buttons close the drawer. Exit finishes the activity without closing the drawer.
     */
    @OnClick({R.id.ll_refresh, R.id.ll_cache_management, R.id.ll_scan, R.id.ll_logout})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_refresh:
                // 刷新
                mWebFragment.reload();
                mDlHome.closeDrawer(Gravity.LEFT);
                break;
            case R.id.ll_cache_management:
                // 清除缓存
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.clear_cache_or_not))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mWebFragment.clearWebViewCache();
                                mDlHome.closeDrawer(Gravity.LEFT);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDlHome.closeDrawer(Gravity.LEFT);
                            }
                        }).show();
                break;
            case R.id.ll_scan:
                // 扫描
                mWebFragment.scan();
                mDlHome.closeDrawer(Gravity.LEFT);
                break;
            case R.id.ll_logout:
                // 退出
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The divider above the bar falls back to white. Sizing the bar is deferred to a pre-draw
     * listener, so it runs when the view tree is about to draw rather than during onCreate.
     */
    private void setBottomBar() {
        // 底部分割线颜色
        mViewSplit.setBackgroundColor(Color.parseColor(TextUtils.isEmpty(mBottomNavigationBean.getMenuSplitColor()) ?
                "#ffffff" : mBottomNavigationBean.getMenuSplitColor()));
        // Display width in pixels, which setLayout receives along with the menu height.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        mBottomNavigation.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (isGetHeight) {
                    // 按屏幕宽度和菜单高度布局底部导航
                    mBottomNavigation.setLayout(mBottomNavigationBean,
                            screenWidth, dip2px(mBottomNavigationBean.getMenuHight()), IndexActivity.this);

                    //判断是那个tab的fragment展示
                    for (int i = 0; i < mBottomNavigationBean.getMenuList().size(); i++) {
                        // The first menu item with isDefault() equal to 1 becomes the visible tab.
                        // If none is marked, no tab fragment is shown and fragmentPosition stays
                        // -1 until the user taps a tab.
                        if (mBottomNavigationBean.getMenuList().get(i).isDefault() == 1) {
                            showFragment(i);
                            mBottomNavigation.setColorLing(i);
                            fragmentPosition = i;
                            break;
                        }
                    }
                    // The listener is attached after the default tab is shown, so the setup does
                    // not trigger onItemClick.
                    mBottomNavigation.setOnItemClickListener(IndexActivity.this);
                    mBottomNavigation.setBackgroundColor(Color.parseColor(TextUtils.isEmpty(mBottomNavigationBean.getMenuBackColor()) ?
                            "#ffffff" : mBottomNavigationBean.getMenuBackColor()));
                    // Cleared last, so every later pre-draw pass returns true without doing the
                    // setup again.
                    isGetHeight = false;
                }
                // Returning true lets every frame draw, including the first one.
                return true;
            }
        });
    }

    @Override
    public void onItemClick(int selectedIndex) {
        // The fragment is shown before the position is recorded, so drawer links that use
        // fragmentPosition find that tab's fragment already created.
        showFragment(selectedIndex);
        fragmentPosition = selectedIndex;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dip2px(float dpValue) {
        // Pixels = dp times density, plus 0.5 so the truncating cast rounds to nearest: 50 dp at
        // density 2.75 gives 137.5 + 0.5 = 138 px.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Uses one transaction that first hides every existing tab and then adds or shows the
     * requested one, so only that tab stays visible. A new fragment gets the link of the menu item
     * at the same index and the tag "tab" + index, which initBottomNavigation uses for recovery.
     * The index must be below the menu list's size, or get(index) throws
     * IndexOutOfBoundsException; indices above 4 only hide.
     */
    private void showFragment(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragment(transaction);
        switch (index) {
            case 0:
                if (fragment1 == null) {
                    fragment1 = new BaseWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", mBottomNavigationBean.getMenuList().get(0).getMenuLink());
                    fragment1.setArguments(bundle);
                    // The tag "tab0" must match the lookup in initBottomNavigation, or a recreated
                    // activity adds a duplicate tab fragment.
                    transaction.add(R.id.fragment_content, fragment1, "tab0");
                } else {
                    transaction.show(fragment1);
                }
                break;
            case 1:
                if (fragment2 == null) {
                    fragment2 = new BaseWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", mBottomNavigationBean.getMenuList().get(1).getMenuLink());
                    fragment2.setArguments(bundle);
                    transaction.add(R.id.fragment_content, fragment2, "tab1");
                } else {
                    transaction.show(fragment2);
                }
                break;
            case 2:
                if (fragment3 == null) {
                    fragment3 = new BaseWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", mBottomNavigationBean.getMenuList().get(2).getMenuLink());
                    fragment3.setArguments(bundle);
                    transaction.add(R.id.fragment_content, fragment3, "tab2");
                } else {
                    transaction.show(fragment3);
                }
                break;
            case 3:
                if (fragment4 == null) {
                    fragment4 = new BaseWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", mBottomNavigationBean.getMenuList().get(3).getMenuLink());
                    fragment4.setArguments(bundle);
                    transaction.add(R.id.fragment_content, fragment4, "tab3");
                } else {
                    transaction.show(fragment4);
                }
                break;
            case 4:
                if (fragment5 == null) {
                    fragment5 = new BaseWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", mBottomNavigationBean.getMenuList().get(4).getMenuLink());
                    fragment5.setArguments(bundle);
                    transaction.add(R.id.fragment_content, fragment5, "tab4");
                } else {
                    transaction.show(fragment5);
                }
                break;
        }
        // commit schedules the transaction on the main thread rather than running it at once.
        transaction.commit();
    }

    /**
     * Hides each tab fragment that exists; since showFragment then adds or shows its target in the
     * same transaction, the target ends up visible.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (fragment1 != null) {
            transaction.hide(fragment1);
        }
        if (fragment2 != null) {
            transaction.hide(fragment2);
        }
        if (fragment3 != null) {
            transaction.hide(fragment3);
        }
        if (fragment4 != null) {
            transaction.hide(fragment4);
        }
        if (fragment5 != null) {
            transaction.hide(fragment5);
        }
    }
}
