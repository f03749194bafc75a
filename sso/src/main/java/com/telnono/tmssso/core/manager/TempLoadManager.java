/*
 * Reads each listed template once from temp/ on the classpath, as UTF-8, into a static concurrent
 * map. getTemp serves the templates by name, so loadTemp must run before any lookup.
 */
package com.telnono.tmssso.core.manager;

import com.telnono.tmssso.core.utils.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 启动时加载 classpath 下 temp/ 中的模板(如登录状态脚本 loginstate.js)
 */
public class TempLoadManager {
    private static final String[] TEMPS = {"loginstate.js"};
    /**
     * Static, so the instance that loads the templates and the static getTemp share one map.
     * Loading again overwrites entries with the same name.
     */
    private static final Map<String, String> temps = new ConcurrentHashMap<>();

    public void loadTemp() {
        for (String name : TEMPS) {
            try (InputStream in = TempLoadManager.class.getClassLoader().getResourceAsStream("temp/" + name)) {
                // A missing resource is logged and skipped. Its name stays unmapped, so getTemp
                // returns null for it.
                if (in == null) {
                    LogUtils.warn("TempLoadManager: temp/" + name + " not found", null);
                    continue;
                }
                temps.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                LogUtils.error("TempLoadManager: temp/" + name, e);
            }
        }
    }

    public static String getTemp(String name) {
        return temps.get(name);
    }
}
