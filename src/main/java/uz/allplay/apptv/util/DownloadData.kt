/*
 * Value object that names one download by an identifier, a source url and a target path. Used in
 * sets and maps, it compares by all three fields.
 */
package uz.allplay.apptv.util

class DownloadData(val identifier: Any, val url: String, val path: String) {
    /**
     * Two instances are equal only when identifier, url and path all match. This agrees with
     * hashCode, which mixes the same three fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadData) return false
        if (identifier != other.identifier) return false
        if (url != other.url) return false
        if (path != other.path) return false
        return true
    }

    override fun hashCode(): Int {
        // Hashes the fields in the same order as equals, each step multiplying by 31.
        var result = identifier.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + path.hashCode()
        return result
    }

    override fun toString(): String {
        return "DownloadData(identifier=$identifier, url=$url, path=$path)"
    }
}
