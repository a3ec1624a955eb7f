/*
 * A serializable station; RadioFragment requests its stream URL by id.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class RadioChannel : Serializable {
    var id: Int = 0
    var name: String? = null
    var icon: RadioChannelIcon? = null
}
