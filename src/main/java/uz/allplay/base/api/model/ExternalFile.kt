/*
 * Describes an external file through constructor properties; because every parameter has a
 * default, Kotlin also emits a no-argument constructor for reflective creation.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class ExternalFile(
        var id: Int = 0,
        var movie_id: Int = 0,
        var poster_url: String? = null,
        var duration: Int? = null,
        var serial_season: String? = null,
        var serial_episode: Int? = null,
        var serial_title: String? = null,
        var quality: String? = null,
        var is_new: Boolean = false,
        var image: FileImage? = null

) : Serializable
