/*
 * Carries one integer rating, which stays zero when nothing sets it.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class CommentRateResponse : Serializable {
    var rating: Int = 0
}
