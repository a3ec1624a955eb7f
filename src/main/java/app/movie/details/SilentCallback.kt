package app.movie.details

import api.client.DataCallback
import api.client.DataResponse

/**
 * A callback that ignores a successful response
 */
class SilentCallback : DataCallback<Any>() {
    /**
     * Success is dropped without any UI. Other callbacks keep DataCallback's behaviour.
     */
    override fun onSuccess(apiSuccess: DataResponse<Any>) {
        // Ignore success
    }
}
