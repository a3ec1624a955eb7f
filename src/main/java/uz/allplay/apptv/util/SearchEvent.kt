package uz.allplay.apptv.util

/**
 * Posted with the search text as it is typed or submitted.
 */
class SearchEvent(val text: String)
