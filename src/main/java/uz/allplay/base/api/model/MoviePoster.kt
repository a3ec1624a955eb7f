/*
 * Holds a poster with image URLs at three fixed sizes, each read from a key of the same name.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class MoviePoster : Serializable {
    var id: Int = 0
    var url_100x100: String? = null
    var url_340x450: String? = null
    var url_680x900: String? = null
}
