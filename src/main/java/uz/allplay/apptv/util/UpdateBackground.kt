/*
 * Pairs a source Fragment with a url string; data class equality compares both.
 */
package uz.allplay.apptv.util

import androidx.fragment.app.Fragment

data class UpdateBackground(val source: Fragment, val url: String)
