/*
 * Holds a user's public profile filled by Gson, with @SerializedName mapping snake_case JSON keys
 * onto camelCase properties.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class User : Serializable {

    /**
     * Seen from Java as a plain public field.
     */
    @JvmField
    var id: Int = 0

    @SerializedName("time_spent")
    var timeSpent: String? = null

    @SerializedName("view_count")
    var viewCount: Int = 0

    var role: String? = null

    @SerializedName("is_gold")
    var isGold: Boolean = false

    var karma: Int = 0

    var name: String? = null

    var avatar: AvatarImage? = null
}
