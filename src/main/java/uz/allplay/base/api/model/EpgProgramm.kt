/*
 * Describes one scheduled programme entry with start and stop dates, a duration, a channel id, and
 * flags for airing now and archive status.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class EpgProgramm : Serializable {
    var description: String? = null
    var category: String? = null
    var image: String? = null
    @SerializedName("is_now")
    var isNow: Boolean = false
    var name: String? = null
    @SerializedName("start_at")
    var startAt: Date? = null
    @SerializedName("stop_at")
    var stopAt: Date? = null
    var id: Int = 0
    var duration: Int = 0
    @SerializedName("channel_id")
    var channelId: Int? = null

    /**
     * Defaults to true, so a response without is_in_archive leaves the entry marked as archived.
     */
    @SerializedName("is_in_archive")
    var isInArchive: Boolean = true
}
