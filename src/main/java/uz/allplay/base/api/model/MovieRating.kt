package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Records one user's mark for one movie; every constructor parameter is required, and none has a
 * default value.
 */
data class MovieRating(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("movie_id") val movieId: Int,
    val mark: Int,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
) : Serializable
