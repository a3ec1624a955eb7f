/*
 * Bundles a url, expire, mime type, ad tag url, and prev and next File entries.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FileUrl : Serializable {
    /**
     * JvmField makes url a public Java field with no getter or setter.
     */
    @JvmField
    var url: String? = null
    var expire: Int? = null
    @SerializedName("mime_type")
    @JvmField
    var mimeType: String? = null
    var prev: File? = null
    var next: File? = null
    @SerializedName("ad_tag_url")
    var adTagUrl: String? = null
}
