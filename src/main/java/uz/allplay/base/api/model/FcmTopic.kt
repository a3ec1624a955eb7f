/*
 * Models a record of nullable string fields plus rel, whose topics map links each string key to a
 * Topic carrying an addDate string.
 */
package uz.allplay.base.api.model

import java.io.Serializable

class FcmTopic : Serializable {

    data class Topic (
            val addDate: String
    )

    data class Rel (
            val topics: Map<String, Topic>
    )

    val appSigner: String? = null
    val application: String? = null
    val applicationVersion: String? = null
    val authorizedEntity: String? = null
    val gmiRegistrationId: String? = null
    val platform: String? = null
    val rel: Rel? = null
    val scope: String? = null
}
