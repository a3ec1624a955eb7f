/*
 * Describes one file that belongs to a movie, with url, quality, position and optional season and
 * episode data; SerializedName maps the snake_case keys, and the defaults stay in place when keys
 * are absent.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

open class File : Serializable {
    var id: Int = 0
    var title: String? = null
    var url: String? = null
    var duration: Int? = null
    var quality: String? = null
    var position: Int = 0
    var image: FileImage? = null
    @SerializedName("published_at")
    var publishedAt: Date? = null
    @SerializedName("is_new")
    var isNew: Boolean = false
    /**
     * Defaults to true, so a file without is_published counts as published.
     */
    @SerializedName("is_published")
    var isPublished: Boolean = true
    @SerializedName("is_3d")
    var is3d: Boolean = false
    @SerializedName("intro_duration")
    var introDuration: Int? = null
    @SerializedName("serial_season")
    var serialSeason: Int? = null
    @SerializedName("serial_season_name")
    var serialSeasonName: String? = null
    @SerializedName("serial_episode")
    var serialEpisode: Int? = null
    @SerializedName("serial_episode_name")
    var serialEpisodeName: String? = null
    /**
     * A non-null Int that stays 0 when absent, while a movie object may also be embedded; nothing
     * here keeps the two consistent.
     */
    @SerializedName("movie_id")
    var movieId: Int = 0
    var movie: Movie? = null
}
