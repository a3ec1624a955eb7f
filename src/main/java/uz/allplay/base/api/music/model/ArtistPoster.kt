/*
 * Holds an artist's poster URL, named after its JSON key.
 */
package uz.allplay.base.api.music.model

import java.io.Serializable

data class ArtistPoster(

    var url_500x500:String? = null
) : Serializable
