/*
 * Collects a reset code, a new password and its confirmation for an email passed in through
 * newInstance, then posts them as a PasswordResetRequest. The email is read from the arguments
 * when the guidance is built. Each field value is copied into a property when editing of its row
 * finishes, so submitReset checks and sends only those stored values. Results come back on the
 * main thread, and both handlers ignore them while isBackAllowed is true. Otherwise a success
 * shows a toast and closes the guided steps, and an error shows the server's messages.
 */
package app.passwordreset

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import api.client.ApiError

import app.fragments.GuidedStepFragment as BaseGuidedStepFragment

import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.request.PasswordResetRequest
import uz.allplay.base.api.response.PasswordResetResponse
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class PasswordResetFragment : BaseGuidedStepFragment() {
    companion object {
        private fun onResetSuccess(fragment: PasswordResetFragment, activity: FragmentActivity, result: PasswordResetResponse?) {
            if (fragment.isBackAllowed) {
                return
            }
            Toast.makeText(activity, fragment.getString(R.string.success), Toast.LENGTH_SHORT).show()
            fragment.finishGuidedStepSupportFragments()
        }

        /**
         * Keys are tested in the order email, token, password, password_confirmation. Only the
         * messages of the first key found are shown, joined by newlines. Each !! relies on
         * containsKey having just found that key.
         */
        private fun onResetError(fragment: PasswordResetFragment, activity: FragmentActivity, e: Throwable) {
            if (fragment.isBackAllowed) {
                return
            }
            val error = ApiError.fromThrowable(e)

            val result = when {
                error.data.errors.containsKey("email") -> {
                    Toast.makeText(activity, TextUtils.join("\n", error.data.errors["email"]!!), Toast.LENGTH_SHORT).show()
                    true
                }

                error.data.errors.containsKey("token") -> {
                    Toast.makeText(activity, TextUtils.join("\n", error.data.errors["token"]!!), Toast.LENGTH_SHORT).show()
                    true
                }

                error.data.errors.containsKey("password") -> {
                    Toast.makeText(activity, TextUtils.join("\n", error.data.errors["password"]!!), Toast.LENGTH_SHORT).show()
                    true
                }

                error.data.errors.containsKey("password_confirmation") -> {
                    Toast.makeText(activity, TextUtils.join("\n", error.data.errors["password_confirmation"]!!), Toast.LENGTH_SHORT).show()
                    true
                }

                else -> false
            }

            // When a field matched, its toast is followed by the generic error string. Otherwise
            // all messages in the error are flattened into a single toast.
            if (!result) {
                Toast.makeText(activity, TextUtils.join("\n", error.data.flatten()), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * The email travels in the arguments Bundle under "email", which onCreateGuidance reads
         * back.
         */
        fun newInstance(email: String): PasswordResetFragment {
            val result = PasswordResetFragment()

            val args = Bundle()
            args.putString("email", email)
            result.setArguments(args)

            return result
        }
    }

    /**
     * These start empty. Email is set in onCreateGuidance and the rest only in
     * onGuidedActionEditedAndProceed, so text typed into a row whose edit has not finished is not
     * seen by submitReset.
     */
    private var email: String = ""
    private var code: String = ""
    private var password: String = ""
    private var passwordConfirmation: String = ""

    /**
     * Checks run in the order code, password, confirmation, match, and the first failure shows its
     * prompt and stops. For example, password "a1" with confirmation "a2" passes the empty checks
     * and stops at pass_not_match.
     */
    private fun submitReset() {
        val activity = activity ?: return

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(activity, getString(R.string.enter_received_code), Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(activity, getString(R.string.enter_password), Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(passwordConfirmation)) {
            Toast.makeText(activity, getString(R.string.enter_password_confirmation), Toast.LENGTH_SHORT).show()
            return
        }

        if (password != passwordConfirmation) {
            Toast.makeText(activity, getString(R.string.pass_not_match), Toast.LENGTH_SHORT).show()
            return
        }

        val disposable = AppContainer.apiService
                .postPasswordEmail(PasswordResetRequest(email, code, password, passwordConfirmation))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { o -> onResetSuccess(this, activity, o) },
                        { e -> onResetError(this, activity, e) }
                )
        disposable.addTo(disposables)
    }

    override fun onCreateActions(actionList: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actionList, savedInstanceState)
        val activity = activity ?: return

        // Ids 1, 2 and 3 are the ones onGuidedActionEditedAndProceed maps to code, password and
        // confirmation; id 0 is the submit row.
        var action = GuidedAction.Builder(activity)
                .id(1)
                .title(getString(R.string.enter_code))
                .descriptionEditable(true)
                .editInputType(InputType.TYPE_CLASS_TEXT)
                .build()
        actionList.add(action)

        action = GuidedAction.Builder(activity)
                .id(2)
                .title(getString(R.string.enter_password))
                .descriptionEditable(true)
                .editInputType(InputType.TYPE_CLASS_TEXT)
                .build()
        actionList.add(action)


        action = GuidedAction.Builder(activity)
                .id(3)
                .title(getString(R.string.password_confirmation))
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
        // Reading the email here sets the value submitReset later sends. A missing argument leaves
        // it empty, and the breadcrumb shows the same email.
        email = arguments?.getString("email", "") ?: ""
        val title = getString(R.string.new_password)
        val breadcrumb = email
        val description = getString(R.string.reset_pass_description)
        val icon = ColorDrawable(Color.TRANSPARENT)
        return GuidanceStylist.Guidance(title, description, breadcrumb, icon)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)

        if (action.id == 0L) {
            submitReset()
        }
    }

    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
        when (action.id) {
            1L -> {
                // A null description keeps the previous value, and the code is stored untrimmed.
                code = action.description?.toString() ?: code
            }

            2L -> {
                // The trim removes only leading and trailing characters below a space, such as the
                // newline in "secret\n"; ordinary spaces stay.
                password = action.description?.toString()?.trim { it < ' ' } ?: password
            }

            3L -> {
                passwordConfirmation = action.description?.toString()?.trim { it < ' ' } ?: passwordConfirmation
            }
        }
        return super.onGuidedActionEditedAndProceed(action)
    }
}
