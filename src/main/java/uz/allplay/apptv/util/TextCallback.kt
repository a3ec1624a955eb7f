/*
 * Single-method callback for handing one String to its implementer.
 */
package uz.allplay.apptv.util

interface TextCallback {

    fun accept(text: String)
}
