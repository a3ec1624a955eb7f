/*
 * Serializable mutable holder for one optional Pagination value.
 */
package uz.allplay.base.api.meta

import java.io.Serializable

import uz.allplay.base.api.model.Pagination

class FilesMeta : Serializable {
    var pagination: Pagination? = null
}
