/*
 * Holds one stream address for a channel as Gson maps it, with the JSON key "type" stored in
 * contentType and snake_case keys mapped to camelCase fields.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class IptvChannelUrl : Serializable {
    var id: String? = null
    /**
     * JvmField exposes url and contentType to Java as plain fields, without getters or setters.
     */
    @JvmField
    var url: String? = null
    @JvmField
    @SerializedName("type")
    var contentType: String? = null
    @SerializedName("stream_type")
    var streamType: String? = null
    @SerializedName("ad_tag_url")
    var adTagUrl: String? = null
    var expire: Int? = null

    /**
     * Builds a debug text of every field except expire; a null field prints as null inside its
     * quotes.
     */
    override fun toString(): String {
        return "IptvChannelUrl{" +
                "id='" + id + '\''.toString() +
                ", url='" + url + '\''.toString() +
                ", contentType='" + contentType + '\''.toString() +
                ", streamType='" + streamType + '\''.toString() +
                ", adTagUrl='" + adTagUrl + '\''.toString() +
            '}'.toString()
    }
}
