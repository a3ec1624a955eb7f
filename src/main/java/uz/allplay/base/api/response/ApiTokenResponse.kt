/*
 * Carries an API token, its refresh token and expiry date, plus a server-sent now timestamp,
 * mapped from snake_case JSON keys through Gson annotations.
 */
package uz.allplay.base.api.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * isNew stays null when the reply has no is_new key.
 */
data class ApiTokenResponse(
        @SerializedName("api_token") val apiToken: String,
        @SerializedName("api_refresh_token") val apiRefreshToken: String,
        @SerializedName("api_token_expire_at") val apiTokenExpireAt: Date,
        val now: Date,
        @SerializedName("is_new") val isNew: Boolean? = null
) : Serializable
