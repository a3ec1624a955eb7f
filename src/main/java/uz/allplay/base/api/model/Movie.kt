/*
 * Holds a movie as Gson fills it from JSON, with SerializedName mapping snake_case keys onto
 * camelCase fields. Fields without the annotation, such as is_external, rent_days, posterEncoded,
 * watchlistId and watchlistPage, are read only from keys spelled exactly like the field. A
 * nullable field stays null when its key is absent, and a primitive field keeps its zero or false
 * default.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class Movie : Serializable {
    var id: Int = 0
    var title: String? = null
    var year: Int? = null
    var description: String? = null
    @SerializedName("localized_description")
    var localizedDescription: String? = null
    var duration: Int = 0
    var age: Int? = null
    /**
     * Declared as ArrayList, so Gson builds ArrayList instances for these lists.
     */
    var actors: ArrayList<Person>? = null
    var directors: ArrayList<Person>? = null
    var url: String? = null
    var countries: ArrayList<Country>? = null
    var is_external: Boolean = false

    @SerializedName("title_orig")
    var titleOrig: String? = null

    @SerializedName("rating_imdb")
    var ratingImdb: Double? = null

    @SerializedName("rating_count_imdb")
    var ratingCountImdb: Int? = null

    @SerializedName("rating_allplay")
    var ratingAllplay: Double? = null

    @SerializedName("rating_count_allplay")
    var ratingCountAllplay: Int? = null

    @SerializedName("rating_kp")
    var ratingKp: Double? = null

    @SerializedName("rating_count_kp")
    var ratingCountKp: Int? = null

    @SerializedName("is_new")
    var isNew: Boolean = false

    var quality: String? = null

    @SerializedName("file_count")
    var fileCount: Int = 0

    @SerializedName("tvod_price")
    var tvodPrice: Int = 0

    @SerializedName("tvod_days")
    var tvodDays: Int = 0

    @SerializedName("est_price")
    var estPrice: Int = 0

    var price: Int = 0

    var posterEncoded: String? = null

    @SerializedName("is_free")
    var isFree: Boolean = false

    var rent_days: Int = 0

    var langs: ArrayList<String>? = null

    var budget: String? = null

    @SerializedName("is_serial")
    var isSerial: Boolean = false

    @SerializedName("is_3d")
    var is3d: Boolean = false

    @SerializedName("is_cartoon")
    var isCartoon: Boolean = false

    @SerializedName("in_cinema_till")
    var inCinemaTill: Date? = null

    @SerializedName("available_at")
    var availableAt: Date? = null

    @SerializedName("trailers_count")
    var trailersCount: Int = 0

    @SerializedName("comments_count")
    var commentsCount: Int = 0

    @SerializedName("category_id")
    var categoryId: Int = 0

    @SerializedName("published_bg")
    var publishedBg: BgImage? = null

    var poster: MoviePoster? = null

    /**
     * Spelling out public changes nothing, because Kotlin members are public by default.
     */
    public var genres: ArrayList<Genre>? = null

    var featured: Featured? = null

    var watchlistId: Int = 0

    var watchlistPage: Int = 0
}
