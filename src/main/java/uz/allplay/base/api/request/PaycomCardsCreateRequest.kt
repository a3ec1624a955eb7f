/*
 * Request shaped as id, method and params, with method defaulting to cards.create and params
 * nesting card number, expiry, amount and save flag.
 */
package uz.allplay.base.api.request

import java.io.Serializable

data class PaycomCardsCreateRequest(
    val id: Int = 0,
    val method: String = "cards.create",
    val params: Params
) : Serializable {

    data class Params(
        val card: Card,
        val amount: Int,
        val save: Boolean
    ) {

        data class Card (
            val number: String,
            val expire: String
        )
    }
}
