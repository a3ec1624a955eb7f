/*
 * Open serializable category whose localizedName property reads the JSON key localized_name.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class Category(
    var id: String? = null,
    var name: String? = null,

    @SerializedName("localized_name")
    var localizedName: String? = null
) : Serializable
