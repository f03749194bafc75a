/*
 * Checks for an app update on a background thread, shows an update dialog on an activity,
 * downloads the APK through the system DownloadManager and launches the package installer. The
 * companion object tracks the resumed activity for instances not bound to one, and
 * registerActivityLifecycleCallbacks must run before the activity constructor, which throws
 * otherwise. Control runs check, then handleResult, showDialog and startUpgrade, then either
 * installApk at once when the APK is cached or downloadFile. In the download case a content
 * observer drives queryDownloadStatus until downloadComplete renames the file and installs it.
 * Files live under externalCacheDir/apk, named v plus versionName with .download while downloading
 * and .apk once complete.
 */
package com.telnono.util.upgrade

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

class Upgrade {

    companion object {
        /**
         * Set once callbacks are registered; the activity constructor refuses to build an instance
         * while it is false.
         */
        private var mRegisted = false
        /**
         * Holds the activity between onResume and onPause and is null otherwise, so dialogs for
         * application-bound instances appear only while some activity is in the foreground.
         */
        private var mCurActivity: Activity? = null

        val isRegisted : Boolean
            get() = Upgrade.mRegisted

        fun registerActivityLifecycleCallbacks(application: Application) {
            mRegisted = true
            application.registerActivityLifecycleCallbacks(
                object : Application.ActivityLifecycleCallbacks {
                    // Clearing on pause rather than on destroy means no dialog is built on an
                    // activity that has left the foreground.
                    override fun onActivityPaused(activity: Activity) {
                        mCurActivity = null
                    }

                    override fun onActivityResumed(activity: Activity) {
                        mCurActivity = activity
                    }

                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    override fun onActivityDestroyed(activity: Activity) {}
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                    override fun onActivityStarted(activity: Activity) {}
                    override fun onActivityStopped(activity: Activity) {}
                })
        }
    }


    private val mApplication: Application?
    private val mApi: UpgradeHandler?
    private var mData: IUpgrade? = null
    /**
     * Download provider URI, observed together with its descendants, so any change to the app's
     * downloads triggers a status query.
     */
    private val CONTENT_URI : Uri
    private var mDownloadManager: DownloadManager? = null
    private var mDownloadObserver: DownloadChangeObserver? = null
    /**
     * Id returned by enqueue; queryDownloadStatus filters on it so only the current download is
     * read.
     */
    private var mLastDownloadId: Long = 0
    /**
     * Status seen by the previous query; the success branch compares against it so repeated change
     * notifications run completion only once.
     */
    private var mLastStatus : Int = 0
    private var mProgressBar: ProgressBar? = null
    /**
     * Holds whichever dialog is shown, the update prompt or the progress dialog; showDialog checks
     * it to avoid opening a second prompt.
     */
    private var mProgressDialog: Dialog? = null
    /**
     * True only with the activity constructor; it also gates the error callback and the up-to-date
     * toast, so application-bound checks stay silent.
     */
    internal var mShowInCurrentActivity : Boolean = false
    private var mAppointActivity : Activity? = null
    private var mUpdateDialogResourceId : Int
    private var mProgressDialogResourceId : Int

    /**
     * Application-bound form: dialogs go to whichever activity is resumed, and failures or
     * no-update results produce no message.
     */
    constructor(application: Application?, upgradeHandler: UpgradeHandler?) {
        this.mApplication = application
        this.mApi = upgradeHandler
        this.CONTENT_URI = Uri.parse("content://downloads/my_downloads")
        this.mUpdateDialogResourceId = R.layout.dialog_upgrade
        this.mProgressDialogResourceId = R.layout.dialog_upgrade_progress
    }

    /**
     * Activity-bound form: dialogs are shown on the given activity.
     */
    constructor(activity: Activity, upgradeHandler: UpgradeHandler) : this(activity.application, upgradeHandler) {
        if (!Upgrade.isRegisted) throw Exception("please register Upgrade in Application first!")
        this.mShowInCurrentActivity = true
        this.mAppointActivity = activity
    }

    /**
     * A custom layout must still contain btn_confirm, btn_cancel and tv_msg, since showDialog
     * looks them up by these ids.
     */
    fun setCustomUpdateDialogResourceId(resId : Int){
        this.mUpdateDialogResourceId = resId
    }

