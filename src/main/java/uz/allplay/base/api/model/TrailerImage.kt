/*
 * Serializable holder for one trailer image URL, named for its fixed size.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class TrailerImage : Serializable {
    var url_380x214: String? = null
}
