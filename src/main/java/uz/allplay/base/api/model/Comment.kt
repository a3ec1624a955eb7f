/*
 * Holds one comment as a serializable record; SerializedName maps snake_case keys onto properties,
 * and nullable Ints keep a missing parent, reply count or movie id distinct from zero.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class Comment : Serializable {
    var id: Int = 0

    @SerializedName("parent_comment_id")
    var parentCommentId: Int? = null

    @SerializedName("replies_count")
    var repliesCount: Int? = null

    @SerializedName("reply_user_id")
    var replyUserId: Int? = null

    @SerializedName("reply_user")
    var replyUser: User? = null

    var rating: Int = 0

    var message: String? = null

    var movie: Movie? = null

    var user: User? = null

    @SerializedName("created_at")
    var createdAt: Date? = null

    var mark: Int = 0

    @SerializedName("movie_id")
    var movieId: Int? = null

    /**
     * Unlike the other camel-case properties here, ratedAs has no SerializedName, so the
     * serializer's own naming decides its key.
     */
    var ratedAs: Int = 0
}
