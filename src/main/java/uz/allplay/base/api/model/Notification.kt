/*
 * Holds one notification, with every field nullable and null by default.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class Notification : Serializable {
    var id: String? = null
    var image: PackageImage? = null
    var subject: String? = null
    var message: String? = null
    var data: NotificationData? = null
    var excerpt: String? = null

    /**
     * Gson reads this from the JSON key published_at.
     */
    @SerializedName("published_at")
    var publishedAt: Date? = null
}
