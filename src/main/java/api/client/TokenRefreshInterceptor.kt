/*
 * OkHttp interceptor that renews an expired access token before letting a request through. It acts
 * only when TokenStore holds both tokens and the stored expiry has passed. It then calls the
 * refresh endpoint, stores the new tokens on 200, clears them on 404, and sends the original
 * request. The refresh runs under a lock on the interceptor, so concurrent requests do not refresh
 * twice.
 */
package api.client

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.Date
import app.util.Logger
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.closeQuietly
import uz.allplay.base.api.response.ApiTokenResponse

class TokenRefreshInterceptor(private val account: TokenStore, private val baseUrl: String) : Interceptor {
    /**
     * Parses with Gson's date pattern so the ApiTokenResponse dates become Dates, then closes the
     * response and passes the data to TokenStore.update. A body without data leaves the store
     * unchanged.
     */
    private fun extraceTokenResponse(response: Response) {
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
        val apiTokenData = gson.fromJson<DataResponse<ApiTokenResponse>>(response.body?.string(), object : TypeToken<DataResponse<ApiTokenResponse>>() {}.type)
        response.close()

        apiTokenData.data?.let { account.update(it) }
    }


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Without an access token or a refresh token there is nothing to renew, so the request
        // passes through untouched.
        if (!account.isNotEmpty || account.refresh.isEmpty()) {
            return chain.proceed(request)
        }

        val date = Date()
        val refreshUrl = "$baseUrl/api/v1/login/refresh-api-token?api_refresh_token="

        // An expiry that was never stored reads as epoch 0, so it also counts as expired here.
        if (account.expireDateTime < date) {
            val oldToken = account.api
            synchronized(this) {
                // Derived from the original request, so it keeps its headers but gets a new URL
                // and the GET method.
                val newRequest = request.newBuilder()
                    .url(refreshUrl + account.refresh)
                    .get()
                    .build()

                // Skip refreshing when another request already replaced the token
                if (oldToken == account.api) {
                    // Sent through the rest of the chain, so later interceptors also apply to the
                    // refresh call.
                    val unauthorizedResponse = chain.proceed(newRequest)
                    when (unauthorizedResponse.code) {
                        200 -> {
                            extraceTokenResponse(unauthorizedResponse)
                        }
                        404 -> {
                            account.clear()
                        }
                        else -> Logger.error("Error in Auth Interceptor ${unauthorizedResponse.code}")
                    }
                    unauthorizedResponse.closeQuietly()
                }
                // The original request goes out while the lock is still held, whatever the refresh
                // outcome. Requests that hit an expired token therefore proceed one at a time.
                return chain.proceed(request)
            }
        }

        return chain.proceed(request)
    }
}
