/*
 * Serializable slider wrapping a nullable list of movies, null until set.
 */
package uz.allplay.base.api.model

import java.io.Serializable
import java.util.ArrayList

class Slider : Serializable {
    var items: ArrayList<Movie>? = null
}
