/*
 * Declares an empty class with no members, state or behavior at all.
 */
package uz.allplay.apptv.util

class PlaceholderOne
