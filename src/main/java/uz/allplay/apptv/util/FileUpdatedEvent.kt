package uz.allplay.apptv.util

import uz.allplay.base.api.model.File

/**
 * Posted when the watch position of a file changed.
 */
class FileUpdatedEvent(val file: File)