    /**
     * A custom layout must contain a ProgressBar with id pb_upgrade, which showProgressDialog
     * dereferences.
     */
    fun setCustomProgressDialogResourceId(resId : Int){
        this.mProgressDialogResourceId = resId
    }

    internal fun runOnUiThread(excute : () -> Unit){
        // Posts to the main looper, so work started from the check thread or the download observer
        // touches views and toasts on the UI thread.
        Handler(Looper.getMainLooper()).post { excute() }
    }

    /**
     * The handler's call() runs on a new thread; any exception is reported through error() on the
     * UI thread, and only for activity-bound instances.
     */
    fun check(){
        Thread{
            try {
                mData = mApi?.call()
                runOnUiThread {
                    handleResult()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (mShowInCurrentActivity) mApi?.error(mApplication!!.getString(R.string.upgrade_failed))
                }
            }
        }.start()
    }

    /**
     * NORMAL and FORCE both open the update dialog; a null result or NONE falls through to the
     * up-to-date toast.
     */
    internal fun handleResult(){
        if(mData != null) {
            if(mData!!.getType() === UpgradeType.NORMAL) {
                showDialog()
                return
            }else if(mData!!.getType() === UpgradeType.FORCE){
                showDialog()
                return
            }
        }

        if(mShowInCurrentActivity) Toast.makeText(mApplication!!,mApplication!!.getString(R.string.upgrade_latest), Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns null for application-bound instances when no activity is resumed, which makes
     * showDialog do nothing.
     */
    private fun getActivity() : Activity?{
        return if(mShowInCurrentActivity){
            mAppointActivity
        }else{
            mCurActivity
        }
    }

    private fun showDialog(){

        // Skips when a dialog is already showing or there is no activity to attach to, so repeated
        // checks don't stack prompts.
        if((mProgressDialog == null || !mProgressDialog!!.isShowing) && getActivity() != null){
            val dialogView = LayoutInflater.from(getActivity()).inflate(mUpdateDialogResourceId, null)
            mProgressDialog = AlertDialog.Builder(getActivity()).setView(dialogView).show()
            dialogView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
                mProgressDialog!!.dismiss()
                startUpgrade()
            }
            val confirmBtn = dialogView.findViewById<TextView>(R.id.btn_confirm)
            // Turns literal backslash-n sequences in the server message into real line breaks.
            dialogView.findViewById<TextView>(R.id.tv_msg).text = mData?.getMessage()?.replace("\\n","\n")
            // The button reads install when this version's APK is already cached, otherwise
            // download; startUpgrade makes the same file check.
            confirmBtn.setText(if(isApkExist()) R.string.install else R.string.download)

            val cancelBtn = dialogView.findViewById<View>(R.id.btn_cancel)
            // Forced upgrades hide cancel and block back-press dismissal, leaving confirm as the
            // only way out.
            if(mData!!.getType() === UpgradeType.FORCE){
                cancelBtn.visibility = View.GONE
                mProgressDialog!!.setCancelable(false)
            }else{
                dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener { mProgressDialog!!.dismiss() }
            }
        }
    }

    private fun showProgressDialog(){
        // Replaces the update dialog reference; the dialog cannot be cancelled, so a forced
        // upgrade waits on the download.
        val dialogView = LayoutInflater.from(getActivity()).inflate(mProgressDialogResourceId, null)
        mProgressDialog = AlertDialog.Builder(getActivity()).setView(dialogView).show()
        mProgressBar = dialogView.findViewById(R.id.pb_upgrade)
        mProgressBar!!.progress = 0
        mProgressDialog!!.setCancelable(false)
    }

    private fun installApk(){
        // Path must match the name downloadComplete renames to.
        val file = File(mApplication!!.externalCacheDir, "/apk/v${mData!!.getVersionName()}.apk")
        val intent = Intent(Intent.ACTION_VIEW)
        // From API 24 a file URI passed to another app throws, so the APK goes through a
        // FileProvider with a read grant; the authority is packageName plus .fileProvider and must
        // match the manifest.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because startActivity is called on the Application context, not
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val contentUri = FileProvider.getUriForFile(mApplication!!, "${mApplication!!.packageName}.fileProvider", file)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mApplication!!.startActivity(intent)
    }

    private fun isApkExist():Boolean{
        val file = File(mApplication!!.externalCacheDir, "/apk/v${mData!!.getVersionName()}.apk")
        return file.exists()
    }

    private fun startUpgrade(){
        // Does nothing when there is no data or the URL is empty.
        if(mData != null && !TextUtils.isEmpty(mData!!.getUrl())) {
            val file = File(mApplication!!.externalCacheDir, "/apk/v${mData!!.getVersionName()}.apk")
            if (file.exists()) {
                installApk()
            } else {
                // Downloads under a .download name so a partial file is never taken for a finished
                // APK by isApkExist.
                downloadFile(mData!!.getUrl(), "v${mData!!.getVersionName()}.download")
                // Forced upgrades show a blocking progress dialog; normal ones only show a toast
                // and let the user continue.
                if(mData!!.getType() === UpgradeType.FORCE){
                    showProgressDialog()
                }else{
                    Toast.makeText(mApplication, mApplication!!.getString(R.string.downloading), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun downloadFile(url: String, fileName: String) {
        val dirFile = File(mApplication!!.externalCacheDir, "apk")
        // mkdir creates only the apk folder itself, not missing parents.
        if(!dirFile.exists()) dirFile.mkdir()
        val file = File(dirFile, fileName)
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        request.setDestinationUri(Uri.fromFile(file))
        mDownloadManager = (mApplication!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        mLastDownloadId = mDownloadManager!!.enqueue(request)
        // Drops the observer of any previous download before registering a new one, so only one
        // observer queries status.
        mDownloadObserver?.let { mApplication!!.contentResolver.unregisterContentObserver(it) }
        // With a null handler onChange runs off the main thread, which is why downloadComplete
        // posts its toast through runOnUiThread.
        mDownloadObserver = DownloadChangeObserver(null)
        mApplication!!.contentResolver.registerContentObserver(CONTENT_URI, true, mDownloadObserver!!)
    }

    private fun downloadComplete(){
        // A missing .download file after success is reported as a download error.
        val file = File(mApplication!!.externalCacheDir, "/apk/v${mData!!.getVersionName()}.download")
        if(file.exists()){
            // The rename gives the file the .apk name that isApkExist and installApk look for.
            file.renameTo(File(mApplication!!.externalCacheDir, "/apk/v${mData!!.getVersionName()}.apk"))
            installApk()
        }else{
            runOnUiThread { Toast.makeText(mApplication, mApplication!!.getString(R.string.download_error), Toast.LENGTH_SHORT).show() }
        }
    }

    private fun queryDownloadStatus() {
        val query = DownloadManager.Query().setFilterById(mLastDownloadId)
        val c = mDownloadManager!!.query(query)
        if(c != null && c.moveToFirst()){
            val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val totalSize = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val bytesSoFar = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val size = c.getLong(totalSize)
            val downloadBytes = c.getLong(bytesSoFar)
            // total size is unknown (-1) or zero until the server reports it
            val progress = if (size > 0) (downloadBytes * 100 / size).toInt() else 0
            mProgressBar?.progress = progress
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    if(mLastStatus != status){
                        // Unregistering first stops further callbacks for this finished download.
                        mApplication!!.contentResolver.unregisterContentObserver(mDownloadObserver!!)
                        mProgressBar?.progress = progress
                        mProgressDialog?.dismiss()
                        downloadComplete()
                    }
                }
                // A failed forced upgrade ends the process with System.exit(0); a normal one only
                // closes any dialog.
                DownloadManager.STATUS_FAILED -> {
                    mApplication!!.contentResolver.unregisterContentObserver(mDownloadObserver!!)
                    mProgressDialog?.dismiss()
                    if(mData?.getType() === UpgradeType.FORCE){
                        System.exit(0)
                    }else{
                        mProgressDialog?.dismiss()
                    }
                }
            }

            // Recorded after handling so the next notification compares against this status.
            mLastStatus = status
        }
        // The cursor is closed whether or not it had a row.
        c?.close()
    }

    /**
     * Inner class so onChange reaches the enclosing instance's download id, manager and progress
     * views.
     */
    inner class DownloadChangeObserver : ContentObserver {

        constructor(h:Handler?) : super(h) {}

        override fun onChange(selfChange: Boolean) {
            queryDownloadStatus()
        }
    }
}
