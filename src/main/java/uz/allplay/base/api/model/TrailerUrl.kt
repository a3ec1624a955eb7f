/*
 * Serializable trailer URL entry with id, ip, type and url strings, all nullable.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class TrailerUrl : Serializable {
    var id: String? = null
    var ip: String? = null
    var type: String? = null
    var url: String? = null
}
