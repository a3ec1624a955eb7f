/*
 * An OkHttp Authenticator that refreshes the API token after an authentication challenge and
 * retries the request with a new Bearer header. Requests without a Bearer header, or made while no
 * token is stored, are given up by returning null. A synchronized block makes concurrent failures
 * trigger one refresh call. Threads that waited then see a changed token and only rewrite their
 * header.
 */
package uz.allplay.apptv.util

import app.util.Logger
import uz.allplay.base.api.response.ApiTokenResponse

class TokenAuthenticator : okhttp3.Authenticator {

    /**
     * Lazy, so AppContainer is first touched when authenticate runs, not when the authenticator is
     * constructed.
     */
    private val tokenManagerLazy = lazy { AppContainer.instance.deviceInfo }
    private val tokenManager by tokenManagerLazy

    private fun hasBearerToken(response: okhttp3.Response): Boolean {
        val header = response.request.header("Authorization")

        return header != null && header.startsWith("Bearer")
    }

    // Saves the refreshed auth tokens
    private fun saveToken(response: ApiTokenResponse?) {
        //careful the data can be null
        if (response != null) {
            tokenManager.update(response)
        }
    }

    override fun authenticate(route: okhttp3.Route?, response: okhttp3.Response): okhttp3.Request? {
        Logger.d("AUTHENTICATOR STARTED HIS JOB")

        // Read before taking the lock; comparing it with the value read inside the lock shows
        // whether another thread already refreshed.
        val token = tokenManager.api
        val hasBearerToken = hasBearerToken(response)

        // We are not even logged in
        if (!hasBearerToken || token.isEmpty()) {
            return null
        }

        synchronized(this) {
            val newToken = tokenManager.api
            // Example: two requests fail holding token A; the first refreshes to B, and the second
            // then reads B here and takes the else branch without calling the API.
            if (token == newToken) { // Need to refresh
                val responseNewToken = AppContainer.instance.apiService
                        .getRefreshApiToken(tokenManager.refresh)
                        .execute()

                // A blocking call on the OkHttp thread; a 404 clears stored tokens, other codes
                // only log, and in every case the request is retried with whatever token is now
                // stored.
                when (responseNewToken.code()) {
                    200 -> saveToken(responseNewToken.body()?.data)
                    404 -> tokenManager.clear()
                    else -> Logger.error("Error in Auth Interceptor $responseNewToken")
                }

                // Retry the request with the current token
                return response.request
                        .newBuilder()
                        .removeHeader("Authorization")
                        .header("Authorization", "Bearer ${tokenManager.api}")
                        .build()
            } else {
                return response.request
                        .newBuilder()
                        .removeHeader("Authorization")
                        .header("Authorization", "Bearer $newToken")
                        .build()
            }
        }
    }
}
