/*
 * Same id, method and params shape, defaulting method to cards.verify; its params pair a token
 * with a code.
 */
package uz.allplay.base.api.request

import java.io.Serializable

data class PaycomCardsVerifyRequest(
    val id: Int = 0,
    val method: String = "cards.verify",
    val params: Params
) : Serializable {

    data class Params(
        val token: String,
        val code: String
    )

}
