/*
 * Maps a request URL to the URL actually requested.
 */
package com.telnono.potato.dsbridge.httphandler;

public interface UrlInterceptor {
    public String urlIntercept(String url);
}
