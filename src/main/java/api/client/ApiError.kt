/*
 * Models API failures as a status code plus a map from keys to message lists. They are built from
 * Retrofit HTTP errors, from other throwables, or from error response bodies. fromThrowable tries
 * to parse an HttpException's error body through fromResponse and otherwise wraps the exception
 * message with code 0. ErrorBody flattens all messages for a snackbar or toast. Parse failures and
 * missing bodies are reported to Crashlytics.
 */
package api.client

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.collection.ArrayMap
import app.util.showSnackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.ArrayList
import retrofit2.HttpException
import retrofit2.Response

class ApiError : Serializable {

    constructor(code: Int, data: ErrorBody) {
        this.code = code
        this.data = data
    }

    /**
     * Code 0 marks a failure with no HTTP status; callers use it when an error body could not be
     * parsed.
     */
    constructor() {
        this.code = 0
        this.data = ErrorBody("Unknown error")
    }

    @JvmField
    var code: Int = 0
    @JvmField
    var data: ErrorBody

    /**
     * Gson has no no-arg constructor to call here, so parsed instances skip the init block and get
     * errors only from the JSON. When the JSON has no "errors" object, errors is null, which is
     * why fromResponse checks it.
     */
    open class ErrorBody(error: String) : Serializable {
        @JvmField
        var errors = ArrayMap<String, ArrayList<String>>()

        init {
            errors["default"] = arrayListOf(error)
        }

        /**
         * Messages come out in the map's iteration order. For example, {default:[a], email:[b,c]}
         * yields all three messages, but the key order depends on ArrayMap.
         */
        fun flatten(): ArrayList<String> {
            val list = arrayListOf<String>()
            for ((_, msgs) in errors) {
                list.addAll(msgs)
            }
            return list
        }

        /**
         * A null view or context makes snack and toast do nothing. Messages are joined one per
         * line.
         */
        fun snack(view: View?) {
            view?.showSnackbar(TextUtils.join("\n", flatten()))
        }

        fun toast(context: Context?) {
            context?.apply {
                Toast.makeText(context, TextUtils.join("\n", flatten()), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        fun fromThrowable(throwable: Throwable): ApiError {
            // A non-HTTP error, or an HttpException whose body cannot be parsed, becomes code 0
            // with the exception message or "Network error".
            return if (throwable is HttpException) fromResponse(throwable.response()) ?: ApiError(0, ApiError.ErrorBody(throwable.message ?: "Network error")) else ApiError(0, ApiError.ErrorBody(throwable.message ?: "Network error"))
        }

        /**
         * Returns null when there is no error body or it is not valid JSON, so each caller picks
         * its own fallback.
         */
        fun fromResponse(response: Response<*>?): ApiError? {
            val errorBad = response?.errorBody()
            if (errorBad != null) {
                try {
                    val error = Gson().fromJson<ErrorBody>(errorBad.charStream(), object : TypeToken<ErrorBody>() {}.type)
                    // If the JSON parses but carries no errors map, the body is replaced by the
                    // status line. For example, a 500 reply gives "HTTP 500" followed by the
                    // response message.
                    if (error != null) return ApiError(response!!.code(), if ((error.errors as ArrayMap<String, ArrayList<String>>?) != null) error else ErrorBody("HTTP ${response.code()} ${response.message()}"))
                } catch (e: JsonIOException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e: JsonSyntaxException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else FirebaseCrashlytics.getInstance().recordException(RuntimeException("No response from server"))
            return null
        }

        /**
         * Parses t as above and shows its messages as a long toast.
         */
        fun showError(t: Throwable, context: Context?) {
            context?.apply {
                fromThrowable(t).data.toast(this)
            }
        }
    }
}
