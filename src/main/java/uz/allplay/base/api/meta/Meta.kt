/*
 * Serializable data class whose mutable pagination and pincode are exposed as plain Java fields.
 */
package uz.allplay.base.api.meta

import java.io.Serializable

import uz.allplay.base.api.model.Pagination

data class Meta(
    @JvmField var pagination: Pagination? = null,
    @JvmField var pincode: String? = null
) : Serializable
