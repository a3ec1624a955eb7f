/*
 * Immutable flag holder; data class equality compares isEnabled.
 */
package uz.allplay.apptv.util

data class ScreensaverState(val isEnabled: Boolean)
