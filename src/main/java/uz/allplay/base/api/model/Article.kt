/*
 * Serializable article with a subject, an excerpt and message text.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class Article : Serializable {
    var id: Int = 0
    var subject: String? = null
    var excerpt: String? = null
    var message: String? = null

    /**
     * The SerializedName annotation maps the JSON key published_at onto this Date.
     */
    @SerializedName("published_at")
    var publishedAt: Date? = null

}
