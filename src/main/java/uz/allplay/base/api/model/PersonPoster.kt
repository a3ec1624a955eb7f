/*
 * Holds a poster id and its URLs in three fixed sizes.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class PersonPoster : Serializable {
    var id: Int = 0
    var url_100x100: String? = null

    var url_200x200: String? = null

    var url_200x300: String? = null
}
