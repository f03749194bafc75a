/*
 * Runs a named plugin feature through reflection: the class named in that feature's asset config
 * is loaded and instantiated, and its "call" method is invoked. The call receives the params and a
 * dynamic proxy of Responseable that forwards results to the caller's callback. One entry point
 * suits plugins with a Context constructor and call(String, Responseable). The other suits
 * no-argument constructors and call(Application, Activity, FragmentManager, String, Responseable).
 * When the config lists permissions, a consent check runs first, then an AndPermission request,
 * and the plugin runs only once they are granted. The callback field is shared state set at the
 * start of every call, so results go to the latest caller.
 */
package com.telnono.potato.plugin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils

import androidx.fragment.app.FragmentManager

import com.telnono.potato.data.model.ComplianceBean
import com.telnono.potato.module.hotupdate.FunctionHelper
import com.telnono.potato.plugincallable.Responseable
import com.telnono.potato.util.PrefUtils
import com.telnono.potato.util.ToastUtils
import com.telnono.util.logger.Logger
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RequestExecutor

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * 功能描述：插件实体类，脚手架主工程根据插件名调用指定插件
 */
class FeaturePlugin(private val mContext: Context, moduleName: String) {
    //插件配置解析器
    private val mFeatureParser = FeatureParserFactory.instance.create(moduleName)

    //主工程中的插件类名
    private val mClassName: String = mFeatureParser.className

    //回调类型
    private val mClassCallback: String =
        "com.telnono.potato.plugincallable.Responseable"

    //主工程中的插件方法
    private val mCallMethod: String = "call"

    //插件需要的权限
    private val mPermissions: Array<String>? =
        mFeatureParser.permissions

    //调用初始化方法之后的回调
    private var mCallback: Responseable? = null


    /**
     * The callback is stored first because denial, consent failure, reflection failure and the
     * proxy all report through it.
     */
    fun call(params: String?, callback: Responseable?) {
        mCallback = callback
        // Null when the config had no permissions line or an empty value, so both the consent
        // check and the request are skipped.
        if (mPermissions == null) {
            invoke(params)
        } else {
            if (consentMissing()) return
            AndPermission.with(mContext)
                .permission(mPermissions)
                .rationale(object : Rationale<List<String?>?> {
                    override fun showRationale(context: Context?,
                                               permissions: List<String?>?,
                                               executor: RequestExecutor?) {
                        // Continues the request at once without showing the user any explanation.
                        executor?.execute()
                    }
                })
                .onGranted(object : Action<List<String?>> {
                    override fun onAction(permissions: List<String?>?) {
                        invoke(params)
                    }
                })
                .onDenied(object : Action<List<String?>> {
                    override fun onAction(permissions: List<String?>?) {
                        ToastUtils.showToast(mContext, "请开启相应权限")
                        if (mCallback != null) mCallback!!.onResponse(-1,
                            "请开启相应权限")
                    }
                }).start()
        }
    }

    /**
     * 检查合规权限, before either call asks for permissions: true, after telling the user and the
     * callback, when consent is missing.
     */
    private fun consentMissing(): Boolean {
        // Consent is missing only when the online compliance parameter exists, names a privacy or
        // user URL, and the stored flag is false. Example: privacyUrl set, userUrl empty, flag
        // false gives true.
        val enablePolicy = PrefUtils.getEnablePolicy(mContext)
        val complianceBean = FunctionHelper.instance.getOnlineFunParam(FunctionHelper.FUN_COMPLIANCE,
            ComplianceBean::class.java)
        if (complianceBean != null && (!TextUtils.isEmpty(
                complianceBean.privacyUrl) || !TextUtils.isEmpty(
                complianceBean.userUrl)) && !enablePolicy) {
            ToastUtils.showToast(mContext, "未同意个人信息保护指引，服务不可用")
            if (mCallback != null) mCallback!!.onResponse(-1,
                "未同意个人信息保护指引，服务不可用")
            return true
        }
        return false
    }

