/*
 * Gson-mapped, Serializable track record; every field starts at zero or null until deserialization
 * fills it.
 */
package uz.allplay.base.api.music.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class Track : Serializable {
    var id: Int = 0
    var name: String? = null
    var num: Int = 0
    var duration: Int = 0
    /**
     * Gson reads this from the JSON key artists_str, not the property name.
     */
    @SerializedName("artists_str") var artistsStr: String? = null
    var artists: ArrayList<Artist>? = null
    var album: Album? = null
}
