/*
 * Stores a user profile with an optional age range, and as an open RealmObject it can be stored by
 * Realm.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

@Suppress("PropertyName")
open class Profile : RealmObject(), Serializable {
    var id = 0

    @SerializedName("user_id")
    var userId = 0
    /**
     * Starts as an empty string rather than null.
     */
    var name: String = ""

    @SerializedName("min_age")
    var minAge: Int? = null

    @SerializedName("max_age")
    var maxAge: Int? = null
}
