/*
 * Models an album read from the API's JSON, with @SerializedName mapping snake_case keys to
 * camelCase properties.
 */
package uz.allplay.base.api.music.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * Java serialization of an album also writes its poster and artist, so both types must stay
 * Serializable.
 */
data class Album(


    var id:Int = 0,
    /**
     * Название альбома
     */
    var name:String? = null,
    var year:Short = 0,
    @SerializedName("likes_count")
    var likesCount:Int = 0,
    @SerializedName("tracks_count")
    var tracksCount:Int = 0,
    @SerializedName("created_at")
    var createdAt: Date? = null,
    @SerializedName("is_favorite")
    var isFavorite:Boolean = false,

    var poster:AlbumPoster? = null,

    var artist:Artist? = null
):Serializable
