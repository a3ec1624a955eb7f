/*
 * Asks the user to confirm logout as a guided step with two actions. Confirming runs the billing
 * repository's logout, and its callback posts LoginEvent and closes the guided steps. Cancelling
 * finishes the whole activity.
 */
package app.passwordreset

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Toast
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoginEvent
import uz.allplay.apptv.util.AppContainer as Singleton

class LogoutFragment : GuidedStepFragment() {
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)

        val context = activity ?: return

        actions.add(
            GuidedAction.Builder(context).apply {
                // Id 1 is the confirm action and id 0 is cancel; onGuidedActionClicked switches on
                // these same literals.
                id(1L)
                title(getString(R.string.yes))
            }.build(),
        )

        actions.add(
            GuidedAction.Builder(context).apply {
                id(0L)
                title(getString(R.string.cancel))
            }.build(),
        )
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            getString(R.string.are_you_sure),
            "",
            getString(R.string.title_logout),
            ColorDrawable(Color.TRANSPARENT),
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)

        val context = activity ?: return

        when (action.id) {
            1L ->
                Singleton.billingRepository.logout(context) {
                    // The toast appears only when isBackAllowed is false, but the event and the
                    // closing of steps run either way.
                    if (!isBackAllowed) {
                        Toast.makeText(requireContext(), R.string.logged_out, Toast.LENGTH_SHORT).show()
                    }
                    EventBus.post(LoginEvent())
                    finishGuidedStepSupportFragments()
                }

            // Cancel finishes the whole activity rather than popping only this step.
            0L -> context.finish()
        }
    }

    companion object {
        fun create(): LogoutFragment {
            return LogoutFragment()
        }
    }
}
