/*
 * Holds the access token from a device-login status check; the nested Error carries a subcode and
 * user-facing title.
 */
package uz.allplay.base.api.response

import java.io.Serializable

data class FbDeviceLoginStatusResponse(
        val access_token: String
) : Serializable {
    data class Error(
            val error_subcode: Int,
            val error_user_title: String
    )
}
