/*
 * Checks a remote endpoint for a newer release of the installed app. call() posts the installed
 * version code and package name through doPost. It then scans the returned data array for the
 * highest newer version and wraps it in UpgradeDataImpl, or returns null. Network failures
 * propagate out of call(), while error() only shows a toast.
 */
package com.telnono.util.upgrade.impl

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.widget.Toast
import com.telnono.util.upgrade.IUpgrade
import com.telnono.util.upgrade.UpgradeHandler
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.text.Charsets
import org.json.JSONObject

/**
 *默认更新数据处理类
 */
class DefaultUpgradeHandler(val mContext: Context, val mUrl: String) : UpgradeHandler
{
    /**
     * 获取当前应用版本号
     * @param context
     * @return
     */
    private fun getAppVersionCode(context: Context): Long
    {
        val packageManager = context.applicationContext.packageManager
        val packInfo = packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28, so older releases fall back to the int
        // versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            packInfo.longVersionCode
        } else
        {
            packInfo.versionCode.toLong()
        }
    }

    /**
     * 获取当前包名称
     * @param context
     * @return
     */
    private fun getPackageName(context: Context): String = context.applicationInfo?.packageName.orEmpty()

    override fun call(): IUpgrade?
    {
        val versionCode = getAppVersionCode(mContext)
        val packageName = getPackageName(mContext)
        var upgradeData: JSONObject? = null
        var isForceUpgrade = false
        // Runs network I/O on the calling thread and rethrows IOException, so call() must not run
        // on the Android main thread.
        val result = doPost(mUrl, "param=${DefaultUpgradeApi(versionCode, packageName).toJsonString()}")
        /**
         * 更新数据获取逻辑
         */
        if (!TextUtils.isEmpty(result))
        {
            // A non-empty response must be a JSON object with a data array, or a JSONException is
            // thrown; an empty response skips parsing and yields null.
            val jsonArray = JSONObject(result).getJSONArray("data")
            for (i in 0 until jsonArray.length())
            {
                // version_number needs at least three integer dot parts. It is packed as
                // major*10000+minor*100+patch, so 1.2.3 becomes 10203, and is compared directly
                // with the installed version code.
                val item = jsonArray.getJSONObject(i)
                //升级包版本号
                val upgradeVersionCode = item.getString("version_number").split(".")[0].toInt() * 10000 +
                        item.getString("version_number").split(".")[1].toInt() * 100 +
                        item.getString("version_number").split(".")[2].toInt()
                //是否为强制更新
                if (item.getInt("is_forced") == 1 && upgradeVersionCode > versionCode)
                {
                    // Set by any newer forced entry and never cleared, so it also applies when a
                    // higher, non-forced entry is finally chosen.
                    isForceUpgrade = true
                }
                //筛选最高版本号,如果有版本大于当前版本,则继续比较查看是否还有版本更高的
                if (upgradeData != null)
                {
                    // Once a candidate exists, a later entry replaces it only if strictly higher,
                    // so equal versions keep the earlier entry. An entry no newer than the
                    // installed version never becomes the first candidate.
                    val maxVersion = upgradeData!!.getString("version_number").split(".")[0].toInt() * 10000 +
                            upgradeData!!.getString("version_number").split(".")[1].toInt() * 100 +
                            upgradeData!!.getString("version_number").split(".")[2].toInt()
                    if (upgradeVersionCode > maxVersion)
                    {
                        upgradeData = item
                    }
                } else if (upgradeVersionCode > versionCode)
                {
                    upgradeData = item
                }
            }
        }
        return upgradeData?.run {
            UpgradeDataImpl(mContext, this, isForceUpgrade)
        }
    }

    /**
     * 错误处理
     * @param errMsg
     */
    override fun error(errMsg: String)
    {
        Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * post请求函数
     * @param myurl
     * @param data
     * @return
     */
    private fun doPost(myurl: String, data: String): String
    {
        // Writes and closes the body before reading the response, which is decoded with the
        // platform default charset; connect and read each time out after 30 seconds.
        var returnstr = ""
        var conn: HttpURLConnection? = null
        try
        {
            val url = URL(myurl)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 30 * 1000
            conn.readTimeout = 30 * 1000
            conn.doOutput = true
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=" + "UTF-8" + ";")
            val outputStream = conn.outputStream
            outputStream.write(data.toByteArray(charset = Charsets.UTF_8))
            outputStream.flush()
            outputStream.close()
            val inputStream = conn.inputStream
            val br = InputStreamReader(inputStream)
            returnstr = br.readText()
            inputStream.close()
        } catch (e: IOException)
        {
            e.printStackTrace()
            throw e
        } finally
        {
            conn?.disconnect()
        }
        return returnstr
    }
}
