package uz.allplay.apptv.util

/**
 * Posted after a comment was sent; carries the comment text.
 */
class CommentPostedEvent(val comment: String)
