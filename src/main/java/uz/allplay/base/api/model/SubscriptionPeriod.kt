/*
 * Immutable, serializable period offer: service, days, price as a Double, real_price as an Int,
 * and currency, all optional.
 */
package uz.allplay.base.api.model

import java.io.Serializable

data class SubscriptionPeriod (
        val service: Service? = null,
        val days: Int? = null,
        val price: Double? = null,
        val real_price: Int? = null,
        val currency: String? = null
        ) : Serializable
