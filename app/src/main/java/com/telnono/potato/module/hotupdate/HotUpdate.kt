/*
 * Applies a HotUpdateInfo given to setHotUpdateInfo: it saves and reloads the online function list
 * through FunctionHelper and updates the launch settings kept in PrefUtils. For launchType 2, a
 * launchHtml package that differs from the stored one is downloaded as a zip. It is unpacked into
 * whichever of the folders "www" and "www_new" is not current, and the preferences switch to that
 * folder only after unzipping succeeds. deleteUnuseResource later removes the other folder.
 * Without stored info, saveFunc and syncUpdate do nothing and isHtmlLatest reports true.
 */
package com.telnono.potato.module.hotupdate

import android.text.TextUtils

import com.telnono.architecture.util.DownloadUtils
import com.telnono.potato.App
import com.telnono.potato.data.model.HotUpdateInfo
import com.telnono.potato.util.PrefUtils
import com.telnono.util.logger.Logger
import com.telnono.util.tool.FileUtils

import java.io.DataOutputStream
import java.io.File

class HotUpdate private constructor() {
    private var mHotUpdateInfo: HotUpdateInfo? = null


    private fun chmod777(path: String) {
        val command = "chmod -R 777 $path"
        try {
            // Sends the command and an exit line to a spawned sh through its standard input, then
            // waits for the shell to end; errors are only printed.
            val process = Runtime.getRuntime().exec("sh")
            val os = process.outputStream
            val dos = DataOutputStream(os)
            dos.writeBytes(command + "\n")
            dos.writeBytes("exit\n")
            dos.flush()
            dos.close()
            process.waitFor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 删除无用资源
     */
    fun deleteUnuseResource() {
        val currentFolder = PrefUtils.getWwwFolder(App.context)
        val unuseFolder: String
        val filesPath = App.context.filesDir.absolutePath
        // Removes the folder not in use: with the preference at ".../files/www_new/",
        // ".../files/www" is deleted, otherwise ".../files/www_new".
        if (currentFolder.contains("/www_new/")) {
            unuseFolder = "$filesPath/www"
        } else {
            unuseFolder = "$filesPath/www_new"
        }
        Logger.i("HotUpdate", "deleteUnuseResource: $unuseFolder")
        chmod777(unuseFolder)
        FileUtils.deleteFolder(unuseFolder)
    }

    fun setHotUpdateInfo(info: HotUpdateInfo) {
        mHotUpdateInfo = info
    }

    fun saveFunc() {
        mHotUpdateInfo?.let {
            val funList = it.funList
            // Saves on a background thread without re-reading, so mFunList keeps its old entries
            // until the next read.
            Thread {
                FunctionHelper.instance.save(funList)
            }.start()
        }
    }

    fun syncUpdate(updateHtml: Boolean, listener: OnDownloadListener?) {
        if (mHotUpdateInfo == null)
            return
        Thread {
            FunctionHelper.instance.save(mHotUpdateInfo!!.funList)
            // read only clears the maps and starts its own thread before returning, so
            // handleUpdateInfo does not wait for the list to be reloaded.
            FunctionHelper.instance.read(null)
            handleUpdateInfo(mHotUpdateInfo!!, updateHtml, listener)
        }.start()
    }

    /**
     * 检测htm可用
     * @return true 可用
     */
    fun isHtmlLatest(): Boolean {
        if (mHotUpdateInfo == null) {
            return true
        }

        val hotUpdateInfo = mHotUpdateInfo as HotUpdateInfo
        if (hotUpdateInfo.launchType == 2 && !TextUtils.isEmpty(hotUpdateInfo.launchHtml)) {
            // Up to date only when the stored launch type is not 1 and the stored launchHtml
            // equals the new one; in that case indexPath is also copied.
            if (PrefUtils.getLaunchType(App.context) != 1 && PrefUtils.getLaunchHtml(App.context)!!.equals(hotUpdateInfo.launchHtml)) {
                //同步indexPath
                PrefUtils.setIndexPath(App.context, mHotUpdateInfo?.indexPath)
                return true
            }

            return false
        }
        return true
    }

    /**
     * @param updateHtml false表示不下载新的html
     */
    private fun handleUpdateInfo(hotUpdateInfo: HotUpdateInfo, updateHtml: Boolean, listener: OnDownloadListener?) {
        var success = true
        if (hotUpdateInfo.launchType == 2 && !TextUtils.isEmpty(hotUpdateInfo.launchHtml)) {
            if (PrefUtils.getLaunchType(App.context) != 1 && PrefUtils.getLaunchHtml(App.context)!!.equals(hotUpdateInfo.launchHtml)) {
                //同步indexPath
                success = true
                PrefUtils.setIndexPath(App.context, mHotUpdateInfo?.indexPath)
            } else {
                if (updateHtml) {
                    updateHtml(hotUpdateInfo.launchHtml, listener)
                    // success stays false so the final onSuccess is skipped; the download callback
                    // reports the result instead.
                    success = false //开始下载
                } else {
                    PrefUtils.setIndexPath(App.context, mHotUpdateInfo?.indexPath)
                }
            }
        }


        // Runs even when a download has just started, so indexPath changes before the new package
        // is in place.
        if (hotUpdateInfo.launchType == 2 && !TextUtils.isEmpty(hotUpdateInfo.indexPath)) {
            PrefUtils.setIndexPath(App.context, hotUpdateInfo.indexPath)
        }

        // Switches to URL launch when the stored mode is 2 or the stored URL differs; an unchanged
        // URL under mode 1 is left alone.
        if (hotUpdateInfo.launchType == 1 && !TextUtils.isEmpty(hotUpdateInfo.launchUrl)
                && (PrefUtils.getLaunchType(App.context) == 2 || !PrefUtils.getLaucheUrl(App.context).equals(hotUpdateInfo.launchUrl))) {
            Logger.i("HotUpdate", "updateUrl." + hotUpdateInfo + ".launchUrl")
            PrefUtils.setLaunchType(App.context, 1)
            PrefUtils.setLaucheUrl(App.context, hotUpdateInfo.launchUrl)
        }

        if (success && listener != null) {
            listener?.onSuccess()
        }
    }

    private fun updateHtml(url: String, listener: OnDownloadListener?) {
        Logger.i("HotUpdate", "updateHtml.$url")

        val currentFolder = PrefUtils.getWwwFolder(App.context)
        //获取更新目录
        var newFolder = App.context.filesDir.absolutePath
        if (currentFolder.contains("/www_new/")) {
            // With the stored folder "file:/.../files/www_new/", the package goes to
            // ".../files/www/". The trailing slash added here stays in the stored "file:" path, so
            // the "/www_new/" check still matches next time.
            newFolder += "/www/"
        } else {
            newFolder += "/www_new/"
        }

        val folder = File(newFolder)
        if (folder.exists()) {
            FileUtils.deleteFolder(newFolder)
        }
        folder.mkdir()

        DownloadUtils.getInstance().download(url, App.context.filesDir.absolutePath, "www.zip", object : DownloadUtils.OnDownloadListener {
            override fun onDownloading(progress: Int) {
                if (listener != null) {
                    listener.onProgress(progress)
                }
            }

            override fun onDownloadFailed(e: Exception?) {
                if (listener != null) {
                    listener.onError()
                }
            }

            override fun onDownloadSuccess(file: File?) {
                Logger.i("HotUpdate", "www folder download success.")
                var success = false
                if (file != null) {
                    success = FileUtils.unzipFile(App.context.filesDir.absolutePath + File.separator + "www.zip", newFolder)
                    Logger.i("HotUpdate", "www folder unzip success.")
                    if (success) {
                        file.delete()
                        //更新文件夹
                        PrefUtils.setWwwFolder(App.context, "file:$newFolder")
                        PrefUtils.setLaunchType(App.context, 2)
                        PrefUtils.setLaunchHtml(App.context, url)
                        PrefUtils.setIndexPath(App.context, mHotUpdateInfo?.indexPath)
                    }
                }

                if (success) {
                    if (listener != null) {
                        listener?.onSuccess()
                    }
                } else {
                    if (listener != null) {
                        listener?.onError()
                    }
                }
            }
        })
    }

    interface OnDownloadListener {
        fun onProgress(progress: Int)

        fun onSuccess()

        fun onError()
    }

    companion object {
        @Volatile
        private var instance: HotUpdate? = null

        /**
         * Double-checked locking on a volatile field, so at most one HotUpdate is created even
         * when threads race.
         */
        fun getInstance(): HotUpdate {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = HotUpdate()
                    }
                }
            }
            return instance!!
        }
    }
}
