/*
 * Serializable banner with a url and a height that defaults to zero.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class AllstoreBanner : Serializable {
    var url: String? = null
    var height: Int = 0
}
