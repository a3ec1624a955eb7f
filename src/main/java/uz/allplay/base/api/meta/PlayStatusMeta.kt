/*
 * Serializable data class holding an optional map from String keys to File entries.
 */
package uz.allplay.base.api.meta

import java.io.Serializable
import java.util.HashMap

import uz.allplay.base.api.model.File

data class PlayStatusMeta(
        val files: HashMap<String, File>? = null
) : Serializable
