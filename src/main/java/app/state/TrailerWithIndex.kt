/*
 * Serializable pairing of a Trailer with the integer index it is stored under.
 */
package app.state

import java.io.Serializable

import uz.allplay.base.api.model.Trailer

data class TrailerWithIndex(val index: Int, val trailer: Trailer) : Serializable
