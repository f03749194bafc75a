/*
 * Loads jboot.properties and then the mode-specific jboot-<mode>.properties into
 * PropUtils.propMap, logging each entry. The instance is created lazily in me(), and its
 * constructor does the loading, so the first call to me() fills the map. The mode file is loaded
 * second, so its keys overwrite the same keys from the base file. A missing file produces only a
 * warning log and never an exception.
 */
package com.telnono.tmssso.core.conf;

import com.jfinal.kit.PropKit;
import com.telnono.tmssso.core.shiro.utils.PropUtils;
import com.telnono.tmssso.core.utils.LogUtils;

import io.jboot.Jboot;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 本地配置读取
 */
public class PropManager {
    private static PropManager instance;
    public static PropManager me() {
        if (instance == null) {
            instance = new PropManager();
        }
        return instance;
    }

    private PropManager() {
        init();
    }

    private void init() {
        readLocalConfig();
    }

    public void readLocalConfig() {
        /**
         * 导入配置文件 jboot.properties 及当前模式对应的 jboot-xxx.properties
         */
        try {
            loadPropFile("jboot.properties");
            LogUtils.info("jboot.properties load success.", null);
        } catch (Throwable e) {
            LogUtils.warn("Could not find jboot.properties in your class path.", e);
        }
        initModeProp();
    }

    private void initModeProp() {
        try {
            // The mode comes from Jboot's configuration; a blank mode skips the second file, and
            // mode "dev" loads jboot-dev.properties.
            String mode = Jboot.configValue("jboot.app.mode");
            if (StringUtils.isBlank(mode)) return;
            String fileName = String.format("jboot-%s.properties", mode);
            loadPropFile(fileName);
            LogUtils.info(fileName + " load success.", null);
        } catch (Throwable e) {
            LogUtils.warn("Could not find jboot-xxx.properties in your class path.", e);
        }
    }

    /**
     * @param path properties文件名称
     */
    protected void loadPropFile(String path) {
        try {
            Properties  props = PropKit.use(path).getProperties();
            if (props != null) {
                for(Map.Entry<Object, Object> entry : props.entrySet()) {
                    // Entries with a null value are skipped; keys and values are stored as their
                    // string forms.
                    if (entry.getValue() != null) {
                        PropUtils.propMap.put(entry.getKey().toString(), entry.getValue().toString());
                        LogUtils.info(entry.getKey().toString() + " >>>> " + entry.getValue().toString(), null);
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are caught here, so the callers' own catch blocks do not see a missing file.
            LogUtils.warn("Could not find ."+path, null);
        }
    }

}
