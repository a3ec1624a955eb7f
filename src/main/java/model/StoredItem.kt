package model

import io.realm.RealmObject

/**
 * Realm-stored record; the proxy accessors are added by the Realm plugin.
 */
open class StoredItem : RealmObject() {

    /**
     * New records start with 0, null or false until set.
     */
    private var id: Int = 0

    var title: String? = null

    var subtitle: String? = null

    var description: String? = null

    var enabled: Boolean = false

    var count: Int = 0
}
