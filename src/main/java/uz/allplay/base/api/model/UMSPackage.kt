/*
 * Serializable package bundle: a service, its PackagePeriod list starting empty, and a currency.
 */
package uz.allplay.base.api.model

import java.io.Serializable
import java.util.ArrayList

data class UMSPackage (
        var service: Service? = null,
        var periods: ArrayList<PackagePeriod> = arrayListOf(),
        var currency: String? = null
): Serializable
