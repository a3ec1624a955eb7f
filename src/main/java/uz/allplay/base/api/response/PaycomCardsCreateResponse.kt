/*
 * Models a card-creation reply as a result holding card details, an error with message, code and
 * data, or neither.
 */
package uz.allplay.base.api.response

import java.io.Serializable

/**
 * Both parts default to null, so callers must check which one the reply actually filled.
 */
data class PaycomCardsCreateResponse(
        val result: Result? = null,
        val error: Error? = null
) : Serializable {
    data class Result(
            val card: Card?
    ) {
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
