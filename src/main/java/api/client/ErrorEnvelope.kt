/*
 * A serializable pair of an HTTP code and a typed ErrorBody, mirroring ApiError's fields.
 */
package api.client

import java.io.Serializable

class ErrorEnvelope<T : ApiError.ErrorBody?>(
    @JvmField var code: Int,
    @JvmField var data: T
) : Serializable {
    companion object
}
