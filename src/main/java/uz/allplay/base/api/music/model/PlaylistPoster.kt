/*
 * Holds a playlist's poster URL as a read-only property named after its JSON key.
 */
package uz.allplay.base.api.music.model

import java.io.Serializable

data class PlaylistPoster(


    val url_200x200:String? = null): Serializable
