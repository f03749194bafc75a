/*
 * Connects a web page hosted in a BaseWebFragment to device features: injecting script and style,
 * capturing photo, video and audio, picking images or files, scanning, plugin-based logins,
 * sharing, and reporting the status bar height. Most entry points first check an online feature
 * switch through FunctionHelper, then run the action inside checkPermission, then start an
 * activity for result with one of the request codes. onActivityResult branches on that code and
 * either calls a page handler through webView.callHandler or answers the pending
 * mFilePathCallback. The WebView file-chooser flow spreads state across calls: onShowFileChooser
 * sets the callback, the crop and compress flags and the quality, showImageChooser sets
 * mCameraPhotoPath, and goPhotoEdit sets mTmpImagePath, all of which onActivityResult reads later.
 * Capture actions store their output path in mFragment.takePath before the external activity
 * starts, and read it back when it returns.
 */
package com.telnono.potato.module.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.UriUtils
import com.telnono.potato.App
import com.telnono.potato.data.model.FunCssInject
import com.telnono.potato.data.model.FunJsInject
import com.telnono.potato.data.model.TakePictureBean
import com.telnono.potato.module.hotupdate.FunctionHelper
import com.telnono.potato.plugin.FeaturePlugin
import com.telnono.potato.plugincallable.Responseable
import com.telnono.potato.util.FileUtils
import com.telnono.potato.util.ToastUtils
import com.telnono.util.scan.ScanActivity
import com.telnono.util.tool.AppUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Rationale
import com.zhangke.websocket.util.LogUtil

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

import me.kareluo.imaging.IMGEditActivity

import org.json.JSONObject

/**
 * 拍照、上传文件扩展功能
 */
class IndexExt(private val mFragment: BaseWebFragment) {

    //注入js
    fun injectFunJs() {

        // Runs only when the FUN_INJECT_JS switch is on and its parameter parses; jsType 1 adds a
        // script element that loads jsLink, jsType 2 evaluates jsContent directly, and any other
        // value does nothing.
        if (FunctionHelper.instance.isOnlineFunEnable(FunctionHelper.FUN_INJECT_JS)) {
            val funJsInject = FunctionHelper.instance
                .getOnlineFunParam(FunctionHelper.FUN_INJECT_JS, FunJsInject::class.java)
            funJsInject?.apply {
                if (jsType == 1) {
                    // The text is run in the current page through a "javascript:" URL; the new
                    // script element is appended to document.body, so the page must already have a
                    // body when this is called.
                    var js = "var newscript = document.createElement(\"script\");";
                    js += "newscript.src='${jsLink}';"
                    js += "document.body.appendChild(newscript);"
                    mFragment.getWebView().loadUrl("javascript:${js}")
                } else if (jsType == 2) {
                    var js = "${jsContent}"
                    mFragment.getWebView().loadUrl("javascript:${js}")
                }
            }
        }
    }

    //注入Css
    fun injectFunCss() {
        // Same switch-and-type scheme as injectFunJs: cssType 1 links cssLink as a stylesheet in
        // head, cssType 2 inlines cssContent in a new style element, and other values do nothing.
        if (FunctionHelper.instance.isOnlineFunEnable(FunctionHelper.FUN_INJECT_CSS)) {
            val funcssInject = FunctionHelper.instance
                .getOnlineFunParam(FunctionHelper.FUN_INJECT_CSS, FunCssInject::class.java)
            funcssInject?.apply {
                if (cssType == 1) {
                    var css = "var newscript = document.createElement(\"link\");";
                    css += "newscript.href='${cssLink}';"
                    css += "newscript.type='text/css';"
                    css += "newscript.rel='stylesheet';"
                    css += "document.head.appendChild(newscript);"
                    mFragment.getWebView().loadUrl("javascript:${css}")
                } else if (cssType == 2) {
                    var css = "${cssContent}"
                    // JSONObject.quote turns the CSS into a quoted JavaScript string literal with
                    // quotes, backslashes and line breaks escaped, so CSS like a{content:"x"}
                    // becomes "a{content:\"x\"}" and cannot end the literal early.
                    mFragment.getWebView().loadUrl("javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var style = document.createElement('style');" +
                            "style.type = 'text/css';" +
                            "style.innerHTML = ${JSONObject.quote(css)};" +
                            "parent.appendChild(style)" +
                            "})();")
                }
            }
        }
    }

