/*
 * Request body with app_key and client_id, serialized by Gson through BaseApi together with the
 * inherited token.
 */
package com.telnono.potato.data.api

import com.google.gson.annotations.SerializedName

data class AppSecretApi(@SerializedName("app_key") val appKey: String, @SerializedName("client_id") val clientId: String) : BaseApi()
