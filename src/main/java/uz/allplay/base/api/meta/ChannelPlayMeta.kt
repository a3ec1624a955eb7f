/*
 * Serializable holder of an optional warning and a URL, which Gson fills from the JSON key p_url.
 */
package uz.allplay.base.api.meta

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import uz.allplay.base.api.model.OpsosWarn

class ChannelPlayMeta : Serializable {
    @SerializedName("p_url")
    var pUrl: String? = null
    var warn: OpsosWarn? = null
}
