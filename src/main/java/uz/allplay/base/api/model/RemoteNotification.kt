/*
 * Holds three nullable strings, uz, ru and en, all null by default.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class RemoteNotification: Serializable {
    var uz: String? = null
    var ru: String? = null
    var en: String? = null
}
