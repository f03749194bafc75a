/*
 * Holds the app's feature switches: fixed build-time flags, plus online functions loaded from a
 * JSON file and indexed by function code. save writes a new list into whichever of two files is
 * not in use, and points the preference at it only after the write succeeds. read or syncRead then
 * loads the file named by that preference, decompresses each function's parameters and fills
 * mFunList. isOnlineFunEnable and getOnlineFunParam answer from mFunList, and the latter caches
 * parsed parameter objects.
 */
package com.telnono.potato.module.hotupdate

import android.os.Handler
import android.os.Looper
import android.util.SparseArray

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnono.potato.App
import com.telnono.potato.BuildConfig
import com.telnono.potato.data.model.AppFunction
import com.telnono.potato.util.FileUtils
import com.telnono.potato.util.PrefUtils
import com.telnono.potato.util.StringUtils
import com.telnono.util.logger.Logger

class FunctionHelper private constructor() {
    /**
     * Keyed by funCode; when the file lists a code twice, the later entry replaces the earlier
     * one.
     */
    private val mFunList = SparseArray<AppFunction>()
    /**
     * Parsed parameter objects per funCode, filled lazily by getOnlineFunParam and emptied by
     * read.
     */
    private val mFunParamList = SparseArray<Any>()
    internal val mHandler = Handler(Looper.getMainLooper())

    fun isLocalPushEnable(): Boolean {
        return BuildConfig.FUNC_LOCAL_PUSH_ENABLE
    }

    fun isJPushEnable(): Boolean {
        return BuildConfig.FUNC_JPUSH_ENABLE
    }

    fun isUmengEnable(): Boolean {
        return BuildConfig.FUNC_UMENG_ENABLE
    }

    fun isNativeLocationEnable(): Boolean {
        return BuildConfig.FUNC_NATIVE_LOCATION_ENABLE
    }

    fun isBaiduLocationEnable(): Boolean {
        return BuildConfig.FUNC_BAIDU_LOCATION_ENABLE
    }

    fun isGaodeLocationEnable(): Boolean {
        return BuildConfig.FUNC_AMAP_LOCATION_ENABLE
    }

    fun isGuideEnable(): Boolean {
        return BuildConfig.FUNC_GUIDE_ENABLE
    }

    fun isBaiduMtjEnable(): Boolean {
        return BuildConfig.FUNC_BAIDU_MTJ_ENABLE
    }


    /**
     * 在线功能是否生效，功能存在、且Android端可用、且已启用
     */
    fun isOnlineFunEnable(funCode: Int): Boolean {
        // A code missing from mFunList gives null here, so unknown or not-yet-loaded functions
        // count as disabled.
        val function = mFunList[funCode]
        return function != null && function.androidUse == 1 && function.isUse == 1
    }

    /**
     * 获取在线功能参数
     */
    fun <T> getOnlineFunParam(funCode: Int, clazz: Class<T>): T? {
        if (!isOnlineFunEnable(funCode))
            return null

        try {
            if (mFunParamList[funCode] != null) {
                return mFunParamList[funCode] as T
            }

            val function = mFunList[funCode]
            val value = Gson().fromJson(function?.paramsJson, clazz)
            mFunParamList.put(funCode, value)
            return value
        } catch (e: Exception) {
            // A parse failure is only logged; the method then returns null, just as for a disabled
            // function.
            Logger.i(TAG, if (e.message != null) "功能" + funCode + "解析错误 " + e.message else "功能" + funCode + "参数解析错误")
        }
        return null
    }

    /**
     * 解析解压参数库
     */
    private fun parseParams(funList: List<AppFunction>?) {
        funList?.let {
            for (function in it) {
                // Each compressed settingParamContent is replaced by its decompressed text in
                // paramsJson, and the compressed field is emptied.
                val uncompress = StringUtils.uncompress(function.settingParamContent)
                function.paramsJson = uncompress
                function.settingParamContent = ""
            }
        }
    }

    /**
     * 保存功能参数，保存失败不影响流程
     */
    fun save(funList: List<AppFunction>?) {
        if (funList != null) {
            val json = Gson().toJson(funList)
            // 获取当前文件名，如果当前是new则使用旧文件名
            val currentFile = PrefUtils.getAppFunctionFile(App.context)
            // Alternates between two files: if the preference names ".../function_new.json", the
            // list goes to "function.json", otherwise to "function_new.json", so the file in use
            // is never overwritten.
            val targetFile = if (currentFile.contains("_new")) "function.json" else "function_new.json"

            val newFilePath = App.context.filesDir.toString() + "/" + targetFile
            val result = FileUtils.writeFile(newFilePath, json)
            // On a failed write the preference still names the old file, so the next read loads
            // the previous list.
            if (result) {
                PrefUtils.setAppFunctionFile(App.context, newFilePath)
            }
        }
    }

    fun read(listener: OnReadListener?) {
        // Both maps are emptied on the calling thread before the worker starts, so every online
        // function reports disabled until syncRead completes.
        mFunList.clear()
        mFunParamList.clear()
        Thread {
            syncRead()
            mHandler.post {
                listener?.onFinish()
            }
        }.start()
    }

    /**
     * 读取功能列表
     */
    fun syncRead() {
        val begin = System.currentTimeMillis()
        // 读取文件串
        val functionFile = PrefUtils.getAppFunctionFile(App.context)
        // A path with the asset prefix is read from the app's assets with the prefix stripped; any
        // other path is read from the file system.
        val json = if (functionFile.startsWith("file:///android_asset/"))
            FileUtils.getFromAssets(App.context, functionFile.replace("file:///android_asset/", ""))
        else
            FileUtils.readFile(functionFile)

        // 解析功能列表
        try {
            val type = object : TypeToken<List<AppFunction>>() {

            }.type
            val functionList = Gson().fromJson<List<AppFunction>>(json, type)
            parseParams(functionList)
            functionList?.let {
                for (function in it) {
                    function?.let {
                        mFunList.put(it.funCode, it)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.i(TAG, e.message ?: "功能列表解析错误")
        }
        val usedTime = System.currentTimeMillis() - begin
        Logger.i(TAG, "read time:" + usedTime)
    }

    interface OnReadListener {
        fun onFinish()
    }

    companion object {
        const val FUN_TITLE_BAR = 0x01
        const val FUN_SLIDESLIP_FRAME = 0x02
        const val FUN_SCAN = 0x03
        const val FUN_INJECT_CSS = 0x04
        const val FUN_BOTTOM_NAVIGATION = 0x05
        const val FUN_DROPDOMN_REFRESH = 0x06
        const val FUN_CACHE_MANAGEMENT = 0x07
        const val FUN_TAKE_PICTURE = 0x08
        const val FUN_PICTURE_PREVIEW = 0x09
        const val FUN_INJECT_JS = 0x0a
        const val FUN_GUIDE = 0x0b
        const val FUN_LOCATION = 0x0e
        const val FUN_INJECT_PUSH = 0x11
        const val FUN_UMENG = 0x12
        const val FUN_COMPLIANCE = 0x15
        const val FUN_MTJ = 0x14

        private const val TAG = "FunctionHelper"

        /**
         * 单例对象
         */
        @Volatile
        private var mInstance: FunctionHelper? = null

        /**
         * Double-checked locking: the volatile field and the second null check inside synchronized
         * let at most one FunctionHelper be created when threads race.
         */
        val instance: FunctionHelper
            get() {
                if (mInstance == null) {
                    synchronized(this) {
                        if (mInstance == null) {
                            mInstance = FunctionHelper()
                        }
                    }
                }
                return mInstance!!
            }
    }

}
