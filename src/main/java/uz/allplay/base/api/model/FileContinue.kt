/*
 * Pairs a file with a previous file and a PlayProgress, each nullable.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FileContinue : Serializable {
    var file: File? = null
    @SerializedName("prev_file")
    var prevFile: File? = null
    var progress: PlayProgress? = null
}
