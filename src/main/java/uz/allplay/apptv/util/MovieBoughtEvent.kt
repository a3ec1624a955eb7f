package uz.allplay.apptv.util

/**
 * Posted after a movie was rented or bought, so screens showing it reload its state.
 */
class MovieBoughtEvent
