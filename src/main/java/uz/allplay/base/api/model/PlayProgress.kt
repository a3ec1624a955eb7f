/*
 * Records a playback position for a user and file, and keeps the file's id and update time as
 * separate nullable fields.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class PlayProgress : Serializable {
    var user: User? = null
    var position = 0
    var file: File? = null

    @SerializedName("file_id")
    var fileId: Int? = null

    @SerializedName("updated_at")
    var updatedAt: Date? = null
}
