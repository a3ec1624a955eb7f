package uz.allplay.base.api.model

import java.io.Serializable

/**
 * Class representing a background image url
 */
open class BgImage : Serializable {
    var id: Int = 0
    /**
     * Null when the payload lacks it; check before loading.
     */
    var url: String? = null
}
