package uz.allplay.base.api.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * SerializedName maps the snake_case JSON keys onto these camelCase properties.
 */
data class RatingResponse(
    @SerializedName("rating_allplay")
    val ratingAllplay: Double,
    @SerializedName("rating_count_allplay")
    val ratingCountAllplay: Int
): Serializable
