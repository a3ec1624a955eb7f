/*
 * Holds one icon URL for a radio channel, null if absent.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class RadioChannelIcon : Serializable {
    var url_250x250: String? = null
}
