/*
 * Immutable stats for a resource and server: downloaded amount, buffering and playing values, date
 * range.
 */
package uz.allplay.base.api.model

import java.util.Date

data class Stats (
        val resource: String,
        val server: String,
        val downloaded: Long,
        val buffering: Float,
        val playing: Float,
        val fromDate: Date,
        val toDate: Date
)
