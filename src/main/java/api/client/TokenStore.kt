/*
 * Keeps the access token, refresh token and expiry in memory, backed by SharedPreferences so they
 * survive restarts. Each setter updates the cached field and writes with apply(). Reads come from
 * the cache. update() stores a server token response and converts its expiry to device time.
 */
package api.client

import android.content.SharedPreferences
import java.util.Date
import uz.allplay.base.api.response.ApiTokenResponse

class TokenStore(private val preferences: SharedPreferences) {

    companion object {
        private const val PREF_API_TOKEN = "access_token"
        private const val PREF_API_REFRESH_TOKEN = "api_refresh_token"
        private const val PREF_API_TOKEN_EXPIRE_AT = "api_token_expire_at"
    }

    /**
     * Missing keys load as empty strings, and a missing expiry loads as epoch 0, which the refresh
     * interceptor treats as expired.
     */
    private var accessToken: String = preferences.getString(PREF_API_TOKEN, "")!!
    private var refreshToken: String = preferences.getString(PREF_API_REFRESH_TOKEN, "")!!
    private var expireAt: Date = Date(preferences.getLong(PREF_API_TOKEN_EXPIRE_AT, 0L))

    /**
     * Logged-in status depends only on the access token, not on the refresh token or the expiry.
     */
    val isNotEmpty: Boolean get() = api.isNotEmpty()
    fun isLoggedIn(): Boolean = isNotEmpty

    var refresh: String
        get() = refreshToken
        set(value) {
            refreshToken = value
            preferences.edit().putString(PREF_API_REFRESH_TOKEN, value).apply()
        }

    var api: String
        get() = accessToken
        set(value) {
            accessToken = value
            preferences.edit().putString(PREF_API_TOKEN, value).apply()
        }

    var expireDateTime: Date
        get() = expireAt
        set(value) {
            expireAt = value
            preferences.edit().putLong(PREF_API_TOKEN_EXPIRE_AT, value.time).apply()
        }

    fun update(apiTokenResponse: ApiTokenResponse) {
        api = apiTokenResponse.apiToken
        refresh = apiTokenResponse.apiRefreshToken
        // Apply the token lifetime reported by the server to the device clock
        val lifetime = apiTokenResponse.apiTokenExpireAt.time - apiTokenResponse.now.time
        val expire = Date()
        expire.time += lifetime
        expireDateTime = expire
    }

    /**
     * The expiry is left as is. With both tokens empty, the refresh interceptor skips refreshing
     * anyway.
     */
    fun clear() {
        api = ""
        refresh = ""
    }

}
