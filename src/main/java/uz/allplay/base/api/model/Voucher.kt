/*
 * Serializable holder of a voucher code, a list of integer service ids and a discount; defaults
 * allow a no-argument construction.
 */
package uz.allplay.base.api.model

import java.io.Serializable
import java.util.ArrayList

class Voucher(
    var code: String? = null,
    var services: ArrayList<Int> = arrayListOf(),
    var discount: Int = 0
) : Serializable {

    override fun toString(): String {
        return "Voucher(code=$code, services=$services, discount=$discount)"
    }
}
