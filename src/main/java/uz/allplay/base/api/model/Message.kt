/*
 * Holds a message as Gson maps it, with the sender's id and optional User, the text, an optional
 * file, type and attachments.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Message : Serializable {
    var id: Int? = null
    @SerializedName("user_id")
    var userId: Int? = null
    var user: User? = null
    var message: String? = null
    var file: String? = null
    var type: String? = null
    @SerializedName("created_at")
    var createdAt: String? = null
    var attachments: List<Attachment>? = null
}
