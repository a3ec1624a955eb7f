/*
 * Serializable holder for a track's type, url and mime type, all nullable and mapped by Gson.
 */
package uz.allplay.base.api.music.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TrackUrl : Serializable {
    var type: String? = null
    var url: String? = null
    @SerializedName(value = "mime_type") var mimeType: String? = null
}
