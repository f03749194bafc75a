/*
 * Stand-in for the WeChat sign-in plugin: the WeChat sign-in SDK cannot be had, so every call is answered
 * with a refusal (code -1) through Responseable.
 */
package com.telnono.stubs.plugin;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.FragmentManager;

import com.telnono.potato.plugincallable.PluginExtCallable;
import com.telnono.potato.plugincallable.Responseable;

public class WeixinLoginPlugin implements PluginExtCallable {

    @Override
    public void call(Application app, Activity act, FragmentManager fragmentManager, String params, Responseable callback) {
        callback.onResponse(-1, "微信登录服务不可用");
    }
}
