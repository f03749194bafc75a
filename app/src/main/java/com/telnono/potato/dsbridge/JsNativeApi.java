/*
 * Exposes native features to JavaScript in the app's web pages through @JavascriptInterface
 * methods, each taking a loosely typed Object argument that it casts to the shape it expects. Most
 * methods hand work to the NativeProvider given at construction, and many first check a
 * FunctionHelper feature flag, answering with a toast or a "无访问权限" result when the flag is off.
 * Work that finishes later, such as location, uploads, plugin calls and image saving, reports back
 * through NativeProvider.callHandler with the method's own name, a code (0 success, -1 failure)
 * and a payload. Cache, secret and websocket calls go to app-wide singletons and the App context
 * rather than the provider.
 */
package com.telnono.potato.dsbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnono.potato.App;
import com.telnono.potato.data.model.CustomParam;
import com.telnono.potato.data.model.MyLocation;
import com.telnono.potato.data.model.NotificationParam;
import com.telnono.potato.dsbridge.httphandler.AjaxHandlerHelper;
import com.telnono.potato.module.home.BaseWebFragment;
import com.telnono.potato.module.hotupdate.FunctionHelper;
import com.telnono.potato.module.location.LocationHelper;
import com.telnono.potato.module.location.MyLocationListener;
import com.telnono.potato.module.log.Logger;
import com.telnono.potato.module.notification.Notification;
import com.telnono.potato.plugin.FeaturePlugin;
import com.telnono.potato.util.ConfigUtils;
import com.telnono.potato.util.FileUtils;
import com.telnono.potato.util.MaizeUploadUtils;
import com.telnono.potato.util.PrefUtils;
import com.telnono.potato.util.ToastUtils;
import com.telnono.potato.ws.WebsocketManager;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsNativeApi {

    /**
     * Target of every UI action and the only route for results pushed back to the page; getSecret
     * also requires it to be a BaseWebFragment.
     */
    private NativeProvider mNativeProvider;

    /**
     * The provider is stored as given. It must also be a BaseWebFragment if the page calls
     * getSecret, or that call fails its cast.
     */
    public JsNativeApi(NativeProvider nativeProvider) {
        mNativeProvider = nativeProvider;
    }

    //通过WebSocket转发消息
    @JavascriptInterface
    public void sendMessage(Object msg) {
        // parseParams returns "" for malformed JSON, and that empty string is still handed to the
        // websocket.
        String jsonRequest = RequestHandler.parseParams((String) msg);
        WebsocketManager.getInstance().sendMessage(jsonRequest);
    }

    /**
     * The message and handler are passed unchanged; this method returns nothing, so any reply has
     * to travel through handler.
     */
    @JavascriptInterface
    public void onAjaxRequest(Object msg, final CompletionHandler handler) {
        AjaxHandlerHelper.getInstance().handleAjax(msg, handler);
    }

    //保存N秒缓存
    @JavascriptInterface
    public void setCache(Object obj) {
        // A missing "t", "k" or "v", or an argument that is not a JSONObject, lands in the catch
        // and only shows a toast.
        try {
            JSONObject jsonObject = (JSONObject) obj;
            long t = jsonObject.getLong("t");
            // The expiry is absolute milliseconds: t = 60 at now = 1,000,000 gives 1,060,000.
            long expirationTime = System.currentTimeMillis() + t * 1000;
            String k = jsonObject.getString("k");
            String v = jsonObject.getString("v");
            PrefUtils.setCache(App.Companion.getContext(), k, v, expirationTime);
        } catch (Exception e) {
            ToastUtils.showToast(App.Companion.getContext(), "保存失败");
        }
    }

    //获取N秒缓存
    @JavascriptInterface
    public String getCache(Object k) {
        // The key must arrive as a String; the stored value and its expiry handling belong to
        // PrefUtils.
        return PrefUtils.getCache(App.Companion.getContext(), (String) k);
    }

    //设置屏幕方向
    @JavascriptInterface
    public void setScreenOrientation(Object obj) {
        // The argument must be a boxed Integer; it is unboxed to int for the provider, and any
        // other type throws ClassCastException.
        mNativeProvider.setScreenOrientation((Integer) obj);
    }

    //获取appsecret：只给应用自己的页面（本地www目录、配置的web地址或启动地址），其他页面得到null
    @JavascriptInterface
    public String getSecret(Object obj) {
        // The current page URL comes from the provider's WebView, so this cast needs the provider
        // to be a BaseWebFragment.
        Uri page = Uri.parse(String.valueOf(((BaseWebFragment) mNativeProvider).getWebView().getUrl()));
        Context context = App.Companion.getContext();
        // Candidates are the bundled asset www folder, the stored www folder, the configured web
        // URL and the stored launch URL; the first one that matches returns the secret.
        for (String own : new String[]{"file:///android_asset/www/", PrefUtils.getWwwFolder(context),
                ConfigUtils.getWebUrl(), PrefUtils.getLaucheUrl(context)}) {
            Uri uri = Uri.parse(own);
            // A candidate with no scheme, or with a scheme different from the page's, cannot match
            // and is skipped.
            if (uri.getScheme() == null || !uri.getScheme().equals(page.getScheme())) {
                continue;
            }
            //本地页面在www目录里，网页与配置的地址同一主机和端口
            if ("file".equals(uri.getScheme()) ? String.valueOf(page.getPath()).startsWith(uri.getPath())
                    : String.valueOf(uri.getAuthority()).equals(page.getAuthority())) {
                return App.Companion.getInstance().appSecret;
            }
        }
        return null;
    }

    //设置是否可刷新
    @JavascriptInterface
    public void setRefreshEnable(Object obj) {
        // The catch also absorbs a non-boolean argument, so a bad value is silently ignored.
        try {
            if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_DROPDOMN_REFRESH)) {
                mNativeProvider.setRefreshEnable((boolean) obj);
            }
        } catch (Exception e) {
        }
    }

    //控制标题栏显示隐藏
    @JavascriptInterface
    public void setTitleBarShow(Object isShow) {
        mNativeProvider.setTitleBarShow((boolean) isShow);
    }


    //设置左中右可点击的图标，参数为三个布尔值的数组
    @JavascriptInterface
    public void setTitleBarIconShow(Object obj) {
        JSONArray show = (JSONArray) obj;
        // optBoolean yields false for missing or non-boolean entries, so [true] becomes (true,
        // false, false).
        mNativeProvider.setTitleBarIconShow(show.optBoolean(0), show.optBoolean(1), show.optBoolean(2));
    }

    //调起系统拍照功能
    @JavascriptInterface
    public void takePicture(Object obj) {
        // Photo, picture selection, video and audio all share the FUN_TAKE_PICTURE flag, so one
        // switch enables or blocks all four.
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_TAKE_PICTURE)) {
            mNativeProvider.takePicture();
            return;
        }
        ToastUtils.showToast(App.Companion.getContext(), "无访问权限");
    }

    //单选图片
    @JavascriptInterface
    public void selectPicture(Object obj) {
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_TAKE_PICTURE)) {
            mNativeProvider.selectPicture();
            return;
        }
        ToastUtils.showToast(App.Companion.getContext(), "无访问权限");
    }

    //录制视频
    @JavascriptInterface
    public void recordVideo(Object obj) {
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_TAKE_PICTURE)) {
            mNativeProvider.recordVideo();
            return;
        }
        ToastUtils.showToast(App.Companion.getContext(), "无访问权限");
    }

    //录制音频
    @JavascriptInterface
    public void recordAudio(Object obj) {
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_TAKE_PICTURE)) {
            mNativeProvider.recordAudio();
            return;
        }
        ToastUtils.showToast(App.Companion.getContext(), "无访问权限");
    }

    //选择文件
    @JavascriptInterface
    public void selectFile(Object obj) {
        mNativeProvider.selectFile();
    }

    //底部功能菜单，格式为 String
    @JavascriptInterface
    public void setBottomNavigation(Object obj) {
        mNativeProvider.setBottomNavigation((String) obj);
    }

    //定位
    @JavascriptInterface
    public void startLocation(Object obj) {
        // The result is sent later from the listener, not returned; the page receives
        // ("startLocation", 0, location JSON) or ("startLocation", -1, message).
        if (FunctionHelper.Companion.getInstance().isNativeLocationEnable()) {
            LocationHelper.Companion.getInstance().startLocation(mNativeProvider.getActivity(), new MyLocationListener() {
                @Override
                public void onLocation(MyLocation loc) {
                    mNativeProvider.callHandler("startLocation", 0, loc.toJsonString());
                }

                @Override
                public void onError(String errorMsg) {
                    mNativeProvider.callHandler("startLocation", -1, "定位失败");
                }
            });
            return;
        }
        mNativeProvider.callHandler("startLocation", -1, "无访问权限");
    }

    //打印日志
    @JavascriptInterface
    public void printLog(final Object obj) {
        // Logger work is posted to the UI thread because JavascriptInterface methods run off the
        // main thread.
        mNativeProvider.getActivity().runOnUiThread(() -> {
            Logger.Companion.getInstance().i("JavaScript", (String) obj);
        });
    }

    //打开关闭日志
    @JavascriptInterface
    public void openLog(final Object obj) {
        try {
            // Only the posting is inside this try; the boolean cast and the show or hide run later
            // on the UI thread.
            mNativeProvider.getActivity().runOnUiThread(() -> {
                boolean isOpen = (boolean) obj;
                if (isOpen) {
                    Logger.Companion.getInstance().show(mNativeProvider.getActivity());
                } else {
                    Logger.Companion.getInstance().hide(mNativeProvider.getActivity());
                }
            });
        } catch (Exception e) {
            Logger.Companion.getInstance().i("JsNativeApi", e.getMessage());
        }
    }

    //函数名+参数
    @JavascriptInterface
    public void call(Object obj) {
        try {
            // Accepts either a JSON object with "moduleName" and an optional "param" (optString
            // gives "" when absent) or a bare module name.
            JSONObject jsonObject = new JSONObject((String) obj);
            String moduleName = jsonObject.getString("moduleName");
            String param = jsonObject.optString("param");
            callModule(moduleName, param);
        } catch (Exception e) {
            // Any parse failure treats the whole string as the module name, so "gdlocation"
            // becomes callModule("gdlocation", "").
            callModule((String) obj, "");
        }
    }

    /**
     * Only "bdlocation" and "gdlocation" are dispatched, each behind its own location flag. Every
     * other name, or a disabled flag, ends at the -1 reply, and plugin results are forwarded under
     * the method name "call".
     */
    private void callModule(String name, String params) {
        if ("bdlocation".equals(name)) {
            if (FunctionHelper.Companion.getInstance().isBaiduLocationEnable()) {
                FeaturePlugin featurePlugin = new FeaturePlugin(App.Companion.getContext(), name);
                featurePlugin.call(params, (code, result) -> mNativeProvider.callHandler("call", code, result));
                return;
            }
        } else if ("gdlocation".equals(name)) {
            if (FunctionHelper.Companion.getInstance().isGaodeLocationEnable()) {
                FeaturePlugin featurePlugin = new FeaturePlugin(App.Companion.getContext(), name);
                featurePlugin.call(params, (code, result) -> mNativeProvider.callHandler("call", code, result));
                return;
            }
        }
        mNativeProvider.callHandler("call", -1, "无访问权限");
    }

    //扫一扫
    @JavascriptInterface
    public void scan(Object obj) {
        if (FunctionHelper.Companion.getInstance().isOnlineFunEnable(FunctionHelper.FUN_SCAN)) {
            mNativeProvider.scan();
            return;
        }
        ToastUtils.showToast(App.Companion.getContext(), "无访问权限");
    }


    //设置标题栏
    @JavascriptInterface
    public void setTitleBar(final Object obj) {
        mNativeProvider.setTitleBar((String) obj);
    }

    //图片预览
    @JavascriptInterface
    public void picturePreview(final Object obj) {
        mNativeProvider.picturePreview((String) obj);
    }

    //文件上传
    @JavascriptInterface
    public void uploadFile(Object obj) {
        try {
            // The argument must be a JSONObject holding "url" and "filePath". A missing key, a
            // wrong type or an IOException from isUploadable all end in the "参数错误" reply.
            JSONObject jsonObject = (JSONObject) obj;
            String url = jsonObject.getString("url");
            String path = jsonObject.getString("filePath");
            // Paths outside the allowed directories are refused before any network work starts.
            if (!isUploadable(new File(path))) {
                mNativeProvider.callHandler("uploadFile", -1, "无访问权限");
                return;
            }
            MaizeUploadUtils.Companion.getInstance().uploadFile(url, path, new MaizeUploadUtils.OnUploadListener() {
                @Override
                public void onSuccess(String resultData) {
                    mNativeProvider.callHandler("uploadFile", 0, resultData);
                }

                @Override
                public void onError(String errorMsg) {
                    mNativeProvider.callHandler("uploadFile", -1, errorMsg);
                }
            });
        } catch (Exception e) {
            mNativeProvider.callHandler("uploadFile", -1, "参数错误");
        }
    }

    //只上传应用给出路径的目录（缓存目录、外部存储）里的文件，应用的私有数据不上传
    private static boolean isUploadable(File file) throws IOException {
        Context context = App.Companion.getContext();
        // Canonicalising first resolves ".." segments and symlinks, so a path that names the cache
        // dir but escapes it through ".." is judged by where it really points.
        String path = file.getCanonicalPath();
        for (File dir : new File[]{context.getCacheDir(), context.getExternalCacheDir(), Environment.getExternalStorageDirectory()}) {
            // Appending the separator keeps sibling directories that share a prefix (cache2 next
            // to cache) and the directory itself from matching; a null external cache dir is
            // skipped.
            if (dir != null && path.startsWith(dir.getCanonicalPath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    //获取自定义参数
    @JavascriptInterface
    public String getCustomParam(Object obj) {
        try {
            // The parameter list is a fixed JSON array parsed on every call; a key is matched with
            // equals against the raw argument.
            String json = "[{\"key\":\"appId\",\"value\":\"YOUR_APP_ID\"}]";
            List<CustomParam> paramList = new Gson().fromJson(json, new TypeToken<List<CustomParam>>() {
            }.getType());
            for (CustomParam param : paramList) {
                if (param.getKey().equals(obj)) {
                    return param.getValue();
                }
            }
        } catch (Exception e) {
        }
        // An unknown key or a parse failure both return "".
        return "";
    }

    //本地推送
    @JavascriptInterface
    public void notify(Object obj) {
        if (FunctionHelper.Companion.getInstance().isLocalPushEnable()) {
            try {
                // The argument is a JSON string mapped onto NotificationParam; a parse or notify
                // failure shows the same toast as a failed save.
                NotificationParam notificationParam = new Gson().fromJson((String) obj, NotificationParam.class);
                new Notification(App.Companion.getContext()).notify(notificationParam);
            } catch (Exception e) {
                ToastUtils.showToast(App.Companion.getContext(), "保存失败");
            }
        } else {
            ToastUtils.showToast(App.Companion.getContext(), "无访问权限");
        }
    }

    //判断push权限是否打开
    @JavascriptInterface
    public boolean notificationAuth(Object obj) {
        return new Notification(App.Companion.getContext()).isNotificationEnable();
    }

    //跳转到手机应用设置界面
    @JavascriptInterface
    public void openAppSettingsPage(Object obj) {
        try {
            Intent intent = new Intent();
            // Opens this app's details screen; if starting it throws, the catch falls back to the
            // general settings screen.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.putExtra("package", mNativeProvider.getActivity().getPackageName());
            intent.setData(Uri.fromParts("package", mNativeProvider.getActivity().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mNativeProvider.getActivity().startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            mNativeProvider.getActivity().startActivity(intent);
        }
    }

    //保存图片
    @JavascriptInterface
    public void saveImage(final Object obj) {
        // Write-storage permission is requested first; the rationale step continues immediately,
        // and saving only starts once permission is granted.
        AndPermission.with(App.Companion.getContext())
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .rationale((context, permissions, executor) -> executor.execute())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Saving runs on a new thread so file work stays off the calling thread; a
                        // null path from FileUtils is reported as -1 with "保存失败".
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    String path = FileUtils.saveImage(App.Companion.getContext(), (String) obj);
                                    mNativeProvider.callHandler("saveImage", path == null ? -1 : 0, path == null ? "保存失败" : path);
                                } catch (Exception e) {
                                    mNativeProvider.callHandler("saveImage", -1, "保存失败");
                                }
                            }
                        }.start();
                    }
                }).start();
    }

    //base64保存图片
    @JavascriptInterface
    public void saveBase64Image(final Object obj) {
        // Same flow as saveImage, except the argument is base64 image data decoded by
        // FileUtils.saveBase64Img and results are reported under "saveBase64Image".
        AndPermission.with(App.Companion.getContext())
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .rationale((context, permissions, executor) -> executor.execute())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    String path = FileUtils.saveBase64Img(App.Companion.getContext(), (String) obj);
                                    mNativeProvider.callHandler("saveBase64Image", path == null ? -1 : 0, path == null ? "保存失败" : path);
                                } catch (Exception e) {
                                    mNativeProvider.callHandler("saveBase64Image", -1, "保存失败");
                                }
                            }
                        }.start();
                    }
                }).start();
    }

    //使用隐藏WebView加载链接内容
    @JavascriptInterface
    public void loadUrlByShadowWebView(final Object obj) {
        try {
            // Failures are logged under "WebView" rather than reported to the page.
            mNativeProvider.loadUrlByShadowWebView((String) obj);
        } catch (Exception e) {
            Logger.Companion.getInstance().i("WebView", e.getMessage());
        }
    }

    //关闭页面
    @JavascriptInterface
    public void finishActivity(final Object obj) {
        try {
            // Any exception, including a provider without an activity, is ignored.
            mNativeProvider.getActivity().finish();
        } catch (Exception e) {
        }
    }

    //指纹解锁
    @JavascriptInterface
    public void fingerprint(Object obj) {
        mNativeProvider.fingerprint();
    }

    //微信登录
    @JavascriptInterface
    public void weiXinLogin(Object obj) {
        mNativeProvider.weiXinLogin();
    }

    //支付宝登录
    @JavascriptInterface
    public void alipayLogin(Object obj) {
        mNativeProvider.alipayLogin();
    }

    //钉钉登录
    @JavascriptInterface
    public void dingDingLogin(Object obj) {
        mNativeProvider.dingDingLogin();
    }


    //打开本地文件
    @JavascriptInterface
    public void openFile(final Object obj) {
        mNativeProvider.openFile((String) obj);
    }

    //下载
    @JavascriptInterface
    public void download(final Object obj) {
        mNativeProvider.download((String) obj);
    }

    //分享
    @JavascriptInterface
    public void share(final Object obj) {
        mNativeProvider.share((String) obj);
    }

    //获取状态栏高度
    @JavascriptInterface
    public void statusBarHeight(final Object obj) {
        mNativeProvider.statusBarHeight();
    }

    //退出APP
    @JavascriptInterface
    public void exitApp(final Object obj) {
        // Ends the whole process with status 0; the argument is not read.
        System.exit(0);
    }

    @JavascriptInterface
    public void setSideslipFrame(final Object obj) {
        // do nothing
    }
}
