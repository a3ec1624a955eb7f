/*
 * Groups people into four nullable lists by role, so a null list stays distinct from an empty one.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class CreatorsResponse : Serializable {
    var actors: ArrayList<Person>? = null
    var directors: ArrayList<Person>? = null
    var producers: ArrayList<Person>? = null
    var scenarists: ArrayList<Person>? = null
}