    /**
     * 对外接口,必须传一个app，其他都能为空
     */
    fun call(app: Application? = null,
             act: Activity? = null,
             fragmentManager: FragmentManager? = null,
             params: String? = null,
             callback: Responseable? = null) {
        mCallback = callback
        if (mPermissions == null) {
            invoke(app, act, fragmentManager, params)
        } else {
            // The Application is required only on the permission path, because the request is made
            // on it.
            if (app == null) throw NullPointerException()
            if (consentMissing()) return
            AndPermission.with(app)
                .permission(mPermissions)
                .rationale(object : Rationale<List<String?>?> {
                    override fun showRationale(context: Context?,
                                               permissions: List<String?>?,
                                               executor: RequestExecutor?) {
                        executor?.execute()
                    }
                })
                .onGranted(object : Action<List<String?>> {
                    override fun onAction(permissions: List<String?>?) {
                        invoke(app, act, fragmentManager, params)
                    }
                })
                .onDenied(object : Action<List<String?>> {
                    override fun onAction(permissions: List<String?>?) {
                        ToastUtils.showToast(mContext, "请开启相应权限")
                        if (mCallback != null) mCallback!!.onResponse(-1,
                            "请开启相应权限")
                    }
                }).start()
        }
    }

    /**
     * 授权后开始调用
     */
    private fun invoke(params: String?) {
        try {
            // An empty class name, which a config that failed to load yields, makes this throw and
            // ends in the "该功能不存在" reply.
            val clazz: Class<*> = Class.forName(mClassName)
            val constructor: Constructor<*> = clazz.getConstructor(Context::class.java)
            val callbackClazz: Class<*> = Class.forName(mClassCallback)
            val handler = MyHandler()
            // The proxy implements the Responseable interface, so the plugin can call it like a
            // normal callback while MyHandler relays the call.
            val proxyInstance: Any =
                Proxy.newProxyInstance(FeaturePlugin::class.java.classLoader,
                    arrayOf(callbackClazz),
                    handler)
            // getDeclaredMethod finds only methods declared on the plugin class itself, with
            // exactly these parameter types, and not inherited ones.
            val method: Method = clazz.getDeclaredMethod(mCallMethod,
                String::class.java,
                callbackClazz)
            // A new plugin instance is built on every call, so no plugin state carries across
            // calls.
            method.invoke(constructor.newInstance(mContext), params, proxyInstance)
        } catch (ex: Exception) {
            Logger.i("FeaturePlugin", ex.message ?: "invoke failed")
            if (mCallback != null) mCallback!!.onResponse(-1, "该功能不存在")
        }
    }

    /**
     * 授权后开始调用
     */
    private fun invoke(app: Application?,
                       act: Activity?,
                       fragmentManager: FragmentManager?,
                       params: String?) {
        try {
            val clazz: Class<*> = Class.forName(mClassName)
            // This path needs a public no-argument constructor on the plugin class.
            val constructor: Constructor<*> = clazz.getConstructor()
            val callbackClazz: Class<*> = Class.forName(mClassCallback)
            val handler = MyHandler()
            val proxyInstance: Any =
                Proxy.newProxyInstance(FeaturePlugin::class.java.classLoader,
                    arrayOf(callbackClazz),
                    handler)
            val method: Method = clazz.getDeclaredMethod(mCallMethod,
                Application::class.java,
                Activity::class.java,
                FragmentManager::class.java,
                String::class.java,
                callbackClazz)
            method.invoke(constructor.newInstance(), app, act, fragmentManager, params, proxyInstance)
        } catch (ex: Exception) {
            Logger.i("FeaturePlugin", ex.message ?: "invoke failed")
            if (mCallback != null) mCallback!!.onResponse(-1, "该功能不存在")
        }
    }

    /**
     * Inner, so it reads the current mCallback when the plugin responds rather than the one
     * present when the proxy was made.
     */
    inner class MyHandler : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method?, args: Array<Any?>?): Any? {
            // toString, hashCode and equals answer for the proxy itself.
            if (method?.declaringClass == Any::class.java) return when (method!!.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> proxy!!.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(proxy))
            }
            // Every other method on the proxy lands here: the first argument is the Int code, the
            // second, if present, the message, else an empty string.
            val msg = if (args!!.size > 1) args[1] else ""
            // Example: the plugin calls onResponse(0, "ok"), args is [0, "ok"] and the caller gets
            // (0, "ok"). With a single argument the message is "". The first argument must be an
            // Int.
            if (mCallback != null) mCallback!!.onResponse(args[0] as Int,
                msg)
            return args
        }
    }
}
