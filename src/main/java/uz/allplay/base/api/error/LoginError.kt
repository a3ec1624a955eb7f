/*
 * Adds to ApiError.ErrorBody a nullable data block holding device count, device limit and token,
 * all nullable strings.
 */
package uz.allplay.base.api.error

import api.client.ApiError

class LoginError(val error: String) : ApiError.ErrorBody(error) {
    @JvmField
    var data: Data? = null

    class Data {
        val device_count: String? = null
        val device_limit: String? = null
        val token: String? = null
    }
}
