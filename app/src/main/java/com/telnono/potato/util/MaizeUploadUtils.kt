/*
 * Uploads a local file as a multipart form request and reports the result through a listener.
 * Callers reach one shared instance through getInstance. uploadFile builds the request body from
 * the file path and prefixes the relative url with the configured web base. It then sends the
 * request through ApiService on the scheduler set by NetworkScheduler. The success string reaches
 * OnUploadListener.onSuccess, and the ResponseException message reaches onError.
 */
package com.telnono.potato.util

import com.telnono.architecture.network.ApiClient
import com.telnono.architecture.network.NetworkScheduler
import com.telnono.architecture.network.ResponseException
import com.telnono.example.network.ApiResponse
import com.telnono.example.network.ApiService
import com.telnono.potato.data.model.ResponseWrapper

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class MaizeUploadUtils {

    companion object {
        @Volatile
        private var mIntance: MaizeUploadUtils? = null

        /**
         * The volatile field lets later calls return without locking. The second null check inside
         * the lock stops two racing threads from each creating an instance.
         */
        fun getInstance() = mIntance ?: synchronized(this) {
            mIntance ?: MaizeUploadUtils().also { mIntance = it }
        }
    }

    interface OnUploadListener {
        fun onError(errMsg: String)
        fun onSuccess(url: String)
    }
    fun uploadFile(url: String, filePath: String, listener: OnUploadListener) {
        val file = File(filePath)
        val requestFile = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        // The whole file goes into a single part named file, carrying the file's own name.
        val part = MultipartBody.Part.createFormData("file", file.name, requestFile)
        // The base and url are joined with one slash, so a url that starts with a slash produces a
        // double slash.
        val requestUrl = "${ConfigUtils.getWebUrl()}/${url}"
        (ApiClient.getService() as ApiService).uploadFile(requestUrl, part)
            .compose(NetworkScheduler.compose<ResponseWrapper<String>>())
            .subscribe(object : ApiResponse<String>() {
                override fun onSuccess(res: String) {
                    listener.onSuccess(res)
                }

                override fun onFailure(exception: ResponseException) {
                    listener.onError(exception.errMsg)
                }
            })
    }
}
