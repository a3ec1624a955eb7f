/*
 * Links a movie id and a person id, with an optional number and description.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class Pivot : Serializable {
    var num: Int? = null
    var description: String? = null
    var movieId: Int? = null
    var personId: Int? = null
}
