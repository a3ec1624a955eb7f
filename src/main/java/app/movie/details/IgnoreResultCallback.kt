package app.movie.details

import api.client.DataCallback
import api.client.DataResponse

/**
 * A callback that ignores a successful result
 */
class IgnoreResultCallback : DataCallback<Any>() {
    /**
     * Only onSuccess is overridden, and the result is dropped. Other callbacks keep DataCallback's
     * behaviour.
     */
    override fun onSuccess(apiSuccess: DataResponse<Any>) {
        // Ignore result
    }
}
