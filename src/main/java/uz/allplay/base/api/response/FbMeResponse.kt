/*
 * Holds only the name from a profile reply; Gson skips any other JSON keys.
 */
package uz.allplay.base.api.response

import java.io.Serializable

data class FbMeResponse(
        val name: String
) : Serializable
