package uz.allplay.base.api.response

import java.io.Serializable

data class PaycomCardsVerifyResponse(
    val result: Result? = null,
    val error: Error? = null
): Serializable {
    data class Result(
        val card: Card?
    ) {
        /**
         * Every card field is nullable, so readers must handle a missing number, expiry or token.
         */
        data class Card(
            val number: String?,
            val expire: String?,
            val token: String?,
            val recurrent: Boolean?,
            val verify: Boolean?
        )
    }

    data class Error(
        val message: String?,
        val code: Int?,
        val data: String?
    )
}
