/*
 * Immutable, Serializable password reset body; Gson writes passwordConfirmation under the JSON key
 * password_confirmation.
 */
package uz.allplay.base.api.request

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PasswordResetRequest(
    val email: String,
    val token: String,
    val password: String,
    @SerializedName(value = "password_confirmation")
    val passwordConfirmation: String
) : Serializable
