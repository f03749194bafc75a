/*
 * Shows a web page in a WebView under a native TitleBar whose visibility, text, colors and buttons
 * come from a NativeTitleBarBean. initView first applies a bean read from the online function
 * config, then, if the intent carries a "titleBarParam" JSON string, replaces that bean and
 * applies its settings again. Click handlers read the shared mNativeTitleBarBean field when
 * clicked, so they see whichever bean was set last. Right-icon menu items are dispatched by their
 * link text: web links load in the WebView, while other links may dial, compose mail or run
 * script. After each page finishes, injected script routes image clicks to MJavascriptInterface,
 * which opens a picture preview.
 */
package com.telnono.potato.module.home;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import androidx.lifecycle.MutableLiveData;

import butterknife.BindView;

import com.google.gson.Gson;

import com.telnono.potato.R;
import com.telnono.potato.base.BaseLayoutActivity;
import com.telnono.potato.data.model.MenuListBean;
import com.telnono.potato.data.model.NativeTitleBarBean;
import com.telnono.potato.module.hotupdate.FunctionHelper;
import com.telnono.potato.util.ToastUtils;
import com.telnono.potato.widget.MenuPopwindow;
import com.telnono.util.picturepreview.PictureActivity;
import com.telnono.widget.titlebar.TitleBar;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

public class TitleBarActivity extends BaseLayoutActivity {
    @BindView(R.id.tb_title)
    TitleBar mTbTitle;

    @BindView(R.id.webview)
    WebView mWebView;
    /**
     * Title text handed to TitleBar as LiveData; setTitle overwrites the value set by
     * setNativeTitleBar when the intent supplies a bean.
     */
    private MutableLiveData<String> mainTitle = new MutableLiveData<>();
    private MutableLiveData<Integer> bgColor = new MutableLiveData<>();
    /**
     * Used for the title text and, in setNativeTitleBar, also for the icons.
     */
    private MutableLiveData<Integer> mainTitleColor = new MutableLiveData<>();

    /**
     * Assigned first from the online config, then replaced by the intent bean if one is present.
     */
    private NativeTitleBarBean mNativeTitleBarBean;
    /**
     * Start page, loaded by initWebView and again by the third right icon.
     */
    private static final String HOME_URL = "https://open-hl.toutiao.com/a6805441837638091272/?utm_campaign=open&utm_medium=webview&utm_source=huawei_llq_api&req_id=202003191039290101940982364923EE49&dt=VOG-AL00&label=click_huawei_rec&a_t=30159322556916541765618759752917&gy=8123513030e5a187dbd747d755b9bc2a2835e6bc7e520b849d05d2c8c4882dc50171709e96b57fa189a8b3bd5f754d5b6f60e2f8dfeb7f856183f8b6cb30434ffb0d2e9f35622672663c29a18f6cbb340c66555f8af1280eb47d01ffd076954c6fb29c32ab61be250df85a26f20048ddc351f17f194a6090528c1969e489aa647237540ffaf3e8def7949dbd22cc8b8e7538a36e7beb2390813a55b0c8b80414&crypt=5666&item_id=6805441837638091272&appid=hwbrowser&ctype=news";

    @Override
    public void initView() {
        // Runs before the intent check so that an intent-supplied bean overrides the settings
        // applied here.
        setNativeTitleBar();
        String titleBarParam = getIntent().getStringExtra("titleBarParam");
        if (!TextUtils.isEmpty(titleBarParam)) {
            // Gson throws JsonSyntaxException on malformed JSON, which would abort initView before
            // the WebView is set up.
            mNativeTitleBarBean = new Gson().fromJson(titleBarParam, NativeTitleBarBean.class);
            setTitle();
        }
        // The WebView is set up whether or not any bean was found.
        initWebView();
    }

    /**
     * 接收服务端参数，设置原生title
     */
    private void setNativeTitleBar() {

        mNativeTitleBarBean = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_TITLE_BAR, NativeTitleBarBean.class);

