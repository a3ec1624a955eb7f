/*
 * Collects a comment on a movie in a guided-step screen and posts it. onCreate reads the movie
 * from the hosting activity's intent, and the movie supplies the guidance title and the id for the
 * request. Text typed into the editable action is saved to commentText only when the user confirms
 * the edit. The ready action then calls postComment, which checks for empty text and login before
 * calling the API. The submitting flag is set before the request and cleared in both result
 * handlers, so further presses do not start a second request while one is pending.
 */
package app.comments

import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import api.client.DataResponse
import api.client.ErrorEnvelope
import app.fragments.GuidedStepFragment as BaseGuidedStepFragment
import app.fragments.CallbackGuidedAction
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import retrofit2.HttpException
import uz.allplay.apptv.R
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.CommentPostedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.base.api.error.CommentError
import uz.allplay.base.api.model.Comment
import uz.allplay.base.api.model.Movie
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class CommentFragment : BaseGuidedStepFragment() {

    private lateinit var movie: Movie
    private var submitting: Boolean = false
    private var commentText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: return
        val intent = activity.intent
        // API 33 and later use the typed overload; older releases use the untyped one with a safe
        // cast, so an extra of the wrong type becomes null.
        val extra = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("movie", Movie::class.java)
        } else {
            intent.getSerializableExtra("movie") as? Movie
        }
        // A missing or non-Movie extra makes this throw, so the screen cannot open without a Movie
        // under "movie".
        movie = extra!!
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)
        val activity = activity ?: return

        // Id 1 links this input to the check in onGuidedActionEditedAndProceed, so the two must
        // change together.
        val commentInput = GuidedAction.Builder(activity)
            .id(1L)
            .title(getString(R.string.your_comment))
            .editable(true)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .build()

        actions.add(commentInput)
        actions.add(
            CallbackGuidedAction.Builder(activity)
                .setCallback { if (!submitting) postComment() }
                .title(getString(R.string.ready))
                .build()
        )
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = movie.title
        val description = getString(R.string.send_comment_desc)
        return GuidanceStylist.Guidance(title, description, "", null)
    }

    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
        if (action.id == 1L) {
            // The edited text is read from the action's title and copied into commentText on
            // confirm.
            action.title?.let {
                commentText = it.toString()
            }
        }
        return super.onGuidedActionEditedAndProceed(action)
    }

    private fun postComment() {
        val activity = activity ?: return

        if (TextUtils.isEmpty(commentText)) {
            Toast.makeText(activity, getString(R.string.enter_comment), Toast.LENGTH_SHORT).show()
            return
        }

        val container = AppContainer
        if (!container.deviceInfo.isLoggedIn()) {
            Toast.makeText(activity, getString(R.string.you_are_not_logged_in), Toast.LENGTH_SHORT).show()
            LoginActivity.start(activity)
            return
        }

        // Set before subscribing, and each result handler clears it.
        submitting = true
        val disposable = container.apiService
            .postMovieComment(movie.id, commentText, null, null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onCommentPosted(activity, it) },
                { onCommentError(activity, it) }
            )
        disposable.addTo(disposables)
    }

    private fun onCommentPosted(activity: FragmentActivity, response: DataResponse<Comment>) {
        submitting = false
        Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_SHORT).show()
        // Listeners on EventBus receive the posted text.
        EventBus.post(CommentPostedEvent(commentText))
        finishGuidedStepSupportFragments()
    }

    private fun onCommentError(activity: FragmentActivity, error: Throwable) {
        submitting = false
        // Parse the server's error body into a CommentError; falls back to an empty envelope
        val envelope: ErrorEnvelope<CommentError>? = run {
            if (error is HttpException) {
                val response = error.response()
                val body = response?.errorBody()
                if (response != null && body != null) {
                    try {
                        val data: CommentError? = Gson()
                            .fromJson(body.charStream(), object : TypeToken<CommentError>() {}.type)
                        if (data != null) {
                            return@run ErrorEnvelope(response.code(), data)
                        }
                    } catch (e: JsonIOException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    } catch (e: JsonSyntaxException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("No response from server"))
                }
            }
            null
        }
        // HTTP 418 means not enough karma; any other parsed code shows the CommentError's own
        // toast.
        if (envelope?.code == 418) {
            Toast.makeText(activity, getString(R.string.not_enough_karma), Toast.LENGTH_SHORT).show()
        } else {
            envelope?.data?.toast(activity)
        }
    }

    companion object
}
