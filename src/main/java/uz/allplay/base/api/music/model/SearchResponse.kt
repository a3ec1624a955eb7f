/*
 * Groups search results into albums, artists and tracks, each a MetaResponse typed over a list of
 * that kind and Meta.
 */
package uz.allplay.base.api.music.model

import api.client.MetaResponse
import java.io.Serializable
import uz.allplay.base.api.meta.Meta

class SearchResponse: Serializable {

    /**
     * Each group is nullable, so any kind may be absent.
     */
    var albums:MetaResponse<ArrayList<Album>,Meta>? = null
    var artists:MetaResponse<ArrayList<Artist>,Meta>? = null
    var tracks:MetaResponse<ArrayList<Track>,Meta>? = null


}
