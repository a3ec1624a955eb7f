/*
 * Immutable serializable data class carrying an optional warning, a subtitle list and next and
 * prev File entries, each null when absent.
 */
package uz.allplay.base.api.meta

import java.io.Serializable
import java.util.ArrayList

import uz.allplay.base.api.model.File
import uz.allplay.base.api.model.OpsosWarn
import uz.allplay.base.api.model.Subtitle

data class FilePlayMeta(
        val warn: OpsosWarn? = null,
        val subtitles: ArrayList<Subtitle>? = null,
        val next: File? = null,
        val prev: File? = null
) : Serializable
