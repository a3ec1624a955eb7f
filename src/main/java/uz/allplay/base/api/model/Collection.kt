/*
 * Serializable data class that groups movies under a name and a localized name.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class Collection(
    var id: Int = 0,
    var name: String? = null,

    @SerializedName("localized_name")
    var localizedName: String? = null,

    var movies: ArrayList<Movie>? = null
) : Serializable
