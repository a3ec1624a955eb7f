/*
 * Signs a user in with email and password on a Leanback guided-step screen that has two editable
 * rows and a confirm row. Clicking the confirm row reads the text shown in both rows, checks that
 * neither is empty and posts the login request. The result is handled on the main thread. A
 * success stores the returned token data, announces the auth change and closes the guided steps. A
 * failure is parsed from the HTTP error body to decide whether to show field messages, open the
 * device list or show the error's own toast.
 */
package app.passwordreset

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import retrofit2.HttpException

import api.client.DataResponse
import api.client.ErrorEnvelope

import app.fragments.GuidedStepFragment as BaseGuidedStepFragment

import uz.allplay.apptv.R
import uz.allplay.apptv.section.devices.DevicesActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.base.api.error.LoginError
import uz.allplay.base.api.response.ApiTokenResponse
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class LoginFragment : BaseGuidedStepFragment() {
    companion object {
        /**
         * Static, so the callback lambdas pass the fragment and activity in explicitly. A response
         * without data ends here with no feedback. Otherwise the steps run in this order: an
         * analytics login event with method "local", the token data stored in deviceInfo, a toast,
         * an AuthChangedEvent so listeners can react, then closing all guided-step fragments.
         */
        private fun onLoginSuccess(fragment: LoginFragment, activity: FragmentActivity, result: DataResponse<ApiTokenResponse>) {
            val data = result.data ?: return

            FirebaseAnalytics.getInstance(fragment.requireContext()).logEvent(FirebaseAnalytics.Event.LOGIN, Bundle().apply {
                putString(FirebaseAnalytics.Param.METHOD, "local")
            })

            AppContainer.deviceInfo.update(data)
            Toast.makeText(activity, fragment.getString(R.string.success), Toast.LENGTH_SHORT).show()
            EventBus.post(AuthChangedEvent())
            fragment.finishGuidedStepSupportFragments()
        }

        /**
         * Turns the failure into an ErrorEnvelope and then picks one reaction. Only an
         * HttpException whose error body parses into a non-null LoginError keeps its HTTP status
         * and data. Every other case becomes ErrorEnvelope(0, null): a null parse, unreadable
         * JSON, a missing body or a non-HTTP error.
         */
        private fun onLoginError(activity: FragmentActivity, fragment: LoginFragment, error: Throwable) {
            val errorEnvelope: ErrorEnvelope<LoginError?> = when (error) {
                is HttpException -> {
                    val errorBody = error.response()?.errorBody()
                    if (errorBody != null) {
                        try {
                            val listType: Type = object : TypeToken<LoginError?>() {}.type
                            val errorObject: LoginError? = Gson().fromJson<LoginError?>(errorBody.charStream(), listType)
                            if (errorObject != null) {
                                ErrorEnvelope(error.response()!!.code(), errorObject)
                            } else {
                                ErrorEnvelope(0, null)
                            }
                        } catch (e: JsonIOException) {
                            // Malformed or unreadable bodies are reported to Crashlytics instead
                            // of propagating out of the error callback.
                            FirebaseCrashlytics.getInstance().recordException(e)
                            ErrorEnvelope(0, null)
                        } catch (e: JsonSyntaxException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            ErrorEnvelope(0, null)
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(RuntimeException("No response from server"))
                        ErrorEnvelope(0, null)
                    }
                }
                else -> {
                    ErrorEnvelope(0, null)
                }
            }

            val errorData = errorEnvelope.data

            // Reactions are checked in this order. Email field messages come first. Next is a
            // token inside the error data, which opens DevicesActivity with that token and the
            // device limit. Last is the error's own toast. When errorData is null, as after any
            // non-HTTP failure, none of these branches shows anything.
            val errors: List<String>? = (errorData as LoginError?)?.errors?.get("email")
            if (errors != null) {
                // Several email messages are shown one per line, so ["a", "b"] becomes "a\nb".
                Toast.makeText(activity, TextUtils.join("\n", errors), Toast.LENGTH_SHORT).show()
            } else if (errorData?.data?.token != null) {
                DevicesActivity.start(activity, errorData.data?.token!!, errorData.data?.device_limit)
            } else {
                errorData?.toast(fragment.context)
            }
        }
    }

    /**
     * Kept for the builders in onCreateActions; submitLogin reads the typed text from the row
     * views, not from these actions.
     */
    private lateinit var emailField: GuidedAction
    private lateinit var passwordField: GuidedAction

    private fun submitLogin() {
        val activity = activity ?: return
        // Positions 0 and 1 are the email and password rows only because onCreateActions adds them
        // first and second, so reordering the rows changes what is read here. The !! assumes each
        // row view has a description TextView.
        val email = getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_description)!!.text.toString()
        val password = getActionItemView(1).findViewById<TextView>(R.id.guidedactions_item_description)!!.text.toString()

        when {
            // Both-empty is tested first so that case gets its own prompt instead of the email
            // prompt.
            TextUtils.isEmpty(email) && TextUtils.isEmpty(password) -> {
                Toast.makeText(activity, getString(R.string.login_title_2), Toast.LENGTH_SHORT).show()
            }

            TextUtils.isEmpty(email) -> {
                Toast.makeText(activity, getString(R.string.enter_email), Toast.LENGTH_SHORT).show()
            }

            TextUtils.isEmpty(password) -> {
                Toast.makeText(activity, getString(R.string.enter_password), Toast.LENGTH_SHORT).show()
            }

            else -> {
                // Results are observed on the main thread because both handlers show toasts and
                // touch the fragment.
                val disposable = AppContainer.apiService.postLogin(email, password).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        { o -> onLoginSuccess(this, activity, o) },
                        { o -> onLoginError(activity, this, o) }
                )
                disposable.addTo(disposables)
            }
        }
    }

    override fun onCreateActions(actionList: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actionList, savedInstanceState)
        val activity = activity ?: return

        emailField = GuidedAction.Builder(activity)
                .id(1)
                .title(getString(R.string.your_email))
                .description("")
                .descriptionEditable(true)
                .editInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT)
                .build()
        actionList.add(emailField)

        passwordField = GuidedAction.Builder(activity)
                .id(2)
                .title(getString(R.string.your_password))
                .description("")
                .editInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .descriptionEditable(true)
                .build()
        actionList.add(passwordField)

        // The confirm row has id 0, the value onGuidedActionClicked tests; the field ids 1 and 2
        // trigger nothing.
        val passField = GuidedAction.Builder(activity)
                .id(0)
                .title(getString(R.string.ready))
                .build()
        actionList.add(passField)
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = getString(R.string.login_title_2)
        val breadcrumb = getString(R.string.step_2)
        val description = getString(R.string.login_description_2)
        val icon = ColorDrawable(Color.TRANSPARENT)
        return GuidanceStylist.Guidance(title, description, breadcrumb, icon)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)

        // Only the confirm row submits; clicks on the edit rows go only to the base handling.
        if (action.id == 0L) {
            submitLogin()
        }
    }
}
