package uz.allplay.base.api.model

import io.realm.RealmObject

import java.io.Serializable

/**
 * Class representing a channel icon to save in database
 */
open class ChannelIcon : RealmObject(), Serializable {
    /**
     * Same shape as AvatarImage, but a separate Realm class with its own table.
     */
    var id: Int = 0
    var url_100x100: String? = null
    var url_250x250: String? = null
}
