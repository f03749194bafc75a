package com.telnono.potato.dsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telnono.potato.R;
import com.telnono.potato.module.home.BaseWebFragment;
import com.telnono.potato.module.home.JumpActivity;
import com.telnono.potato.widget.DWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

/**
 * A page in BaseWebFragment's DWebView, hosted by JumpActivity as the app hosts it. Calls go through
 * the bridge's script entry from a thread of their own, as a page's script calls it; every script
 * the native side evaluates in the page is kept, in order.
 */
class PageHost {
    final JumpActivity activity;
    final BaseWebFragment fragment;
    final DWebView web;
    private final List<String> scripts = new ArrayList<>();
    private String last;

    PageHost() {
        com.telnono.potato.module.hotupdate.FunctionHelper.Companion.getInstance().syncRead();
        activity = Robolectric.buildActivity(JumpActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/gbapp/webroot/index/index.html")).setup().get();
        fragment = (BaseWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_web);
        web = fragment.getWebView();
    }

    /** _dsbridge.call(method, {data, callback:"cb"}): the entry's JSON answer. */
    JSONObject call(String method, Object data) throws Exception {
        String arg = new JSONObject().put("data", data == null ? JSONObject.NULL : data).put("callback", "cb").toString();
        DWebView bridge = (DWebView) shadowOf(web).getJavascriptInterface(DWebView.BRIDGE_NAME);
        FutureTask<String> task = new FutureTask<>(() -> bridge.call(method, arg));
        new Thread(task, "JavaBridge").start();
        await(task::isDone);
        return new JSONObject(task.get());
    }

    /** Runs main-thread tasks one at a time, keeping each evaluated script, until done holds. */
    void await(Supplier<Boolean> done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 15000; !done.get(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; toast " + ShadowToast.getTextOfLatestToast() + ", scripts " + scripts);
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            keep();
        }
        keep();
    }

    private void keep() {
        String s = shadowOf(web).getLastEvaluatedJavascript();
        if (s != null && s != last) scripts.add(last = s);
    }

    /** Arguments of the latest call of the page's handler name (callHandler). */
    JSONArray handler(String name) throws Exception {
        String key = "_dsHandlers[" + JSONObject.quote(name) + "]";
        await(() -> scripts.stream().anyMatch(s -> s.contains(key)));
        String s = scripts.stream().filter(x -> x.contains(key)).reduce((a, b) -> b).get();
        scripts.removeIf(x -> x.contains(key));
        return new JSONArray(s.substring(s.indexOf("h.apply(window,") + 15, s.lastIndexOf(")]:null")));
    }

    /** The value a CompletionHandler answered to the page's callback "cb". */
    Object completed() throws Exception {
        await(() -> scripts.stream().anyMatch(s -> s.contains("window[\"cb\"]")));
        String s = scripts.stream().filter(x -> x.contains("window[\"cb\"]")).findFirst().get();
        scripts.remove(s);
        return new JSONArray("[" + s.substring(s.indexOf("{f(") + 3, s.lastIndexOf(")}})()")) + "]").get(0);
    }

    Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    String toast() throws InterruptedException {
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
