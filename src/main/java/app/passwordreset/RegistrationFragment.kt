/*
 * Collects a name, email, password and optional numeric referral id on a guided-step screen, then
 * posts them to the registration call. onCreateActions builds five actions whose ids (3, 1, 2, 4,
 * 0) identify them in every other handler. onGuidedActionEditedAndProceed copies each edited
 * description into a matching field, and clicking id 0 runs submitRegistration with those fields.
 * The callback shows error toasts, or on success records the email in the host activity's intent
 * and pushes SignUpCodeFragment. Focusing the name, email or password action installs a listener
 * that blanks its description text when the field gains focus.
 */
package app.passwordreset

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import app.fragments.GuidedStepFragment as BaseGuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer

class RegistrationFragment : BaseGuidedStepFragment() {

    private var email: String = ""
    private var password: String = ""
    private var name: String = ""
    /**
     * -1 means no referral; submitRegistration sends it as null.
     */
    private var referralId: Int = -1

    private fun submitRegistration() {
        // Without an attached activity nothing is validated or sent; c is also captured by the
        // callbacks below.
        val c = activity ?: return

        // isEmpty checks only length, so a whitespace-only value such as " " passes this check.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(name)) {
            Toast.makeText(c, getString(R.string.enter_all_fields), Toast.LENGTH_SHORT).show()
        } else {
            val apiService = AppContainer.instance.apiService
            // A referral of 42 is sent as 42, while the -1 sentinel becomes null.
            val call = apiService.postRegister(name, email, password, if(referralId == -1) null else referralId)
            call.enqueue(object : DataCallback<Any>() {
                override fun onError(apiError: ApiError) {
                    // Both callbacks return without any toast or navigation while isBackAllowed is
                    // true.
                    if (isBackAllowed) {
                        return
                    }
                    var handled = false
                    // Each of name, email and password that has errors gets its own toast with
                    // that field's messages joined by newlines; the !! relies on the containsKey
                    // check just before it.
                    if (apiError.data.errors.containsKey("name")) {
                        Toast.makeText(c, TextUtils.join("\n", apiError.data.errors["name"]!!), Toast.LENGTH_SHORT).show()
                        handled = true
                    }

                    if (apiError.data.errors.containsKey("email")) {
                        Toast.makeText(c, TextUtils.join("\n", apiError.data.errors["email"]!!), Toast.LENGTH_SHORT).show()
                        handled = true
                    }
                    if (apiError.data.errors.containsKey("password")) {
                        Toast.makeText(c, TextUtils.join("\n", apiError.data.errors["password"]!!), Toast.LENGTH_SHORT).show()
                        handled = true
                    }

                    // When no field key matched, all messages from flatten() are shown; when any
                    // matched, a generic error toast follows the field toasts.
                    if (!handled) {
                        Toast.makeText(
                            c,
                            TextUtils.join("\n", apiError.data.flatten()),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(c, R.string.error, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onSuccess(apiSuccess: DataResponse<Any>) {
                    if (isBackAllowed) {
                        return
                    }
                    // The email is written to the activity's intent before the next step is
                    // pushed.
                    c.intent.putExtra("email", email)
                    GuidedStepSupportFragment.add(fragmentManager, SignUpCodeFragment())
                }
            })
        }
    }

    /**
     * Ids are not list positions: the order added is 3, 1, 2, 4, 0, and onGuidedActionFocused
     * depends on this order for its getActionItemView indexes.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, bundle: Bundle?) {
        super.onCreateActions(actions, bundle)

        val c = activity ?: return

        actions.add(GuidedAction.Builder(c).id(3L).title(getString(R.string.your_name)).description(getString(R.string.enter_name)).descriptionEditable(true).editInputType(InputType.TYPE_CLASS_TEXT).build())
        actions.add(GuidedAction.Builder(c).id(1L).title(getString(R.string.your_email)).description(getString(R.string.enter_email)).descriptionEditable(true).editInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).build())
        actions.add(GuidedAction.Builder(c).id(2L).title(getString(R.string.your_password)).description(getString(R.string.enter_password)).editInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).descriptionEditable(true).build())
        // The referral action has no description hint and accepts only digits.
        actions.add(GuidedAction.Builder(c).id(4L).title(getString(R.string.referral_id)).descriptionEditable(true).descriptionInputType(InputType.TYPE_CLASS_NUMBER).build())
        actions.add(GuidedAction.Builder(c).id(0L).title(getString(R.string.ready)).build())
    }

    override fun onCreateGuidance(bundle: Bundle?): GuidanceStylist.Guidance {
        return  GuidanceStylist.Guidance(
            getString(R.string.registration),
            getString(R.string.registration_description),
            getString(R.string.step_2),
            ColorDrawable(0)
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)
        // Id 0 is the last action, the ready button; other clicks only reach super.
        if (action.id == 0L) {
            submitRegistration()
        }
    }

    override fun onGuidedActionFocused(action: GuidedAction?) {
        super.onGuidedActionFocused(action)
        if (action != null && action.id == 3L) {
            // Id 3 was added first, so it sits at position 0. Email (id 1) is at 1 and password
            // (id 2) at 2. Each focus event replaces the previous listener.
            val view = getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_description)!!
            view.onFocusChangeListener =
                View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                    clearNameHintOnFocus(view, v, hasFocus)
                }
        }
        if (action != null && action.id == 1L) {
            val view = getActionItemView(1).findViewById<TextView>(R.id.guidedactions_item_description)!!
            view.onFocusChangeListener =
                View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                    clearEmailHintOnFocus(view, v, hasFocus)
                }
        }
        if (action != null && action.id == 2L) {
            val view = getActionItemView(2).findViewById<TextView>(R.id.guidedactions_item_description)!!
            view.onFocusChangeListener =
                View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                    clearPasswordHintOnFocus(view, v, hasFocus)
                }
        }
    }

    /**
     * A null description leaves the stored field unchanged. The return value always comes from
     * super after the fields are stored.
     */
    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
        if (action.id == 1L) {
            val editable = action.description
            if (editable != null) {
                email = editable.toString()
            }
        }
        if (action.id == 2L) {
            val editable = action.description
            if (editable != null) {
                password = editable.toString()
            }
        }

        if (action.id == 3L) {
            val editable = action.description
            if (editable != null) {
                name = editable.toString()
            }
        }

        if (action.id == 4L) {
            val editable = action.description
            if (editable != null) {
                // A trimmed empty string, or one with non-digits such as "-5", resets referralId
                // to -1.
                val refs = editable.toString().trim()
                try {
                    referralId = if(refs.isNotEmpty() && TextUtils.isDigitsOnly(refs)) editable.toString().trim().toInt() else -1
                } catch (e: NumberFormatException) {
                    // A digits-only value beyond Int range, such as "99999999999", throws here and
                    // leaves referralId at its previous value.
                    e.printStackTrace()
                }

            }
        }
        return super.onGuidedActionEditedAndProceed(action)
    }

    companion object {
        /**
         * The v argument is unused. All three helpers blank the given view only when focus is
         * gained.
         */
        private fun clearNameHintOnFocus(
            view: TextView,
            v: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                view.text = ""
            }
        }

        private fun clearEmailHintOnFocus(
            view: TextView,
            v: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                view.text = ""
            }
        }

        private fun clearPasswordHintOnFocus(
            view: TextView,
            v: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                view.text = ""
            }
        }
    }
}
