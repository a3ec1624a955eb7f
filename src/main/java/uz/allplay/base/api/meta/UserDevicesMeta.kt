/*
 * Serializable data class holding an optional device id and pincode string.
 */
package uz.allplay.base.api.meta

import java.io.Serializable

data class UserDevicesMeta(
        val device_id: Int? = null,
        val pincode: String? = null
) : Serializable
