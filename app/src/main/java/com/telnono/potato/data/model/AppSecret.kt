/*
 * Holds one secret string, read by Gson from the JSON key app_secret.
 */
package com.telnono.potato.data.model

import com.google.gson.annotations.SerializedName

data class AppSecret(
    @SerializedName("app_secret") val appSecret: String
)
