/*
 * Serializable season holding a nullable string id and a title.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class Season : Serializable {
    var id: String? = null
    var title: String? = null
}
