/*
 * Immutable serializable data class grouping two rating maps with pagination; @JvmField lets Java
 * read each as a plain field.
 */
package uz.allplay.base.api.meta

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.HashMap

import uz.allplay.base.api.model.MovieRating
import uz.allplay.base.api.model.Pagination

/**
 * ratings maps Int to Int, while movieRatings is keyed by String and comes from movie_ratings.
 */
data class CommentsMeta(
        @JvmField val ratings: HashMap<Int, Int>? = null,
        @JvmField @SerializedName("movie_ratings") val movieRatings: HashMap<String, MovieRating>? = null,
        @JvmField val pagination: Pagination? = null
) : Serializable
