/*
 * Serializable result of adding a card; its card and code can only be set inside the class.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class AddCard : Serializable {
    var card: Card? = null
        private set
    var code: Code? = null
        private set

    data class Code (
        val sent: Boolean,
        val phone: String,
        val wait: Long
    )
}
