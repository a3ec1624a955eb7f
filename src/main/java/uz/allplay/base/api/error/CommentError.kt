/*
 * Adds to ApiError.ErrorBody a nullable data block carrying two karma values, both held as
 * nullable strings.
 */
package uz.allplay.base.api.error

import api.client.ApiError

class CommentError(val error: String) : ApiError.ErrorBody(error) {
    @JvmField
    var data: Data? = null

    class Data {
        val delete_comment_karma: String? = null
        val min_comment_karma: String? = null
    }
}
