/*
 * Offers the choices for resuming playback as a guided step whose action ids are the result codes:
 * 0 cancel, 1 proceed, 2 start new, 3 open detail, and 4 and 5 the watched-status actions. The
 * factory stores the texts, openInFiles and contentPosition in the arguments, and onCreate reads
 * them back to decide which extra actions appear; the callback stays on the instance. Any click
 * other than cancel passes the action's id to the callback, and every click finishes the step.
 */
package app.movie.details

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R

class ResumeChoiceFragment: GuidedStepFragment() {

    private var onResult: ((Long)->Unit)? = null
    private var title: String = ""
    private var description: String = ""

    companion object Factory {
        fun create(
            title: String,
            description: String,
            openInFiles: Boolean = false,
            contentPosition: Int = 0,
            onResult: (Long) -> Unit
        ): ResumeChoiceFragment {
            return ResumeChoiceFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("description", description)
                    putBoolean("open_in_files", openInFiles)
                    putInt("content_position", contentPosition)
                }
                setOnResultListener(onResult)
            }
        }
    }

    fun setOnResultListener(l: (Long)->Unit) {
        this.onResult = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = activity ?: return
        val args = arguments ?: return

        title = args.getString("title", "")
        description = args.getString("description", "")
        val openInFiles = args.getBoolean("open_in_files", false)
        // -1 is used only when the key is missing; the factory always stores a value, defaulting
        // to 0.
        val contentPosition = args.getInt("content_position", -1)

        // With openInFiles, position 0 adds only action 4, a positive position such as 120 adds 4
        // and 5, and -1 adds only 5. Any other negative value adds only 4.
        if (openInFiles) {
            if (contentPosition != -1) {
                actions.add(
                    GuidedAction.Builder(ctx)
                        .id(4)
                        .title(getString(R.string.already_watched)).build()
                )
            }
            if (contentPosition > 0 || contentPosition == -1) {
                actions.add(
                    GuidedAction.Builder(ctx)
                        .id(5)
                        .title(getString(R.string.cancel_watched)).build()
                )
            }
        } else {
            actions.add(
                GuidedAction.Builder(ctx)
                    .id(3)
                    .title(getString(R.string.open_detail)).build()
            )
        }

        // The proceed, start-new and cancel actions follow the optional ones in every case, so
        // cancel is always last.
        actions.add(
            GuidedAction.Builder(ctx)
                .id(1)
                .title(getString(R.string.proceed_watching)).build()
        )

        actions.add(
            GuidedAction.Builder(ctx)
                .id(2)
                .title(getString(R.string.start_new)).build()
        )

        actions.add(
            GuidedAction.Builder(ctx)
                .id(0)
                .title(getString(R.string.cancel)).build()
        )
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            title, description,
            getString(R.string.continue_watching),
            ColorDrawable(Color.TRANSPARENT)
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)
        // The id arrives as a Long, e.g. 2L for starting anew; cancel finishes without a callback.
        if (action.id != 0L) {
            onResult?.invoke(action.id)
        }

        finishGuidedStepSupportFragments()
    }
}
