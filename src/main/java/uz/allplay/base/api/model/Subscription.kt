/*
 * Realm-stored subscription to a Service, with an auto-renew flag and a nullable expiry date.
 */
package uz.allplay.base.api.model

import io.realm.RealmObject
import java.io.Serializable
import java.util.Date

open class Subscription() : RealmObject(), Serializable {
    var id: Int = 0
    var auto_renew: Boolean = false
    var expired_at: Date? = null
    var service: Service? = null
}
