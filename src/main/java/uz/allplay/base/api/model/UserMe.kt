/*
 * Gathers account fields, money details, feature flags and a nested UserData record in one Realm
 * object that Gson fills from JSON. @SerializedName maps the snake_case keys, and the class is
 * open so Realm can subclass it.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

open class UserMe : RealmObject(), Serializable {

    var id: Int = 0
    var name: String? = null
    var email: String? = null
    var avatar: AvatarImage? = null
    @SerializedName("is_gold")
    var isGold: Boolean = false
    var device: Device? = null
    /**
     * Nullable, so a missing balance stays distinct from zero.
     */
    var balance: Double? = null

    @SerializedName("balance_currency")
    var balanceCurrency: String? = null
    @SerializedName("payment_enabled")
    var isPaymentEnabled: Boolean = false
    @SerializedName("profiles_count")
    var profilesCount: Int = 0
    @SerializedName("is_ums_user")
    var isUMSUser: Boolean = false
    @SerializedName("is_allow_delete_comments")
    var isAllowDeleteComments: Boolean = false
    @SerializedName("has_password")
    var hasPassword: Boolean = false

    /**
     * Stored by Realm as a link to a separate UserData record.
     */
    var data: UserData? = null
    @SerializedName("show_admob")
    var isShowAdmob: Boolean = false
}
