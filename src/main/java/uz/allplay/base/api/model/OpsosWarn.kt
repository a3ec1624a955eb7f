/*
 * Holds a warning with a title, message and link; Gson maps link_text and link_url to the
 * camelCase fields.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class OpsosWarn: Serializable {
    var title: String? = null
    var message: String? = null
    @SerializedName("link_text")
    var linkText: String? = null
    @SerializedName("link_url")
    var linkUrl: String? = null
}
