/*
 * Models an artist read from the API's JSON, with @SerializedName mapping snake_case keys to
 * camelCase properties.
 */
package uz.allplay.base.api.music.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * Unlike the other properties, name is a val, so it is set only through the constructor or by
 * reflection.
 */
data class Artist(


    var id:Int = 0,

    val name:String? = null,

    /**
     * Количество лайков у артиста
     */
    @SerializedName("likes_count")
    var likesCount:Int = 0,

    /**
     * Количество альбомов у артиста
     */
    @SerializedName("albums_count")
    var albumsCount:Int = 0,
    @SerializedName("created_at")
    var createdAt: Date? = null,
    @SerializedName("is_favorite")
    var isFavorite:Boolean = false,

    var poster:ArtistPoster? = null):Serializable
