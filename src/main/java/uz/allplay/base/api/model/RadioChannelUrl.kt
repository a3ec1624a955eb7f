/*
 * Describes one radio stream address with its stream type and type; Gson maps stream_type to
 * streamType.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class RadioChannelUrl : Serializable {
    @SerializedName("stream_type")
    var streamType: String? = null
    var url: String? = null
    var type: String? = null
}
