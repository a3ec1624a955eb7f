package uz.allplay.base.api.model

import io.realm.RealmObject

import java.io.Serializable

/**
 * Class representing an avatar image to save in database
 */
open class AvatarImage : RealmObject(), Serializable {

    var id: Int = 0
    /**
     * Field names are both JSON keys and Realm column names; renaming changes both.
     */
    var url_100x100: String? = null
    var url_250x250: String? = null
}
