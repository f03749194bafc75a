/*
 * Reports whether a host contains, as a plain substring, any entry of the adBlockUrl string-array
 * resource.
 */
package com.telnono.potato.util;

import android.content.Context;

import com.telnono.potato.R;

public class ADFilterTool {
    public static boolean hasAd(Context context,String host) {
        String[] hosts = context.getResources().getStringArray(R.array.adBlockUrl);
        for (String url : hosts) {
            if(host.contains(url)){
                return true;
            }
        }
        return false;
    }
}
