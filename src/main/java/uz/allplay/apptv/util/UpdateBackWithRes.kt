/*
 * Pairs a source Fragment with a resource id; equality compares both fields.
 */
package uz.allplay.apptv.util

import androidx.fragment.app.Fragment

data class UpdateBackWithRes(val source: Fragment, val resId: Int)
