/*
 * Holds an id and name pair whose text form is only the name.
 */
package uz.allplay.base.api.model

import java.io.Serializable

data class GenericItem(val id: Int = 0, val name: String? = null) : Serializable {

    override fun toString(): String {
        // A missing name prints as the four-letter text "null", not as an empty string.
        return name ?: "null"
    }
}
