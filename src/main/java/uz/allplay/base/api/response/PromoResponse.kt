package uz.allplay.base.api.response

import java.io.Serializable

import uz.allplay.base.api.model.Service

/**
 * Unlike the Paycom responses, these fields are non-nullable and have no defaults.
 */
data class PromoResponse(
    val service: Service,
    val days: Int,
    val price: Int
): Serializable
