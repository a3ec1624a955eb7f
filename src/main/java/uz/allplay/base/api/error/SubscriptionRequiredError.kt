/*
 * Adds to ApiError.ErrorBody a nullable, mutable data block with a message, a title, the required
 * items, a price and a day count.
 */
package uz.allplay.base.api.error

import java.util.ArrayList

import api.client.ApiError

class SubscriptionRequiredError(error: String) : ApiError.ErrorBody(error) {
    @JvmField
    var data: Data? = null

    class Data {
        var message: String? = null
        var title: String? = null
        var required_purchase: List<String>? = null
        /**
         * These are boxed Ints, while required_purchase holds strings.
         */
        var required_services: ArrayList<Int>? = null
        var price: Int? = null
        var days: Int? = null
    }
}
