/*
 * Keeps what follows the APPREQUEST marker and prefixes it with the configured web URL;
 * x/APPREQUEST/api/a becomes that URL plus /api/a.
 */
package com.telnono.potato.dsbridge.httphandler;

import com.telnono.potato.util.ConfigUtils;

public class MaizeUrlInterceptor implements UrlInterceptor {
    @Override
    public String urlIntercept(String url) {
        return replaceHost(url);
    }

    private String replaceHost(String requestURL) {
        try {
            String[] split = requestURL.split("APPREQUEST");
            // With nothing after the marker, split has one element, so this throws and the
            // original URL is returned.
            String url = split[1];
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            url = ConfigUtils.getWebUrl() + url;
            return url;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestURL;
    }
}
