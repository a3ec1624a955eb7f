/*
 * Holds a title and body pair, both null until set.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class NotificationData : Serializable {
    var title: String? = null
    var body: String? = null
}
