/*
 * Describes a package of a service with its name, image, currency and two period price tables.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.LinkedHashMap

class Package : Serializable {
    var service_id = 0
    @SerializedName("is_primary")
    var isPrimary = false
    var name: String? = null
    var description: String? = null
    var image: PackageImage? = null
    /**
     * Keys are Int and values Double; LinkedHashMap keeps the keys in the order Gson read them.
     */
    var periods: LinkedHashMap<Int,Double>? = null
    @SerializedName("promo_periods")
    var promoPeriods: LinkedHashMap<Int,Double>? = null
    var currency: String? = null
    var service: Service? = null
}
