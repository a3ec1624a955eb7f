/*
 * Adapts a Retrofit Callback for DataResponse bodies into two overridable hooks, onSuccess and
 * onError, both empty by default. Failures on calls that were not cancelled are logged to
 * Crashlytics and become code-0 ApiErrors. Unsuccessful responses go through
 * ApiError.fromResponse, with a default ApiError as fallback.
 */
package api.client

import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class DataCallback<Data> : Callback<DataResponse<Data>> {
    override fun onFailure(call: Call<DataResponse<Data>>, t: Throwable) {
        // A cancelled call reaches neither hook, so cancelling silences the caller.
        if (!call.isCanceled) {
            t.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(t)
            onError(ApiError(0, ApiError.ErrorBody(t.message ?: "Network error")))
        }
    }

    override fun onResponse(call: Call<DataResponse<Data>>, response: Response<DataResponse<Data>>) {
        if (response.isSuccessful) {
            val payload: DataResponse<Data> = response.body()!!
            onSuccess(payload)
        } else {
            //Parsing error
            onError(ApiError.fromResponse(response) ?: ApiError())
        }
    }

    open fun onSuccess(data: DataResponse<Data>) {

    }

    open fun onError(apiError: ApiError) {

    }
}
