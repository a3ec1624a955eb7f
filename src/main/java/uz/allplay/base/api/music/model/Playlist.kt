/*
 * Models a playlist read from the API's JSON, including its owner as a User and its poster.
 */
package uz.allplay.base.api.music.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date
import uz.allplay.base.api.model.User

data class Playlist(


    var id:Int = 0,

    var user_id:Int? = null,

    /**
     * Название плейлиста
     */
    val name:String? = null,

    /**
     * Количество треков в плейлисте
     */
    @SerializedName("tracks_count")
    var tracksCount:Int = 0,
    @SerializedName("likes_count")
    var likesCount:Int = 0,
    @SerializedName("updated_at")
    var updatedAt: Date? = null,
    @SerializedName("is_favorite")
    var isFavorite:Boolean = false,

    var user:User? = null,

    var poster:PlaylistPoster? = null):Serializable
