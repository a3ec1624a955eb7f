/*
 * Serializable trailer: id, duration, image and linked movie; the ints default to 0.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class Trailer : Serializable {
    var id: Int = 0
    var duration: Int = 0
    var image: TrailerImage? = null
    var movie: Movie? = null
}
