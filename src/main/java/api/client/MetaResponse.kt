/*
 * A generic envelope with nullable data and meta fields, which Gson fills from a response body.
 */
package api.client

import java.io.Serializable

open class MetaResponse<Data, Meta>(
    @JvmField var data: Data?=null,
    @JvmField var meta: Meta?=null
) : Serializable
