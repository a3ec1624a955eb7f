/*
 * Holds a profile image id with its URL and a 300x300 URL.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class ProfileImage: Serializable {
    var id = 0
    var url: String? = null
    var url_300x300: String? = null
}