    /**
     * The rationale step continues the request at once without showing anything. On grant the
     * action runs. On denial it toasts and also answers any pending file chooser with null and
     * clears it, so the WebView is not left waiting; for scan or capture callers the callback is
     * usually already null and that part has no effect.
     */
    fun checkPermission(permissions: Array<String>, call: () -> Unit) {
        AndPermission.with(mFragment.requireActivity())
            .permission(permissions)
            .rationale(Rationale { context, data, executor ->
                executor?.execute()
            })
            .onGranted {
                call()
            }
            .onDenied { permissions ->
                ToastUtils.showToast(mFragment.activity, "没有权限")
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }.start()
    }

    /**
     * 拍照、录像、录音文件的保存目录
     */
    private var resDir: File? = null
        get() {
            // Each read rebuilds the File and creates the "res" folder under the external cache
            // directory if missing; mkdir creates only that last level, so the cache directory
            // itself must already exist.
            field = File("${App.context.externalCacheDir}/res")
            if (!field!!.exists()) {
                field!!.mkdir()
            }
            return field
        }

    /**
     * Picks prefix and extension by type: TYPE_VIDEO gives VIDEO_ and .mp4, TYPE_AUDIO gives
     * AUDIO_ and .amr, and any other value, including TYPE_IMAGE, gives JPEG_ and .jpg.
     * createTempFile inserts a random part after the timestamp, e.g.
     * JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg, so two calls in the same second still get different
     * files. Returns null when creation throws.
     */
    fun createFilePath(type: Int): File? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss")
            .format(Date())
        val pre: String
        val end: String
        if (type == TYPE_VIDEO) {
            pre = "VIDEO_"
            end = ".mp4"
        } else if (type == TYPE_AUDIO) {
            pre = "AUDIO_"
            end = ".amr"
        } else {
            pre = "JPEG_"
            end = ".jpg"
        }
        val imageFileName = pre + timeStamp + "_"
        var imageFile: File? = null
        try {
            imageFile = File.createTempFile(imageFileName, end, resDir)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return imageFile
    }

