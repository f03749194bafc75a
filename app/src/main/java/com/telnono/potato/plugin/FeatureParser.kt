/*
 * Parses a plugin's key=value config from the asset named after the feature, once, inside the
 * constructor. It exposes the class name, call method, callback name and permission list through
 * getters over nullable fields. Only lines that split into exactly two parts and whose key does
 * not start with # are used. Unknown keys are ignored, and a repeated key keeps its last value.
 */
package com.telnono.potato.plugin

import android.content.Context
import android.text.TextUtils

import com.telnono.util.logger.Logger

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 功能描述：解析插件配置,需要配置的属性有
 * 1、className 插件的类名
 * 2、callMethodName 插件的调用方法
 * 3、callbackName 插件的回调
 * 4、permissions 插件需要的权限
 */
class FeatureParser(context: Context, feature: String) {


    /**
     * 插件的类名
     */
    val className: String
        get() = mClassName.orEmpty()

    /**
     * 插件的回调
     */
    val classCallback: String
        get() = mClassCallback!!

    /**
     * 插件的调用方法
     */
    val callMethod: String
        get() = mCallMethod!!

    /**
     * 插件需要的权限
     */
    val permissions: Array<String>?
        get() = mPermissions


    /**
     * Public and mutable, so a caller could overwrite what was parsed; the getters above read
     * these fields.
     */
    var mClassName: String? = null
    var mClassCallback: String? = null
    var mCallMethod: String? = null
    var mPermissions: Array<String>? = null


    init {
        var bufferedReader: BufferedReader? = null
        try {
            // Reads the asset named after the feature, e.g. feature scan reads scan.plugin. On any
            // failure the fields stay null: className is then empty, the other getters throw.
            val inputStream = context.assets.open("$feature.plugin")
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                // "permissions=a,b" gives two parts and is used, while a value that itself
                // contains '=' gives three parts and the whole line is skipped.
                val kv = line!!.split("=")
                // The # check runs on the trimmed key, so indented comment lines are skipped too.
                if (kv.size == 2 && !kv[0].trim().startsWith("#")) {
                    when (kv[0].trim()) {
                        "className" -> mClassName = kv[1].trim()
                        "callMethodName" -> mCallMethod = kv[1].trim()
                        "permissions" ->
                            if (!TextUtils.isEmpty(kv[1].trim())) mPermissions =
                                kv[1].trim().split(",").toTypedArray()
                        "callbackName" -> mClassCallback = kv[1].trim()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("FeatureParser", e.message ?: "FeatureParser init failed: $feature")
        } finally {
            // Closing the reader also closes the asset stream beneath it, on both success and
            // failure.
            bufferedReader?.close()
        }
    }
}
