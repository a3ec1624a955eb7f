package uz.allplay.base.api.meta

import java.io.Serializable

import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Pagination

/**
 * Serializable mutable holder of an optional Movie and Pagination, both null until set.
 */
class CinemaSessionMeta : Serializable {
    var movie: Movie? = null
    var pagination: Pagination? = null
}
