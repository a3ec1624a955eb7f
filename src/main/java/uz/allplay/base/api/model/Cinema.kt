/*
 * A serializable cinema with an id, a name and a nullable list of halls.
 */
package uz.allplay.base.api.model

import java.io.Serializable
import java.util.ArrayList

class Cinema : Serializable {
    var id: Int = 0
    var name: String? = null
    var halls: ArrayList<CinemaHall>? = null
}
