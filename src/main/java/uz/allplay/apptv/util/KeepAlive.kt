/*
 * Holds one boolean flag as an immutable value with data-class equality.
 */
package uz.allplay.apptv.util

data class KeepAlive(val isKeepAlive: Boolean)
