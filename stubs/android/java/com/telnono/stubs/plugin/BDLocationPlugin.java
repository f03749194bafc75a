/*
 * Stand-in for the Baidu location plugin (bdlocation): the Baidu SDK cannot be had, so it answers
 * with the device's own fix from the app's NativeLocation: code 0 with the location as JSON, or
 * -1 with the locator's error.
 */
package com.telnono.stubs.plugin;

import android.content.Context;

import com.google.gson.Gson;
import com.telnono.potato.gdlocation.MyLocation;
import com.telnono.potato.gdlocation.MyLocationListener;
import com.telnono.potato.gdlocation.NativeLocation;
import com.telnono.potato.plugincallable.PluginCallable;
import com.telnono.potato.plugincallable.Responseable;

public class BDLocationPlugin implements PluginCallable {
    private final Context mContext;

    public BDLocationPlugin(Context context) {
        mContext = context;
    }

    @Override
    public void call(String param, Responseable callback) {
        new NativeLocation(mContext).location(new MyLocationListener() {
            @Override
            public void onLocation(MyLocation location) {
                callback.onResponse(0, new Gson().toJson(location));
            }

            @Override
            public void onError(String message) {
                callback.onResponse(-1, message);
            }
        });
    }
}
