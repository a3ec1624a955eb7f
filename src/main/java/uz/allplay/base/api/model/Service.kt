/*
 * Realm-stored, serializable service; Gson maps snake_case JSON keys onto camelCase fields through
 * SerializedName.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.io.Serializable

open class Service() : RealmObject(), Serializable {
    var id: Int = 0
    var name: String? = null
    var description: String? = null
    /**
     * Plain and localized name and description are both kept.
     */
    @SerializedName("localized_name")
    var localizedName: String? = null
    @SerializedName("localized_description")
    var localizedDescription: String? = null
    var image: PackageImage? = null
    @SerializedName("mobile_image")
    var mobileImage: PackageImage? = null
    /**
     * Stays false unless the JSON carries the key.
     */
    @SerializedName("is_external")
    var isExternal: Boolean = false

    companion object {
        const val ID_GOLD: Int = 29
    }
}
