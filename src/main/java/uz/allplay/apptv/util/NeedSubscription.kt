/*
 * Value object holding a subscription-required error payload and an optional subscription period.
 * Its equality and hash use both fields.
 */
package uz.allplay.apptv.util

import uz.allplay.base.api.error.SubscriptionRequiredError
import uz.allplay.base.api.model.SubscriptionPeriod

class NeedSubscription(val data: SubscriptionRequiredError.Data, val period: SubscriptionPeriod? = null) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NeedSubscription) return false
        // Equality relies on the equals of SubscriptionRequiredError.Data and SubscriptionPeriod.
        if (data != other.data) return false
        if (period != other.period) return false
        return true
    }

    override fun hashCode(): Int {
        var result = data.hashCode()
        // A null period adds 0, so two instances with null periods and equal data hash alike.
        result = 31 * result + (period?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "NeedSubscription(data=$data, period=$period)"
    }
}
