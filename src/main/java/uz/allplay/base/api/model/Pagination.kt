/*
 * Describes one page of a list result; hasMorePages defaults to false, so a missing key reads as
 * no further pages.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Pagination : Serializable {
    var total = 0

    @SerializedName("per_page")
    var perPage = 0

    @SerializedName("current_page")
    var currentPage = 0

    @SerializedName("has_more_pages")
    var hasMorePages = false
}
