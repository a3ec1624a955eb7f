/*
 * Realm-stored channel with categories, an icon, access fields and input quality.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject

open class Channel : RealmObject() {
    var id: Int = 0
    var name: String? = null
    var num: Int = 0
    var score: Float = 0.toFloat()
    var categories: RealmList<IptvCategory>? = null
    var fav: Boolean = false
    var icon: ChannelIcon? = null

    /**
     * SerializedName maps snake_case keys such as is_free onto camelCase properties.
     */
    @SerializedName("is_free")
    var isFree: Boolean = false

    @SerializedName("required_services")
    var requiredServices: RealmList<Int>? = null

    @SerializedName("input_quality")
    var inputQuality: String? = null

    /**
     * These are the known inputQuality values; they must be compared as raw strings because the
     * field is a plain String.
     */
    companion object {
        const val QUALITY_HD = "hd"
        const val QUALITY_FULLHD = "fullhd"
        const val QUALITY_4K = "4k"
    }
}
