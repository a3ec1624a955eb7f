/*
 * Country record, left open for subclassing, with localized_name mapped by SerializedName.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class Country : Serializable {
    var id: Int = 0

    var name: String? = null

    @SerializedName("localized_name")
    var localizedName: String? = null
}
