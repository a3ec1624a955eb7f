/*
 * Pairs a period with its cost, both zero by default.
 */
package uz.allplay.base.api.model

import java.io.Serializable

data class PackagePeriod(
        var period: Int = 0,
        var cost: Int = 0
): Serializable
