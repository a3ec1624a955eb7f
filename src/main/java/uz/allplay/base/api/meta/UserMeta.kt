/*
 * Serializable data class holding two nullable Boolean flags, is_follows_you and
 * is_followed_by_you.
 */
package uz.allplay.base.api.meta

import java.io.Serializable

data class UserMeta(
    val is_follows_you: Boolean? = null,
    val is_followed_by_you: Boolean? = null
) : Serializable
