/*
 * Realm-persisted personal details of a user, open because Realm must subclass its model classes.
 */
package uz.allplay.base.api.model

import io.realm.RealmObject

import java.io.Serializable
import java.util.Date

open class UserData : RealmObject(), Serializable {

    var pincode: String? = null

    var sex: String? = null

    var birthday: Date? = null
}
