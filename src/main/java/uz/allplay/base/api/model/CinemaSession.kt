/*
 * Serializable screening with a show time, movies and a hall.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class CinemaSession : Serializable {
    var id: Int = 0

    @SerializedName("show_at")
    var showAt: Date? = null
    var movie: Movie? = null

    /**
     * Because second_movie is nullable, a session can carry just one movie.
     */
    @SerializedName("second_movie")
    var secondMovie: Movie? = null

    @SerializedName("cinema_hall")
    var cinemaHall: CinemaHall? = null

    var hallName: String? = null
}
