/*
 * Holds the single result string returned after a password reset request.
 */
package uz.allplay.base.api.response

import java.io.Serializable

data class PasswordResetResponse(
        val result: String
) : Serializable
