package uz.allplay.apptv.util

/**
 * Posted when the movie filter changes; an empty map means the filter was reset.
 */
class FilterChangedEvent(val filters: HashMap<String, String>)
