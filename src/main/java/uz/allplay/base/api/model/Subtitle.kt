/*
 * Immutable, serializable subtitle track: optional id, URL and language, all defaulting to null.
 */
package uz.allplay.base.api.model

import java.io.Serializable

data class Subtitle (
    val id: Int? = null,
    val url: String? = null,
    val language: String? = null
) : Serializable
