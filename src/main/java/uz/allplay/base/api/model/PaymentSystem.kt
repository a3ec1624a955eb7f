/*
 * Describes one payment option with its icon, name, endpoint and merchant id, all nullable.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class PaymentSystem : Serializable {
    var icon: String? = null
    var type: String? = null
    var name: String? = null
    var endpoint: String? = null
    var description: String? = null

    @SerializedName("sub_name")
    var subName: String? = null

    /**
     * Transient keeps this selection flag out of Gson and Java serialization.
     */
    @Transient
    var isSelected = false

    @SerializedName("merchant_id")
    var merchantId: String? = null
}
