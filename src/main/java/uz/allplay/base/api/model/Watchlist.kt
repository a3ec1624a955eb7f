/*
 * A Gson-mapped watchlist with owner id, visibility and temporary flags, image, link and movies;
 * as a data class it gets equals, hashCode and copy over every constructor property.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class Watchlist(
    var id: Int,
    @SerializedName("user_id")
    var userId: Int,
    var title: String ,
    @SerializedName("is_public")
    var isPublic: Boolean = false,
    @SerializedName("is_temp")
    var isTemp: Boolean = false,
    @SerializedName("image_url")
    var imageUrl: String? = null,
    var url: String? = null,
    var movies: ArrayList<Movie>? = null,
    @SerializedName("movies_count")
    var moviesCount: Int
) : Serializable