        // The bar is shown only when a bean exists, the feature is enabled and useTitle is 1;
        // otherwise it stays hidden and no click handlers are attached.
        if (mNativeTitleBarBean != null && FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_TITLE_BAR) && mNativeTitleBarBean.getUseTitle() == 1) {
            mTbTitle.setVisibility(View.VISIBLE);
            mainTitle.setValue(mNativeTitleBarBean.getAppName());
            // An empty color string falls back to white "#ffffff"; Color.parseColor throws
            // IllegalArgumentException on an unrecognized format such as "fff" without '#'.
            bgColor.setValue(Color.parseColor(TextUtils.isEmpty(mNativeTitleBarBean.getTitleBackColor()) ? "#ffffff" : mNativeTitleBarBean.getTitleBackColor()));
            mainTitleColor.setValue(Color.parseColor(TextUtils.isEmpty(mNativeTitleBarBean.getTitleColor()) ? "#ffffff" : mNativeTitleBarBean.getTitleColor()));
            mTbTitle.setVisibility(mNativeTitleBarBean.getUseTitle() == 1 ? View.VISIBLE : View.GONE);//默认为title不可见
            mTbTitle.setMainTitle(mainTitle);
            // Each flag is an int where 1 shows the control and any other value hides it, e.g.
            // isBack() returning 0 gives GONE.
            mTbTitle.setLeftIconVisibility(mNativeTitleBarBean.isBack() == 1 ? View.VISIBLE : View.GONE);//默认不可见
            mTbTitle.setLeftIconSecondVisible(mNativeTitleBarBean.getSweepCode() == 1 ? View.VISIBLE : View.GONE);//扫码按钮是否可见,默认不可见
            mTbTitle.setRightIconVisibility(mNativeTitleBarBean.getSelectButton() == 1 ? View.VISIBLE : View.GONE);
            mTbTitle.setRightSecondIconVisibility(mNativeTitleBarBean.getRefreshButton() == 1 ? View.VISIBLE : View.GONE);
            mTbTitle.setRightIconThirdVisible(mNativeTitleBarBean.getIndexButton() == 1 ? View.VISIBLE : View.GONE);
            mTbTitle.setStatusBarColor(Color.parseColor(!TextUtils.isEmpty(mNativeTitleBarBean.getStatusBackColor()) ? mNativeTitleBarBean.getStatusBackColor() : "#ffffff"));
            // Passes true only when statusColor is 1; any other value passes false.
            mTbTitle.setStatusBarTextColor(mNativeTitleBarBean.getStatusColor() == 1);
            mTbTitle.setBgColor(bgColor);
            mTbTitle.setMainTitleColor(mainTitleColor);
            mTbTitle.setIconColor(mainTitleColor);
            // Handlers are registered only on this branch, after the bean has been checked as
            // non-null.
            setTitleIconClick();
        } else {
            mTbTitle.setVisibility(View.GONE);
        }
    }

    private void setTitleIconClick() {
        // The left icon closes the activity.
        mTbTitle.setOnLeftIconClick(v -> {
            finish();
        });
        mTbTitle.setOnLeftSecondIconClick(v -> {

        });
        mTbTitle.setOnRightThirdIconClick(v -> {

            // The start page loads again and the back/forward history is cleared.
            mWebView.loadUrl(HOME_URL);
            mWebView.clearHistory();

        });
        mTbTitle.setOnRightSecondIconClick(v -> {
            // Reloads whatever page is current, not necessarily the start page.
            mWebView.reload();
        });
        // Reads selectButtonList from the current bean at click time; when the list is empty, no
        // popup appears.
        mTbTitle.setOnRightIconClick(v -> {
            //选择按钮回调
            if (mNativeTitleBarBean.getSelectButtonList().size() >= 1) {
                List<MenuListBean> list = new ArrayList<>();
                list.addAll(mNativeTitleBarBean.getSelectButtonList());
                // The popup and the item handler share this copied list, so the position i maps
                // directly to list.get(i).
                MenuPopwindow popwindow = new MenuPopwindow(this, list);
                popwindow.setOnItemClick(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The popup is dismissed before the link is handled, so it is closed
                        // before any other activity starts.
                        popwindow.dismissPopupWindow();
                        // Any link containing "http" also covers "https" and loads in the WebView.
                        // Other links are matched in the order "tel:" prefix, then "mailto" and
                        // "javascript" substrings; a link matching none does nothing.
                        if (!list.get(i).getMenuLink().contains("http") && !list.get(i).getMenuLink().contains("https")) {
                            //电话
                            if (list.get(i).getMenuLink().startsWith("tel:")) {
                                // Dialing needs CALL_PHONE; the rationale callback resumes the
                                // request at once. ACTION_CALL starts only in onGranted, so a
                                // denial does nothing because no denial action is registered.
                                AndPermission.with(TitleBarActivity.this)
                                        .permission(Manifest.permission.CALL_PHONE)
                                        .rationale((context, permissions, executor) -> executor.execute())
                                        .onGranted(new Action<List<String>>() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                Intent intent = new Intent(Intent.ACTION_CALL);
                                                // The full link becomes the call URI, e.g. "tel:123"
                                                // dials 123.
                                                intent.setData(Uri.parse(list.get(i).getMenuLink()));
                                                startActivity(intent);
                                            }
                                        }).start();
                                //邮件
                            } else if (list.get(i).getMenuLink().contains("mailto")) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse(list.get(i).getMenuLink()));
                                // SENDTO with the mailto URI, wrapped in a chooser with an empty
                                // title.
                                startActivity(Intent.createChooser(intent, ""));
                            } else if (list.get(i).getMenuLink().contains("javascript")) {
                                // A link containing "javascript" is passed to loadUrl, which runs
                                // it in the current page if it has the "javascript:" scheme.
                                mWebView.loadUrl(list.get(i).getMenuLink());

                            }


                        } else {
                            //link为网址或者邮件地址等需要处理比如用原生打开邮件APP的类型，包括超链接等需要网页端区分，如果点击是网页那直接跳转即可
                            mWebView.loadUrl(list.get(i).getMenuLink());
                        }

                    }
                });
                // The popup is anchored under the right icon.
                popwindow.showPopupWindow(mTbTitle.getMRightIcon());
            }
        });
    }

    @Override
    protected void initData() {
        // Also sets a right-icon handler; unlike the one in setTitleIconClick, it shows a toast,
        // has no empty-list check and has no mail or script branch.
        mTbTitle.setOnRightIconClick(v -> {

            //选择按钮回调
            List<MenuListBean> list = new ArrayList<>();
            list.addAll(mNativeTitleBarBean.getSelectButtonList());
            MenuPopwindow popwindow = new MenuPopwindow(this, list);
            popwindow.setOnItemClick(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Every chosen item shows its title as a toast before its link is handled.
                    ToastUtils.showToast(TitleBarActivity.this, list.get(i).getMenuTitle());
                    popwindow.dismissPopupWindow();
                    // Only "http" links load and "tel" links dial; other links only show the toast.
                    if (list.get(i).getMenuLink().contains("http")) {
                        //link为网址或者邮件地址等需要处理比如用原生打开邮件APP的类型，包括超链接等需要网页端区分
                        mWebView.loadUrl(list.get(i).getMenuLink());
                    } else {
                        // Links that match neither branch do nothing beyond the toast.
                        if (list.get(i).getMenuLink().startsWith("tel:")) {
                            AndPermission.with(TitleBarActivity.this)
                                    .permission(Manifest.permission.CALL_PHONE)
                                    .rationale((context, permissions, executor) -> executor.execute())
                                    .onGranted(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> permissions) {
                                            Intent intent = new Intent(Intent.ACTION_CALL);
                                            intent.setData(Uri.parse(list.get(i).getMenuLink()));
                                            startActivity(intent);
                                        }
                                    }).start();
                        }
                    }
                }
            });
            popwindow.showPopupWindow(mTbTitle.getMRightIcon());

        });

    }


    /**
     * Only onPageFinished adds behavior; the other overrides defer to WebViewClient.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default returns false, so the WebView itself loads every navigated URL.
            return super.shouldOverrideUrlLoading(view, url);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // html加载完成之后，添加监听图片的点击js函数
            super.onPageFinished(view, url);
            // Each newly loaded document lacks the earlier onclick handlers, so the script is
            // injected again after every page.
            InjectWebViewClickListener();
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    /**
     * 供网页中注入的js调用，点击图片时打开图片预览
     */
    public class MJavascriptInterface {
        /**
         * Set on each call: the position of img in the list, or 0 when img matches no entry.
         */
        private int index = 0;

        /**
         * Called from page script. For example, img "b.jpg" with urlNet "a.jpg,b.jpg," splits to
         * ["a.jpg","b.jpg"] because split drops the trailing empty string, which gives index 1 and
         * a list of two.
         */
        @JavascriptInterface
        public void openImage(String img, String urlNet) {
            String[] imgurls = urlNet.split(",");
            Log.i("Tag", "图片的url1：--------------img----------------------" + img);
            ArrayList<String> imgUrlList = new ArrayList<>();
            index = 0;
            for (int i = 0; i < imgurls.length; i++) {
                // If the same src appears twice, the last match sets the index.
                if (imgurls[i].equals(img)) {
                    index = i;
                }
                imgUrlList.add(imgurls[i]);
                Log.i("Tag", "图片的url2：--------------" + imgurls[i] + "img----------------------" + img);

            }
            Log.i("Tag", "图片的张数：" + imgUrlList.size());

            // Opens the preview over the full URL list at the computed position.
            PictureActivity.start(TitleBarActivity.this, 1, imgUrlList, null, index, 1);
        }
    }

    /**
     * 函数 此函数是为webview注入图片点击监听
     */
    private void InjectWebViewClickListener() {
        // Only images wider and taller than 100 go into the URL list, but every image gets the
        // click handler. A click on a small image passes a src the list lacks, so the preview opens
        // at the first listed image.
        int width = 100;//图片宽度
        int height = 100;//图片高度
        // The script joins the src of each large image into one string, each followed by a comma,
        // and gives every img an onclick that calls imagelistener.openImage(src, joinedList).
        if (mWebView != null) {
            //注意，在addJavascriptInterface(new MJavascriptInterface(), "imagelistener"); imagelistener 要与这里一致，一般定义成大家看的比较顺眼的即可，
            //openImage是给js方法起了别名，后面当用js调用时，一定要与openImage前的别名要一致
            mWebView.loadUrl("javascript:(function(){"
                    + "var objs = document.getElementsByTagName(\"img\"); "
                    + "var imgUrl = \"\";"
                    + "for(var j=0;j<objs.length;j++){"
                    + "if(objs[j].width>" + width + "&&objs[j].height>" + height + "){" +
                    "imgUrl += objs[j].src + ',';"
                    + "}"
                    + "objs[j].onclick=function(){"
                    + "window.imagelistener.openImage(this.src,imgUrl);"
                    + "}" + "}" + "})()");


        }
    }

    /**
     * 加载网页
     */
    private void initWebView() {
        mWebView.loadUrl(HOME_URL);
        // JavaScript must be enabled for both the injected script and the imagelistener bridge to
        // run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // This client is what triggers the image-click injection once each page finishes.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.addJavascriptInterface(new MJavascriptInterface(), "imagelistener");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayout() {
        // The layout must contain the tb_title and webview ids, because the view binding requires
        // both.
        return R.layout.activity_title_bar;
    }

    /**
     * Applies the intent bean; visibility here depends only on useTitle, with no online-enable
     * check. Icon color and click handlers stay as they were set earlier.
     */
    private void setTitle() {
        mainTitle.setValue(mNativeTitleBarBean.getAppName());
        bgColor.setValue(Color.parseColor(mNativeTitleBarBean.getTitleBackColor()));
        mainTitleColor.setValue(Color.parseColor(TextUtils.isEmpty(mNativeTitleBarBean.getTitleColor()) ? "#ffffff" : mNativeTitleBarBean.getTitleColor()));
        mTbTitle.setVisibility(mNativeTitleBarBean.getUseTitle() == 1 ? View.VISIBLE : View.GONE);
        mTbTitle.setMainTitle(mainTitle);
        mTbTitle.setLeftIconVisibility(mNativeTitleBarBean.isBack() == 1 ? View.VISIBLE : View.GONE);//默认不可见
        mTbTitle.setLeftIconSecondVisible(mNativeTitleBarBean.getSweepCode() == 1 ? View.VISIBLE : View.GONE);//扫码按钮是否可见,默认不可见
        mTbTitle.setRightIconVisibility(mNativeTitleBarBean.getSelectButton() == 1 ? View.VISIBLE : View.GONE);
        mTbTitle.setRightSecondIconVisibility(mNativeTitleBarBean.getRefreshButton() == 1 ? View.VISIBLE : View.GONE);
        mTbTitle.setRightIconThirdVisible(mNativeTitleBarBean.getIndexButton() == 1 ? View.VISIBLE : View.GONE);
        mTbTitle.setStatusBarColor(Color.parseColor(mNativeTitleBarBean.getStatusBackColor()));
        mTbTitle.setStatusBarTextColor(mNativeTitleBarBean.getStatusColor() == 1);
        mTbTitle.setBgColor(bgColor);
        mTbTitle.setMainTitleColor(mainTitleColor);

    }
}
