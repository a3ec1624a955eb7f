/*
 * Holds a package image's small URL, and as an open RealmObject it can be stored by Realm.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

@Suppress("PropertyName")
open class PackageImage : RealmObject(), Serializable {

    @SerializedName("url_small")
    var urlSmall: String? = null
}
