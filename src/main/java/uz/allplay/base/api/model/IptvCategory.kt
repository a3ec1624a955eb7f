/*
 * An IPTV category that Gson can parse and Realm can store, since the class is open and extends
 * RealmObject.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

open class IptvCategory : RealmObject(), Serializable {
    var id: Int=0
    var num: Int=0
    var name: String?=null
    @SerializedName("localized_name")
    var localizedName: String?=null

    override fun toString(): String {
        // A null localizedName shows as an empty string; name is never used as a fallback.
        return localizedName ?: ""
    }
}
