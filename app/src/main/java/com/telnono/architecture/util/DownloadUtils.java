/*
 * Streams a URL's body into a file with OkHttp's asynchronous enqueue and reports progress,
 * success or failure through OnDownloadListener. One shared instance and one OkHttpClient serve
 * all downloads; each call is independent, so several can run at once.
 */
package com.telnono.architecture.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into a file. Every callback runs on OkHttp's worker thread, never the main one.
 */
public class DownloadUtils {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile DownloadUtils sInstance;
    private final OkHttpClient mClient = new OkHttpClient();

    private DownloadUtils() {
    }

    public static DownloadUtils getInstance() {
        if (sInstance == null) {
            synchronized (DownloadUtils.class) {
                if (sInstance == null) {
                    sInstance = new DownloadUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * Saves url to dir/fileName, creating dir; progress is reported in percent while the body is
     * read.
     */
    public void download(String url, String dir, String fileName, OnDownloadListener listener) {
        // enqueue returns at once; all listener calls happen later.
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Called when no response arrives at all, such as an unreachable host or a dropped
                // connection.
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx status or a missing body becomes an IOException carrying the
                    // status code, so the catch below reports it through onDownloadFailed.
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    File folder = new File(dir);
                    // The result of mkdirs is not checked; if the folder cannot be made,
                    // FileOutputStream throws and the failure path runs.
                    folder.mkdirs();
                    File file = new File(folder, fileName);
                    // contentLength is -1 when the server sends no length; then onDownloading is
                    // never called and only success or failure is reported.
                    long total = body.contentLength();
                    long done = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            if (total > 0) {
                                // Multiplying before dividing, in long, keeps small fractions:
                                // 4096 of 8192 bytes gives 50.
                                listener.onDownloading((int) (done * 100 / total));
                            }
                        }
                    }
                    // Reached only after try-with-resources has closed both streams, so the whole
                    // body has been written to the file.
                    listener.onDownloadSuccess(file);
                } catch (IOException e) {
                    listener.onDownloadFailed(e);
                }
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
