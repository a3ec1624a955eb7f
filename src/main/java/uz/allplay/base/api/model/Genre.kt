/*
 * A genre as Gson maps it, with the JSON key localized_name stored in localizedName.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Genre : Serializable {
    var id: Int = 0
    var name: String? = null
    @SerializedName("localized_name")
    var localizedName: String? = null
}
