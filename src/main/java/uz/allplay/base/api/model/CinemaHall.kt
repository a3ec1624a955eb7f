/*
 * Serializable hall that links its cinema and a nullable list of sessions held there.
 */
package uz.allplay.base.api.model

import java.io.Serializable
import java.util.ArrayList

class CinemaHall : Serializable {
    var id: Int = 0
    var name: String? = null
    var cinema: Cinema? = null
    var sessions: ArrayList<CinemaSession>? = null
}
