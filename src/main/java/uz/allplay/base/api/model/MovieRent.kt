/*
 * Holds one movie rental record as plain mutable Serializable fields, and the nullable ones stay
 * null when the data leaves them out.
 */
package uz.allplay.base.api.model

import java.io.Serializable
import java.util.Date

open class MovieRent: Serializable {
    var id = 0
    var type: String? = null
    var price = 0
    var user_id: Int? = null
    var movie_id: Int? = null
    var expired_at: Date? = null
    var watch_started_at: Date? = null
    var watch_expired_at: Date? = null
    var movie: Movie? = null
}
