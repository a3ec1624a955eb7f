package uz.allplay.apptv.util

import uz.allplay.base.api.response.ApiTokenResponse

class TokenAuthenticator : eb.b_2 {

    private val tokenManagerLazy = lazy { AppContainer.instance.deviceInfo }
    private val tokenManager by tokenManagerLazy

    private fun hasBearerToken(response: eb.f0_2): Boolean {
        val header = response.t().d("Authorization")

        // The match is case-sensitive, so a lowercase "bearer" header is not retried.
        return header != null && header.startsWith("Bearer")
    }

    // Saves the refreshed auth tokens
    private fun saveToken(response: ApiTokenResponse?) {
        //careful the data can be null
        if (response != null) {
            tokenManager.updateFromResponse(response)
        }
    }

    /**
     * Returning null gives up. That happens when the failed request carried no Bearer header or no
     * access token is stored.
     */
    override fun a(route: eb.h0_2?, response: eb.f0_2): eb.d0_2? {
        vb.a_2.a("AUTHENTICATOR STARTED HIS JOB")

        val token = tokenManager.accessToken
        val hasBearerToken = hasBearerToken(response)

        // We are not even logged in
        if (!hasBearerToken || token.isEmpty()) {
            return null
        }

        // Concurrent failures queue here. If another thread already changed the token, it is
        // reused without a second refresh call.
        synchronized(this) {
            val newToken = tokenManager.accessToken
            if (token == newToken) { // Need to refresh
                val responseNewToken = AppContainer.instance.apiService
                        .getRefreshApiToken(tokenManager.refreshToken)
                        .execute()

                when (responseNewToken.code()) {
                    200 -> saveToken(responseNewToken.body()?.data)
                    // 404 clears the stored tokens. Other non-200 codes only log and keep them.
                    404 -> tokenManager.clear()
                    else -> vb.a_2.b("Error in Auth Interceptor $responseNewToken")
                }

                // Retry the request with the current token
                return response.t()
                        .i()
                        .h("Authorization")
                        .e("Authorization", "Bearer ${tokenManager.accessToken}")
                        .b()
            } else {
                return response.t()
                        .i()
                        .h("Authorization")
                        .e("Authorization", "Bearer $newToken")
                        .b()
            }
        }
    }
}
