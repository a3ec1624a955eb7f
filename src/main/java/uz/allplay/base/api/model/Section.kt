/*
 * Realm-stored, serializable section with an int id, a name, an optional icon, and type and
 * category strings that default to empty.
 */
package uz.allplay.base.api.model

import io.realm.RealmObject
import java.io.Serializable

open class Section() : RealmObject(), Serializable {
    var id: Int = 0
    var name: String = ""
    var icon: String? = null
    var type: String = ""
    var category: String = ""

    /**
     * String codes for type and category plus one fixed section id; these are plain constants, so
     * the fields still accept any other string.
     */
    companion object {
        const val TYPE_PROVIDER = "provider"
        const val TYPE_IPTV = "iptv"
        const val TYPE_RADIO = "radio"
        const val TYPE_GO = "go"
        const val TYPE_MUSIC = "music"
        const val TYPE_OFFLINE = "offline"

        const val CATEGORY_ZORTV = "zortv"
        const val CATEGORY_MORETV = "moretv"
        const val CATEGORY_UZBEK = "uzbek"
        const val CATEGORY_AMEDIATEKA = "amediateka"

        const val ID_ALLMOVIES = 1
    }
}
