/*
 * Models the reply to a verification-code request; its result and error parts both default to
 * null.
 */
package uz.allplay.base.api.response

import java.io.Serializable

data class PaycomCardsGetVerifyCodeResponse(
    val result: Result? = null,
    val error: Error? = null
): Serializable {
    data class Result(
        val sent: Boolean?,
        val phone: String?,
        val wait: Long?
    )
    data class Error(
        val message: String?,
        val code: Int?,
        val data: String?
    )
}
