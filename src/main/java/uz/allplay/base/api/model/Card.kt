/*
 * Serializable payment card; every property has a default, so any of them may be left out when
 * constructing it.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * SerializedName maps snake_case JSON keys onto the last three properties.
 */
data class Card(
    var id: Int = 0,
    var type: String? = null,
    var number: String? = null,
    var expire: String? = null,

    @SerializedName("is_default")
    var isDefault: Boolean = false,

    @SerializedName("is_verified")
    var isVerified: Boolean = false,

    @SerializedName("disabled_at")
    var disabledAt: String? = null
) : Serializable
