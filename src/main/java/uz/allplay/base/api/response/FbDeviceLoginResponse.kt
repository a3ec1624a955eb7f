/*
 * Holds the reply that starts a device login: two codes, a verification URI, expiry and polling
 * interval.
 */
package uz.allplay.base.api.response

import java.io.Serializable

data class FbDeviceLoginResponse(
        val code: String,
        val user_code: String ,
        val verification_uri: String,
        val expires_in: Int,
        val interval: Int
) : Serializable
