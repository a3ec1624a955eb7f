/*
 * Links the user in user_id to the user in follow_user_id, with is_mutually as an integer flag and
 * optional User objects for both sides.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Follow(var user_id: Int = 0,
                  var follow_user_id: Int = 0,
                  var is_mutually: Int = 0,
                  var user: User? = null,
                  @SerializedName("follow_user")
                  var followUser: User? = null) : Serializable
