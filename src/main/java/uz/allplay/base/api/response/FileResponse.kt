/*
 * Wraps an optional file and movie whose setters are private, so only deserialization fills them.
 */
package uz.allplay.base.api.response

import java.io.Serializable
import uz.allplay.base.api.model.File
import uz.allplay.base.api.model.Movie

class FileResponse : Serializable {
    var file: File? = null
        private set
    var movie: Movie? = null
        private set
}
