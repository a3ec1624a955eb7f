/*
 * Holds a file, its previous file and playback progress, filled from JSON by Gson.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ContinueData : Serializable {
    /**
     * Every field starts null and stays null when its JSON key is absent.
     */
    var file : File? = null
    @SerializedName("prev_file")
    var prevFile : File? = null
    var progress : PlayProgress? = null
}