    /**
     * Launches a capture app that writes into a newly created file and returns that file's
     * absolute path for the caller to store as takePath; returns "" and starts nothing when the
     * file cannot be created.
     */
    private fun startAction(action: String, requestCode: Int, type: Int): String {
        val intent = Intent()
        intent.action = action
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Create the File where the result should go
        val imagePath: File? = createFilePath(type)
        // Continue only if the File was successfully created
        if (imagePath == null) {
            Log.e("IndexActivity", "Unable to create Image File")
            return ""
        }

        // EXTRA_OUTPUT gives the capture app a content Uri from FileProvider; the authority is the
        // package name plus ".fileProvider" and has to match the provider the app declares, or
        // getUriForFile throws.
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                this.mFragment.activity!!,
                "${mFragment.activity!!.packageName}.fileProvider", imagePath))
        mFragment.startActivityForResult(intent, requestCode)
        return imagePath.absolutePath
    }

    /**
     * The scanned text comes back in onActivityResult under REQUEST_CODE_SCAN as the
     * "codedContent" extra.
     */
    fun scan() {
        if (FunctionHelper.instance.isOnlineFunEnable(FunctionHelper.FUN_SCAN)) {
            checkPermission(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //扫码
                this.mFragment.startActivityForResult(
                    Intent(
                        mFragment.activity!!,
                        ScanActivity::class.java
                    ), REQUEST_CODE_SCAN
                )
            }
        } else {
            ToastUtils.showToast(App.context, "无访问权限")
        }
    }

    /**
     * recordAudio, recordVideo, takePicture and selectPicture all require the FUN_TAKE_PICTURE
     * switch, a parsed TakePictureBean and their own flag equal to 1 (androidAudio here);
     * otherwise they only toast. takePath is written inside the permission callback, so it is set
     * only after permission is granted and before the recorder returns.
     */
    fun recordAudio() {
        var funOnlineConfig = FunctionHelper.instance
            .getOnlineFunParam(FunctionHelper.FUN_TAKE_PICTURE, TakePictureBean::class.java)
        if (FunctionHelper.instance.isOnlineFunEnable(FunctionHelper.FUN_TAKE_PICTURE) && funOnlineConfig != null && funOnlineConfig.androidAudio == 1) {
            checkPermission(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //录音
                mFragment.takePath = startAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION, REQUEST_CODE_AUDIO, TYPE_AUDIO)
            }
        } else {
            ToastUtils.showToast(App.context, "无访问权限")
        }
    }

    /**
     * Needs camera, microphone and storage permissions and the androidVideo flag; the result is
     * reported under REQUEST_CODE_VIDEO only when the returned Intent is non-null.
     */
    fun recordVideo() {
        var funOnlineConfig = FunctionHelper.instance
            .getOnlineFunParam(FunctionHelper.FUN_TAKE_PICTURE, TakePictureBean::class.java)
        if (FunctionHelper.instance.isOnlineFunEnable(FunctionHelper.FUN_TAKE_PICTURE) && funOnlineConfig != null && funOnlineConfig.androidVideo == 1) {
            checkPermission(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                //录像
                mFragment.takePath = startAction(MediaStore.ACTION_VIDEO_CAPTURE, REQUEST_CODE_VIDEO, TYPE_VIDEO)
            }
        } else {
            ToastUtils.showToast(App.context, "无访问权限")
        }
    }

    /**
     * Gated by the androidPhoto flag; unlike video and audio, onActivityResult reports the photo
     * path even when the returned Intent is null.
     */
    fun takePicture() {
        var funOnlineConfig = FunctionHelper.instance
            .getOnlineFunParam(FunctionHelper.FUN_TAKE_PICTURE, TakePictureBean::class.java)
        if (FunctionHelper.instance.isOnlineFunEnable(FunctionHelper.FUN_TAKE_PICTURE) && funOnlineConfig != null && funOnlineConfig.androidPhoto == 1) {
            checkPermission(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //拍照
                mFragment.takePath = startAction(MediaStore.ACTION_IMAGE_CAPTURE, REQUEST_CODE_PICTURE, TYPE_IMAGE)
            }
        } else {
            ToastUtils.showToast(App.context, "无访问权限")
        }
    }

    /**
     * Gated by the androidFile flag; the picked image's Uri is turned into a file path in
     * onActivityResult before it is passed to the page.
     */
    fun selectPicture() {
        var funOnlineConfig = FunctionHelper.instance
            .getOnlineFunParam(FunctionHelper.FUN_TAKE_PICTURE, TakePictureBean::class.java)
        if (FunctionHelper.instance.isOnlineFunEnable(FunctionHelper.FUN_TAKE_PICTURE) && funOnlineConfig != null && funOnlineConfig.androidFile == 1) {
            checkPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //选择图片
                var intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                mFragment.startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE)
            }
        } else {
            ToastUtils.showToast(App.context, "无访问权限")
        }
    }

    /**
     * Not gated by any online switch, only by the storage permission; if no activity can handle
     * the chooser, the exception is swallowed and the page handler is never called.
     */
    fun selectFile() {
        checkPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //选择文件
            var intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                mFragment.startActivityForResult(
                    Intent.createChooser(intent, "选择文件"),
                    REQUEST_CODE_SELECT_FILE
                )
            } catch (ex: ActivityNotFoundException) {
            }
        }
    }

    /**
     * WebView choose photo or file from album or camera
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * "file:"-prefixed path of the photo file prepared by showImageChooser, used when the camera
     * returns no data string.
     */
    var mCameraPhotoPath: String? = null

    /**
     * onActivityResult branches on these codes alone, so each must stay distinct from the others.
     */
    val REQUEST_CODE_CROP_IMAGE = 1001;
    val REQUEST_CODE_INPUT_FILE = 1002;
    val REQUEST_CODE_INPUT_FILE_IMAGE = 1003;
    val REQUEST_CODE_PICTURE = 1004;
    val REQUEST_CODE_VIDEO = 1005;
    val REQUEST_CODE_AUDIO = 1006;
    val REQUEST_CODE_SELECT_PICTURE = 1007;
    val REQUEST_CODE_SELECT_FILE = 1008;
    val REQUEST_CODE_SCAN = 1009;
    /**
     * Passed to createFilePath to choose the file prefix and extension.
     */
    val TYPE_IMAGE =1;
    val TYPE_VIDEO=2;
    val TYPE_AUDIO=3;

    /**
     * Quality parsed from an accept entry containing "compress"; null means FileUtils.compressImg
     * is used instead of compressQuality.
     */
    private var mCompressQuality: Int? = null
    /**
     * Both flags are recomputed on every onShowFileChooser call and read when the image result
     * arrives.
     */
    private var mCompressFlag = false
    private var mCropFlag = false
    /**
     * Where the image editor is told to save its output; read back under REQUEST_CODE_CROP_IMAGE
     * when the editor returns no data.
     */
    private var mTmpImagePath: String? = null

    /**
     * Handles the WebView file chooser request and always returns true, so the passed callback has
     * to be answered later by the dialog, onActivityResult or a permission denial.
     */
    fun onShowFileChooser(
        view: WebView?,
        filePath: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A still-pending earlier callback is answered with null first so it does not stay open
        // once it is replaced.
        if (mFilePathCallback != null) {
            mFilePathCallback?.onReceiveValue(null)
        }
        mFilePathCallback = filePath

        // Every accept entry goes into allTypes; entries starting with "image" also go into
        // imageTypes with "crop" removed. Example: entries "imagecrop" and "compress80" give
        // imageTypes "image," and allTypes "imagecrop,compress80,".
        var imageTypes = ""
        var allTypes =""
        fileChooserParams?.apply {
            val mimeTypes = acceptTypes
            mimeTypes?.apply {
                for (item in mimeTypes) {
                    var mimeType = item
                    if (mimeType.startsWith("image")) {
                        if (mimeType.contains("crop")) {
                            mimeType = mimeType.replace("crop", "")
                        }
                        imageTypes += "$mimeType,"
                    }
                    allTypes += "$item,"
                }
            }
        }
        LogUtils.d(allTypes)
        // Crop needs the literal text "imagecrop"; an entry such as "image/jpegcrop" is stripped
        // of "crop" in imageTypes but does not turn cropping on.
        mCropFlag = allTypes.contains("imagecrop")
        mCompressFlag=allTypes.contains("compress")
        mCompressQuality = null
        if(mCompressFlag){
            // Uses the first entry containing "compress" and removes every non-digit: "compress80"
            // gives quality 80, while plain "compress" leaves an empty string, so the quality
            // stays null.
            var  comInfo = allTypes.split(",").find { it.contains("compress") }
            comInfo?.let {
                var quality = it.replace(Regex("[^0-9]*"), "")
                if (quality.length > 0) {
                    mCompressQuality = Integer.parseInt(quality)
                }
            }
        }

        // Drops the trailing comma left by the loop, e.g. "imagecrop,compress80," becomes
        // "imagecrop,compress80".
        var allAccept = if (allTypes.endsWith(",")) {
            allTypes.substring(0, allTypes.length - 1)
        } else {
            allTypes
        }
        // Any image entry leads to the camera-or-album dialog after storage and camera permission;
        // otherwise a generic document picker opens.
        if (!imageTypes.isNullOrEmpty()) {
            var imageAccept = if (imageTypes.endsWith(",")) {
                imageTypes.substring(0, imageTypes.length - 1)
            } else {
                imageTypes
            }
            checkPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA)) {
                showImageChooser(filePath, imageAccept)
            }
        } else {
            // No accept types at all means any file type is allowed.
            if(allAccept.isNullOrEmpty()){
                allAccept="*/*"
            }
            checkPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //选择文件
                var intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                val mimeType = allAccept.split(",")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType.toTypedArray());
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Multiple selection is allowed only when the page asked for MODE_OPEN_MULTIPLE;
                // null params count as MODE_OPEN. Several picked files arrive as clipData under
                // REQUEST_CODE_INPUT_FILE.
                intent.putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    (fileChooserParams?.mode ?: WebChromeClient.FileChooserParams.MODE_OPEN) == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                );

                // A failure to start the chooser is only printed.
                try {
                    mFragment.startActivityForResult(
                        Intent.createChooser(intent, "选择文件"),
                        REQUEST_CODE_INPUT_FILE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Returning true tells the WebView that this code handles the chooser.
        return true
    }

    /**
     * Offers the camera only when a camera activity resolves and a photo file can be created; both
     * camera and album results use REQUEST_CODE_INPUT_FILE_IMAGE, and onActivityResult tells them
     * apart by whether the result carries a data string. The dialog cannot be dismissed, so one of
     * its items always runs.
     */
    private fun showImageChooser(filePath: ValueCallback<Array<Uri>>, accept: String) {
        mFilePathCallback = filePath
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent!!.resolveActivity(mFragment.activity!!.packageManager) != null) {
            // Create the File where the photo should go
            val photoFile: File? = mFragment.mIndexExt.createFilePath(TYPE_IMAGE)
            // This extra carries the path from the previous call, since mCameraPhotoPath is only
            // updated below.
            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The "file:" prefix makes Uri.parse in onActivityResult produce a file-scheme Uri
                // for the camera photo.
                mCameraPhotoPath = "file:" + photoFile.absolutePath
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        this.mFragment.activity!!,
                        "${mFragment.activity!!.packageName}.fileProvider",
                        photoFile
                    )
                )
            } else {
                takePictureIntent = null
            }
        } else {
            takePictureIntent = null
        }

        // The album picker's type is the comma-joined image accept list, e.g. "image" from the
        // "imagecrop" example.
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = accept

        // Item indexes depend on the list: with the camera 0 is camera, 1 is album and 2 is
        // cancel; without it 0 is album and 1 is cancel.
        var items: Array<CharSequence>? = null
        if (takePictureIntent != null) {
            items = arrayOf<CharSequence>("拍照", "相册", "取消")
        } else {
            items = arrayOf<CharSequence>("相册", "取消")
        }
        AlertDialog.Builder(mFragment.activity!!).setCancelable(false)
            .setItems(items,
                DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                    if (takePictureIntent == null) {
                        // Without the camera option, index 0 is the album and any other index
                        // cancels.
                        if (i == 0) {
                            mFragment.startActivityForResult(
                                contentSelectionIntent,
                                REQUEST_CODE_INPUT_FILE_IMAGE
                            )
                        } else {
                            // Cancelling answers the chooser with null and clears it so the
                            // WebView can open a chooser again.
                            if (mFilePathCallback != null) {
                                mFilePathCallback!!.onReceiveValue(null)
                            }
                            mFilePathCallback = null
                        }
                    } else {
                        // With the camera option, index 0 is the camera, 1 is the album and 2
                        // cancels.
                        if (i == 0) {
                            mFragment.startActivityForResult(
                                takePictureIntent,
                                REQUEST_CODE_INPUT_FILE_IMAGE
                            )
                        } else if (i == 1) {
                            mFragment.startActivityForResult(
                                contentSelectionIntent,
                                REQUEST_CODE_INPUT_FILE_IMAGE
                            )
                        } else {
                            if (mFilePathCallback != null) {
                                mFilePathCallback!!.onReceiveValue(null)
                            }
                            mFilePathCallback = null
                        }
                    }
                }).show()
    }

    /**
     * With RESULT_OK, capture, pick and scan codes call a page handler with [0, value], while
     * chooser codes deliver Uris to mFilePathCallback. With any other result code only the three
     * chooser codes are answered, with null; capture, pick and scan codes call no handler at all.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) {
            // Sends the path stored by takePicture without looking at data, since the photo was
            // written to that file.
            if (requestCode == REQUEST_CODE_PICTURE) {
                mFragment.webView.callHandler("takePicture", arrayOf(0, mFragment.takePath))
            } else if (requestCode == REQUEST_CODE_VIDEO) {
                if (data != null) {
                    mFragment.webView.callHandler("recordVideo", arrayOf(0, mFragment.takePath))
                }
            } else if (requestCode == REQUEST_CODE_AUDIO) {
                if (data != null) {
                    mFragment.webView.callHandler("recordAudio", arrayOf(0, mFragment.takePath))
                }
            } else if (requestCode == REQUEST_CODE_SELECT_PICTURE) {
                if (data != null) {
                    // The picked content Uri is resolved to a File by UriUtils.uri2File, and its
                    // absolute path is what the page receives.
                    var dataString = data.data
                    val uri = UriUtils.uri2File(dataString!!)
                    val result = uri.absolutePath
                    mFragment.webView.callHandler(
                        "selectPicture",
                        arrayOf(0, result)
                    )
                }
            } else if (requestCode == REQUEST_CODE_SELECT_FILE) {
                if (data != null) {
                    var dataString = data.data
                    val uri = UriUtils.uri2File(dataString!!)
                    val result = uri.absolutePath
                    mFragment.webView.callHandler(
                        "selectFile",
                        arrayOf(0, result)
                    )
                }
            } else if (requestCode == REQUEST_CODE_SCAN) {
                // The scanned text is read from the "codedContent" extra, which may be null.
                if (data != null) {
                    mFragment.webView.callHandler(
                        "scan",
                        arrayOf(0, data.getStringExtra("codedContent"))
                    )
                }
            } else if (requestCode == REQUEST_CODE_INPUT_FILE_IMAGE) {
                // No data string means the camera was used, so the prepared photo path is taken,
                // e.g. Uri.parse("file:/…/res/JPEG_….jpg"); otherwise the album's Uri is used.
                if (data?.dataString == null) {
                    if (mCameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(mCameraPhotoPath))
                    }
                } else {
                    val dataString = data.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString));
                    }
                }
                if (results != null) {
                    // Cropping takes precedence over compression, and only the first Uri is used;
                    // after the editor the callback is answered under REQUEST_CODE_CROP_IMAGE, so
                    // the crop output is not compressed.
                    if (mCropFlag) {
                        goPhotoEdit(UriUtils.uri2File(results[0]))
                    } else if (mCompressFlag) {
                        // The compressed copy goes into the external cache under the same file
                        // name, and the path FileUtils returns is turned into a FileProvider Uri
                        // from Android N on, otherwise into a file Uri.
                        var filePath = UriUtils.uri2File(results[0]).absolutePath
                        var destFilePath = File(mFragment.activity!!.externalCacheDir,File(filePath).name).absolutePath
                        val  result = (if(mCompressQuality!=null) {
                            FileUtils.compressQuality(filePath, destFilePath, mCompressQuality!!)
                        }else{
                            FileUtils.compressImg(filePath, destFilePath)
                        }).let {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(
                                    this.mFragment.activity!!,
                                    "${mFragment.activity!!.packageName}.fileProvider",
                                    File(it)
                                )
                            }else{
                                Uri.fromFile(File(it))
                            }
                        }
                        result?.let {
                            mFilePathCallback?.onReceiveValue(arrayOf(it))
                        }
                        mFilePathCallback = null
                    } else {
                        mFilePathCallback?.onReceiveValue(results)
                        mFilePathCallback = null
                    }
                }
            }else if(requestCode == REQUEST_CODE_CROP_IMAGE) {
                // If the editor returns no Intent, the save path given in goPhotoEdit is used;
                // otherwise its data string.
                var results : Array<Uri>? = null
                if (data == null) {
                    if (mTmpImagePath != null) {
                        results = arrayOf(UriUtils.file2Uri(File(mTmpImagePath!!)))
                    }
                } else {
                    val dataString = data.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString));
                    }
                }
                mFilePathCallback?.onReceiveValue(results)
                mFilePathCallback = null;
            } else if (requestCode == REQUEST_CODE_INPUT_FILE) {
                // clipData is checked first because a multiple selection arrives there; e.g. three
                // picked files give three Uris, and neither clipData nor data gives null.
                val result = data?.data
                val clip = data?.clipData
                if (clip != null) {
                    mFilePathCallback?.onReceiveValue(Array(clip.itemCount) { clip.getItemAt(it).uri })
                } else if (result != null) {
                    mFilePathCallback?.onReceiveValue(arrayOf(result))
                } else {
                    mFilePathCallback?.onReceiveValue(null)
                }
                mFilePathCallback = null
            }
        } else {
            // Only the chooser codes need a reply on cancel, since the WebView callback must
            // always be answered.
            if (requestCode == REQUEST_CODE_INPUT_FILE || requestCode == REQUEST_CODE_INPUT_FILE_IMAGE || requestCode == REQUEST_CODE_CROP_IMAGE) {
                if (mFilePathCallback != null) {
                    mFilePathCallback?.onReceiveValue(null);
                }
                mFilePathCallback = null;
            }
        }
    }


    /**
     * Saves the editor output to a random UUID-named .jpg in the app's internal cache and keeps
     * that path in mTmpImagePath for the crop result. The input is passed as a file Uri to the
     * editor, which this explicit Intent starts within the app.
     */
    private fun goPhotoEdit(file: File) {
        val cachePath = mFragment.activity!!.cacheDir
        val cacheFile = File(cachePath, UUID.randomUUID().toString() + ".jpg")
        mTmpImagePath = cacheFile.absolutePath
        mFragment.startActivityForResult(
            Intent(
                mFragment.activity!!, IMGEditActivity::class.java
            )
                .putExtra("IMAGE_URI", Uri.fromFile(file))
                .putExtra("IMAGE_SAVE_PATH", mTmpImagePath),
            REQUEST_CODE_CROP_IMAGE
        )

    }

    /**
     * Delegates to a FeaturePlugin named "fingerprint" and forwards its code and data unchanged to
     * the "fingerprint" page handler, so the page sees the plugin's own code rather than the fixed
     * 0 used by capture results.
     */
    fun fingerprint(supportFragmentManager: FragmentManager) {
        val featurePlugin =
            FeaturePlugin(mFragment.activity!!.applicationContext, "fingerprint")
        featurePlugin.call(null, mFragment.activity, supportFragmentManager, null, object : Responseable {
            override fun onResponse(code: Int, data: Any?) {
                mFragment.webView.callHandler("fingerprint", arrayOf(code, data))
                LogUtil.i("指纹识别", "${code}${data.toString()}")
            }
        })
    }

    /**
     * Same pattern with the "weixinlogin" plugin and no fragment manager; the package name is
     * logged first.
     */
    fun weiXinLogin() {
        Log.i("apk的包名", AppUtils.getPackageName(mFragment.activity))
        val featurePlugin =
            FeaturePlugin(mFragment.activity!!.applicationContext, "weixinlogin")
        featurePlugin.call(null, mFragment.activity, null, null, object : Responseable {
            override fun onResponse(code: Int, data: Any?) {
                mFragment.webView.callHandler("weiXinLogin", arrayOf(code, data))
                LogUtil.i("微信登录", "${code}${data.toString()}")
            }
        })
    }

    /**
     * Only shows a toast; no handler is called.
     */
    fun alipayLogin() {
        ToastUtils.showToast(mFragment.activity, "功能暂未开通")
    }

    /**
     * Unlike the other plugin calls, data is sent through toString, so a null response reaches the
     * page as the text "null".
     */
    fun dingDingLogin() {
        val featurePlugin =
            FeaturePlugin(mFragment.activity!!.applicationContext, "dingdinglogin")
        featurePlugin.call(null, mFragment.activity, null, null, object : Responseable {
            override fun onResponse(code: Int, data: Any?) {
                mFragment.webView.callHandler("dingDingLogin", arrayOf(code, data.toString()))
                LogUtil.i("钉钉登录", "${code}${data.toString()}")
            }
        })
    }


    /**
     * A data URL is decoded from the part between the first and second comma, e.g.
     * "data:image/png;base64,<payload>" yields <payload>. It is then inserted into the media store
     * and shared as image/jpeg; any other content is shared as plain text. The raw content is also
     * kept in the "share_data" extra.
     */
    fun share(content: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra("share_data", content)
        if (content.startsWith("data:image/")) {
            var strings = content.split(",").toTypedArray()
            val bitmapArray: ByteArray
            bitmapArray = Base64.decode(strings[1], Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(
                bitmapArray, 0,
                bitmapArray.size
            )
            var uri = Uri.parse(
                MediaStore.Images.Media.insertImage(
                    mFragment.activity!!.contentResolver, bitmap, "IMG" + Calendar.getInstance()
                        .time, null
                )
            )
            sendIntent.type = "image/jpeg"
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            mFragment.activity?.startActivity(Intent.createChooser(sendIntent, "分享"))
        } else {
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, content)
            mFragment.activity?.startActivity(Intent.createChooser(sendIntent, "分享"))
        }
    }

    /**
     * Reads the "share_data" extra back and sends it to the "share" page handler; it is null if
     * the extra is absent.
     */
    fun shareCallback(intent: Intent) {
        val result = intent.getStringExtra("share_data")
        mFragment.webView.callHandler("share", arrayOf(0, result))
    }

    /**
     * Reads the system status_bar_height dimension and converts pixels to dp by dividing by the
     * display density; adding 0.5 before toInt rounds to the nearest value, e.g. 72 px at density
     * 3.0 gives 24.5, sent as 24.
     */
    fun statusBarHeight() {
        val resourceId: Int = mFragment.activity!!.resources.getIdentifier(
            "status_bar_height", "dimen",
            "android"
        );
        val result = mFragment.activity!!.resources.getDimensionPixelSize(resourceId);
        val pxValue: Float = result / Resources.getSystem().displayMetrics.density + 0.5f

        mFragment.webView.callHandler("statusBarHeight", arrayOf(0, pxValue.toInt()))
    }
}
