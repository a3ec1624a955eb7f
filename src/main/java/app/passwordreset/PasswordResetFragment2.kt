/*
 * Runs the first step of a password reset as a guided TV form with an email field and a ready
 * button. Edits committed in the email field are stored in the email property, and pressing ready
 * sends that address to the password-reset API. On success it pushes PasswordResetFragment with
 * the same email as the next step, and on failure it shows the server's messages in toasts.
 * Focusing the email field installs a listener that clears its hint text.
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
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.response.PasswordResetResponse

class PasswordResetFragment2 : GuidedStepFragment() {

    /**
     * Stays empty until the user edits the email field and proceeds, so pressing ready before that
     * only shows the enter-email toast.
     */
    private var email = ""

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)
        // The action builders need a context, so no actions are added while the fragment is
        // detached.
        val c = activity ?: return

        actions.add(GuidedAction.Builder(c)
                .id(ACTION_INPUT_EMAIL)
                .title(getString(R.string.your_email))
                .description(getString(R.string.enter_email))
                .editable(true)
                .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .build())

        actions.add(GuidedAction.Builder(c)
                .id(ACTION_READY)
                .title(getString(R.string.ready))
                .build())
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = getString(R.string.password_reset)
        val breadcrumb = getString(R.string.step_1)
        val description = getString(R.string.reset_description)
        // Gives the guidance an icon that draws nothing.
        val icon = ColorDrawable(Color.TRANSPARENT)
        return GuidanceStylist.Guidance(title, description, breadcrumb, icon)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)

        if (action.id == ACTION_READY) {
            sendPasswordReset()
        }
    }

    private fun sendPasswordReset() {
        val c = activity ?: return

        // Checked before any request, so no network call is made for an empty address.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(c, getString(R.string.enter_email), Toast.LENGTH_SHORT).show()
            return
        }
        AppContainer.apiService.postPasswordReset(email)
                .enqueue(object: DataCallback<PasswordResetResponse>(){
                    override fun onSuccess(apiSuccess: DataResponse<PasswordResetResponse>) {
                        if (isBackAllowed) return

                        Toast.makeText(c, getString(R.string.success), Toast.LENGTH_SHORT).show()
                        // Passes the same email on so the next step works with the address the
                        // reset was sent to.
                        GuidedStepSupportFragment.add(fragmentManager, PasswordResetFragment.newInstance(email))
                    }

                    override fun onError(apiError: ApiError) {
                        if (isBackAllowed) return

                        var errorShown = false
                        // The error map is keyed by field name; only the email key gets its own
                        // message, its entries joined one per line.
                        if (apiError.data.errors.containsKey("email")) {
                            Toast.makeText(c, TextUtils.join("\n", apiError.data.errors["email"]!!), Toast.LENGTH_SHORT).show()
                            errorShown = true
                        }

                        // With no email entry, every message from the error data is joined
                        // instead; with one, the generic error string follows as a second toast.
                        if (!errorShown) {
                            Toast.makeText(c, TextUtils.join("\n", apiError.data.flatten()), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(c, R.string.error, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    override fun onGuidedActionFocused(action: GuidedAction?) {
        super.onGuidedActionFocused(action)

        if (action?.id == ACTION_INPUT_EMAIL) {
            // Index 0 is the email action because onCreateActions adds it first; reordering the
            // actions would change which view this finds.
            val view = getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_description)!!
            view.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                clearDescriptionOnFocus(view, v, hasFocus)
            }
        }
    }

    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
        if (action.id == ACTION_INPUT_EMAIL) {
            // For an editable action, the entered text is read back from its title.
            val text = action.title
            if (text != null)
                email = text.toString()
        }
        return super.onGuidedActionEditedAndProceed(action)
    }

    companion object {
        /**
         * These ids route clicks, focus and edits to the right action.
         */
        private const val ACTION_READY = 0L
        private const val ACTION_INPUT_EMAIL = 1L

        private fun clearDescriptionOnFocus(description: TextView, view: View, hasFocus: Boolean) {
            if (hasFocus) {
                // Clears the enter-email hint once the field gains focus; losing focus leaves it
                // as it is.
                description.text = ""
            }
        }
    }
}
