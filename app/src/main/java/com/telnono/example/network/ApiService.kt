/*
 * Declares the Retrofit endpoints; each returns an Observable of ResponseWrapper, which is the
 * shape ApiResponse unwraps.
 */
package com.telnono.example.network

import com.telnono.potato.data.model.AppSecret
import com.telnono.potato.data.model.HotUpdateInfo
import com.telnono.potato.data.model.ResponseWrapper

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface ApiService {

	@Multipart
	@POST("assist/upload")
	fun fileUpload(@Part parts: MultipartBody.Part): Observable<ResponseWrapper<String>>

	@POST
	@Multipart
	fun uploadFile(@Url url: String, @Part parts: MultipartBody.Part): Observable<ResponseWrapper<String>>

	/**
	 * Form-encoded, so the whole payload travels as one form field named param.
	 */
	@POST("AppSecret/getAppSecret")  //获取密钥
	@FormUrlEncoded
	fun getSecret(@Field("param") param: String): Observable<ResponseWrapper<AppSecret>>

	/**
	 * The static isFresh header goes with every call, together with the sign and clientId headers
	 * given per call; the action is fixed in the query string.
	 */
	@Headers("isFresh:1")
	@POST("api?action=com.telnono.appframe.AppBaseInfo.hotInfoGetV2")
	@FormUrlEncoded
	fun getHotUpdateInfo(@Header("sign") sign: String, @Header("clientId") clientId: String, @Field("param") param: String): Observable<ResponseWrapper<List<HotUpdateInfo>>>
}
