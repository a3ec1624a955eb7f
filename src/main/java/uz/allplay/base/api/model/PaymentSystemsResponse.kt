/*
 * Pairs a region string with a list of payment systems.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class PaymentSystemsResponse : Serializable {
    var region: String? = null
    var systems: ArrayList<PaymentSystem>? = null
}
