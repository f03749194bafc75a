package com.telnono.potato.dsbridge;

import android.app.Activity;

public interface NativeProvider {

    //调起系统拍照功能
    void takePicture();

    //单选图片
    void selectPicture();

    //录制视频
    void recordVideo();

    //录制音频
    void recordAudio();

    //选择文件
    void selectFile();

    //设置屏幕方向
    void setScreenOrientation(int orientation);

    //底部功能菜单
    void setBottomNavigation(String menuJsonStr);

    //设置是否可刷新
    void setRefreshEnable(boolean isEnable);

    //控制标题栏显示隐藏
    void setTitleBarShow(boolean isShow);

    //设置左中右三个点击图标，传递true表示显示false表示不显示
    void setTitleBarIconShow(boolean showFirst, boolean showSecond, boolean showThird);

    //设置标题栏
    void setTitleBar(String title);

    //图片预览
    void picturePreview(String url);

    //扫码
    void scan();

    //使用隐藏的WebView加载链接
    void loadUrlByShadowWebView(String url);

    //微信登录
    void weiXinLogin();

    //支付宝登录
    void alipayLogin();

    //钉钉登录
    void dingDingLogin();

    //打开文件
    void openFile(String filePath);

    //下载
    void download(String url);

    //分享
    void share(String jsonSource);

    //指纹
    void fingerprint();

    //获取状态栏高度
    void statusBarHeight();

    //调用h5的回调
    void callHandler(String method,Object... args);

    Activity getActivity();
}
