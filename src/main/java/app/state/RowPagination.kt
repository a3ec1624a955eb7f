/*
 * Serializable row paging state whose page number and hasPages flag stay mutable.
 */
package app.state

import java.io.Serializable

data class RowPagination(
    val id: String = "",
    val name: String = "",
    var currentPage: Int = 0,
    var hasPages: Boolean = false
) : Serializable
