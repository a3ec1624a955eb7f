/*
 * Shows the signed-in user's profile as a leanback guided step. onCreate reads a UserMe from the
 * hosting activity's intent extra "user". onCreateGuidance builds the title, description and
 * breadcrumb from it, and onViewCreated loads the avatar into the guidance icon. Both later steps
 * rely on user having been set in onCreate. Two actions are offered: one opens the add-money
 * screen and one closes the guided steps.
 */
package addcard

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.CallbackGuidedAction
import com.bumptech.glide.Glide
import uz.allplay.apptv.R
import uz.allplay.apptv.section.money.AddMoneyActivity
import uz.allplay.base.api.model.UserMe
import app.fragments.GuidedStepFragment as q_2

class ProfileFragment : q_2() {
    private var user: UserMe? = null

    companion object {
        fun newInstance(): ProfileFragment = ProfileFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no attached activity there is no intent to read, so user stays null and the
        // guidance shows "null" text.
        val activity = getActivity() ?: return
        user = activity.intent
            .let {
                // The typed getSerializableExtra overload exists only from API 33. Older releases
                // need the untyped call with a safe cast, which yields null for a missing or
                // wrong-typed extra.
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getSerializableExtra("user", UserMe::class.java)
                } else {
                    it.getSerializableExtra("user") as? UserMe
                }
            }
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)

        val activity = getActivity() ?: return

        // The order of adding sets the on-screen order: add-money first, OK second.
        actions.add(CallbackGuidedAction.Builder(activity).setCallback {
            AddMoneyActivity.start(activity)
        }.title(getString(R.string.add_money)).build())

        actions.add(CallbackGuidedAction.Builder(activity).setCallback {
            finishGuidedStepSupportFragments()
        }.title("OK").build())
    }

    /**
     * A null user or field is formatted as the text "null" by both String.format and the string
     * template.
     */
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance =
        GuidanceStylist.Guidance(
            String.format("Viewbox ID: %s", user?.id),
            "Email: ${user?.email}\n${getString(R.string.balance, user?.balance)}",
            user?.name,
            ColorDrawable(0)
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        user?.let {
            // Only the 250x250 avatar URL is used. If user, avatar or that URL is null, the icon
            // is left untouched.
            it.avatar?.url_250x250?.let { avatarUrl ->
                Glide.with(guidanceStylist.iconView)
                    .load(avatarUrl)
                    .into(guidanceStylist.iconView)
            }
        }
    }

}
