/*
 * Holds nothing; a receiver can act only on the fact that one arrived.
 */
package uz.allplay.apptv.util

class ReloadUserEvent
