/*
 * Same dispatch as DataCallback, for MetaResponse bodies with a caller-chosen meta type. Failures
 * on cancelled calls are dropped. Other failures are recorded to Crashlytics and passed to onError
 * with code 0. Unsuccessful responses become ApiErrors parsed from the error body.
 */
package api.client

import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class DataMetaCallback<Data, Meta> : Callback<MetaResponse<Data, Meta>> {
    override fun onFailure(call: Call<MetaResponse<Data, Meta>>, t: Throwable) {
        if (!call.isCanceled) {
            t.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(t)
            onError(ApiError(0, ApiError.ErrorBody(t.message ?: "Network error")))
        }
    }

    override fun onResponse(call: Call<MetaResponse<Data, Meta>>, response: Response<MetaResponse<Data, Meta>>) {
        if (response.isSuccessful) {
            // Every 2xx response is expected to carry a parsed body before onSuccess runs.
            val payload: MetaResponse<Data, Meta> = response.body()!!
            onSuccess(payload)
        } else {
            //Parsing error
            onError(ApiError.fromResponse(response) ?: ApiError())
        }
    }

    open fun onSuccess(data: MetaResponse<Data, Meta>) {

    }

    open fun onError(apiError: ApiError) {

    }
}
