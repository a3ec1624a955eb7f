/*
 * Read-only id and title, which Kotlin code cannot reassign after construction.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class EventCategory : Serializable {
    val id: Int? = null
    val title: String? = null
}
