/*
 * Holds an album's poster URL; the property name matches its JSON key directly.
 */
package uz.allplay.base.api.music.model

import java.io.Serializable

data class AlbumPoster(

    var url_200x200:String? = null

): Serializable
