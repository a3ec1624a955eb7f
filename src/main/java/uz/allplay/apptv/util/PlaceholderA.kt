/*
 * Declares an empty class with no members, state or behaviour.
 */
package uz.allplay.apptv.util

class PlaceholderA
