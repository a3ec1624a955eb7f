/*
 * Value object for a finished download: the identifier, the target path and an optional error
 * message. Its equality and hash both cover all three fields.
 */
package uz.allplay.apptv.util

class DownloadResult(val identifier: Any, val path: String, val error: String?) {
    /**
     * Computed once at construction; since error is immutable it cannot drift. For example, an
     * error of "timeout" gives true, and a null error gives false.
     */
    val hasError = error != null;

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadResult) return false
        if (identifier != other.identifier) return false
        if (path != other.path) return false
        if (error != other.error) return false
        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + path.hashCode()
        // A null error hashes as 0, matching equals, which treats two null errors as equal.
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DownloadResult(identifier=$identifier, path=$path, error=$error)"
    }
}
