/*
 * Groups search results as movies and persons, each a list wrapped in MetaResponse together with
 * Meta.
 */
package uz.allplay.base.api.model

import java.io.Serializable

import api.client.MetaResponse

import uz.allplay.base.api.meta.Meta

class SearchResponse : Serializable {
    var movies: MetaResponse<ArrayList<Movie>, Meta>? = null
    var persons: MetaResponse<ArrayList<Person>, Meta>? = null
}
