/*
 * Request with the same id, method and params shape, defaulting method to cards.get_verify_code;
 * params hold only a token.
 */
package uz.allplay.base.api.request

import java.io.Serializable

data class PaycomCardsGetVerifyCodeRequest(
    val id: Int = 0,
    val method: String = "cards.get_verify_code",
    val params: Params
) : Serializable {

    data class Params(
        val token: String
    )

}
