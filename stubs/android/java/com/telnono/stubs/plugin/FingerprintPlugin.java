/*
 * Stand-in for the fingerprint plugin: the fingerprint SDK cannot be had, so every call is answered
 * with a refusal (code -1) through Responseable.
 */
package com.telnono.stubs.plugin;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.FragmentManager;

import com.telnono.potato.plugincallable.PluginExtCallable;
import com.telnono.potato.plugincallable.Responseable;

public class FingerprintPlugin implements PluginExtCallable {

    @Override
    public void call(Application app, Activity act, FragmentManager fragmentManager, String params, Responseable callback) {
        callback.onResponse(-1, "指纹识别服务不可用");
    }
}
