/*
 * Serializable attachment with url, path, name, preview and an optional id.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class Attachment : Serializable {
    var url: String? = null
    var path: String? = null
    var name: String? = null
    var preview: String? = null
    var id: Int? = null
}
