/*
 * Holds a person with names, a poster and per-role counts that default to zero when absent.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Person : Serializable {
    var id = 0
    var name: String? = null

    @SerializedName("localized_name")
    var localizedName: String? = null
    var poster: PersonPoster? = null

    @SerializedName("as_actor_count")
    var asActorCount = 0

    @SerializedName("as_director_count")
    var asDirectorCount = 0

    @SerializedName("as_scenarist_count")
    var asScenaristCount = 0

    @SerializedName("as_producer_count")
    var asProducerCount = 0
    /**
     * Pivot holds the fields that link this person to a movie.
     */
    var pivot: Pivot? = null
}
