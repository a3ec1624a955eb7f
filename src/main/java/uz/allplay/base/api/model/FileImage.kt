/*
 * Holds an image id and one nullable string field, url_340x192.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class FileImage : Serializable {
    var id: Int = 0
    var url_340x192: String? = null
}
