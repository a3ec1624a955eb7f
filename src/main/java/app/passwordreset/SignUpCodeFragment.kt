/*
 * Confirms a sign-up by sending the code the user enters together with an email taken from the
 * hosting activity's intent. The code row's value is stored when its edit finishes, and clicking
 * the confirm row posts it through a callback-based request. On success the returned token is
 * stored, the auth change is announced and the guided steps close. Errors show the code messages
 * or else all messages. Both results are ignored while isBackAllowed is true.
 */
package app.passwordreset

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.google.firebase.analytics.FirebaseAnalytics

import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse

import app.fragments.GuidedStepFragment as BaseGuidedStepFragment

import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.base.api.response.ApiTokenResponse

class SignUpCodeFragment : BaseGuidedStepFragment() {
    companion object {
        /**
         * Clears the given text only when focus is gained, not when it is lost.
         */
        private fun clearOnFocus(view: TextView, focusedView: View, hasFocus: Boolean) {
            if (hasFocus) {
                view.text = ""
            }
        }
    }

    private var email: String = ""
    private var code: String = ""

    /**
     * Follows the same order as the login success in LoginFragment but logs the custom
     * "app_sign_up" event with no parameters.
     */
    private fun handleSignUpSuccess(result: ApiTokenResponse) {
        val activity = activity ?: return

        FirebaseAnalytics.getInstance(requireContext()).logEvent("app_sign_up", null)

        AppContainer.deviceInfo.update(result)
        Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_SHORT).show()
        EventBus.post(AuthChangedEvent())

        finishGuidedStepSupportFragments()
    }

    private fun submitCode() {
        val activity = activity ?: return

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(activity, getString(R.string.enter_received_code), Toast.LENGTH_SHORT).show()
            return
        }

        AppContainer.apiService.postRegisterConfirm(email, code).enqueue(object : DataCallback<ApiTokenResponse>() {
            override fun onError(error: ApiError) {
                if (isBackAllowed) {
                    return
                }

                // Messages under "code" take priority; any other error is flattened into one
                // toast, one message per line.
                val errors = error.data.errors
                if (errors["code"] != null) {
                    Toast.makeText(activity, TextUtils.join("\n", errors["code"]!!), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, TextUtils.join("\n", error.data.flatten()), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess(success: DataResponse<ApiTokenResponse>) {
                if (isBackAllowed) {
                    return
                }

                // A success without data returns without any feedback.
                val result = success.data ?: return

                handleSignUpSuccess(result)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before the guidance is built, so the email is already set when it is
        // appended to the description.
        val activity = activity ?: return

        email = activity.intent.getStringExtra("email").toString()
    }

    override fun onCreateActions(actionList: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actionList, savedInstanceState)
        val activity = activity ?: return

        // The description starts as the enter_code prompt, which the focus listener clears so
        // typing does not add to the prompt text.
        var action = GuidedAction.Builder(activity)
                .id(1)
                .title(getString(R.string.code))
                .description(getString(R.string.enter_code))
                .descriptionEditable(true)
                .editInputType(InputType.TYPE_CLASS_TEXT)
                .build()
        actionList.add(action)

        action = GuidedAction.Builder(activity)
                .id(0)
                .title(getString(R.string.ready))
                .build()
        actionList.add(action)
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = getString(R.string.login_title_3)
        val breadcrumb = getString(R.string.step_3)
        val description = getString(R.string.login_description_3) + " $email"
        val icon = ColorDrawable(Color.TRANSPARENT)
        return GuidanceStylist.Guidance(title, description, breadcrumb, icon)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)

        if (action.id == 0L) {
            submitCode()
        }
    }

    override fun onGuidedActionFocused(action: GuidedAction?) {
        super.onGuidedActionFocused(action)

        // Position 0 is the code row because it is added first. The listener is attached again
        // each time this row gains focus, replacing the previous one.
        if (action != null && action.id == 1L) {
            val view = getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_description)!!
            view.onFocusChangeListener = View.OnFocusChangeListener { focusedView: View, hasFocus: Boolean -> clearOnFocus(view, focusedView, hasFocus) }
        }
    }

    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
        when (action.id) {
            1L -> {
                // Stored as typed, without trimming; a null description keeps the previous code.
                code = action.description?.toString() ?: code
            }
            else -> {}
        }
        return super.onGuidedActionEditedAndProceed(action)
    }
}
