/*
 * Device record that is both a Realm object and Serializable; its nullable Booleans keep an
 * unknown confirmation or notify flag distinct from false.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable
import java.util.Date

/**
 * Kept open because Realm generates proxy subclasses of its model classes.
 */
open class Device : RealmObject(), Serializable {
    var id: String? = null
    var mobileNumber: String? = null
    var needMobileConfirm: Boolean? = null
    var model: String? = null
    var brand: String? = null
    var profile: Profile? = null
    @SerializedName("active_at")
    var activeAt: Date? = null
    @SerializedName("is_notify_enabled")
    var isNotifyEnabled: Boolean? = null
}
