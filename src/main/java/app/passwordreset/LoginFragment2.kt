/*
 * Shows a leanback guided-step menu of sign-in choices and runs the Google, Facebook device-code
 * and QR sign-in flows from it. One activity-result launcher serves both Google sign-in and the QR
 * activity, so pendingRequestCode must be set just before each launch to tell the callback which
 * flow came back. The Facebook flow requests a device code and shows it in a dialog. It then polls
 * the status endpoint on a CountDownTimer until an access token arrives, and exchanges that token
 * with the app API. Google and Facebook successes both end in onLoginSuccess, while their failures
 * go through parseLoginError and showLoginError.
 */
package app.passwordreset

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import api.client.DataResponse
import api.client.ErrorEnvelope
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.binding.FbLoginBinding
import app.fragments.GuidedStepFragment
import app.util.Logger
import retrofit2.HttpException
import uz.allplay.apptv.R
import uz.allplay.apptv.section.auth.QRLoginActivity
import uz.allplay.apptv.section.devices.DevicesActivity
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.error.LoginError
import uz.allplay.base.api.response.ApiTokenResponse
import uz.allplay.base.api.response.FbDeviceLoginResponse
import uz.allplay.base.api.response.FbDeviceLoginStatusResponse
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers
import api.client.ErrorEnvelope as ErrorData
import uz.allplay.apptv.util.AppContainer as Singleton

class LoginFragment2 : GuidedStepFragment() {
    /**
     * Registered as a field initializer because the result API requires registration before the
     * fragment is created. Which branch runs depends on pendingRequestCode, not on anything in the
     * result itself.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        StartActivityForResult(),
    ) { result ->
        val data = result.data
        val code = result.resultCode
        // In the Google branch every failure throws LoginFailedException, so a single catch turns
        // any of them into a short toast. Only a non-null ID token goes on to the server login.
        if (pendingRequestCode == RC_SIGN_IN) {
            try {
                // A null result intent gives a null sign-in result and is treated like an
                // unsuccessful one.
                val signInResult = if (data != null) Auth.GoogleSignInApi.getSignInResultFromIntent(data) else null

                val account: GoogleSignInAccount?
                if (signInResult?.isSuccess == true) {
                    account = signInResult.signInAccount
                } else {
                    val msg = getString(R.string.login_unsuccessful)
                    throw LoginFailedException(msg)
                }
                if (account != null) {
                    val idToken: String? = account.idToken
                    if (idToken != null) {
                        loginWithGoogleToken(idToken)
                    } else {
                        throw LoginFailedException("getIdToken returned null")
                    }
                } else {
                    throw LoginFailedException("getSignInAccount returned null")
                }
            } catch (e: LoginFailedException) {
                Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
            }
        } else if (pendingRequestCode == RC_QR_LOGIN) {
            // In the QR branch only RESULT_OK closes the guided steps; a cancelled QR activity
            // leaves this menu open.
            if (code == Activity.RESULT_OK) {
                finishGuidedStepSupportFragments()
            }
        }
    }

    /**
     * Set right before each launch and compared against RC_SIGN_IN and RC_QR_LOGIN in the
     * callback. The default 0 matches neither, so a result arriving before any launch from here is
     * ignored.
     */
    private var pendingRequestCode = 0

    /**
     * Stays null when Play services were unavailable at creation, and startGoogleSignIn then
     * returns without launching anything.
     */
    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * Holds the one Facebook polling timer, so that a new device code, a dialog cancel or
     * onDestroy can cancel it.
     */
    private var pollTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A status of 0 is ConnectionResult.SUCCESS. The client is built only then, and it
        // requests an ID token for the web client id because loginWithGoogleToken needs that
        // token.
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext())
        if (status == 0) {
            val gso =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build()

            googleSignInClient = GoogleSignIn.getClient(requireContext(), gso)
        }
    }

    override fun onDestroy() {
        // Cancelling the poll here keeps the timer from firing status requests after the fragment
        // is gone.
        stopPoll()
        super.onDestroy()
    }

    override fun onCreateActions(
        actions: MutableList<GuidedAction>,
        savedInstanceState: Bundle?,
    ) {
        super.onCreateActions(actions, savedInstanceState)

        // Without an attached activity no actions are added at all.
        val context = activity ?: return

        // Each pair maps an action id to its title string. The ids are what onGuidedActionClicked
        // switches on, and the list order is the order shown on screen.
        sequenceOf(
            TYPE_EMAIL_LOGIN to R.string.enter_by_email,
            TYPE_GOOGLE_LOGIN to R.string.enter_by_google,
            TYPE_FACEBOOK_LOGIN to R.string.enter_by_fb,
            TYPE_QR_LOGIN to R.string.qr_login,
            TYPE_REGISTRATION to R.string.registration,
            TYPE_PASSWORD_RESET to R.string.lost_password,
            TYPE_CLOSE to R.string.close,
        ).forEach { (actionId, name) ->
            actions.add(
                GuidedAction.Builder(context).apply {
                    id(actionId)
                    title(getString(name))
                }.build(),
            )
        }
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            getString(R.string.choose_login_action),
            getString(R.string.login_description),
            getString(R.string.step_1),
            ColorDrawable(Color.TRANSPARENT),
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)

        val context = activity ?: return

        // Email, registration and password reset push another guided step, close finishes the
        // whole activity, and the remaining ids start their sign-in flows.
        when (action.id) {
            TYPE_EMAIL_LOGIN -> GuidedStepSupportFragment.add(fragmentManager, LoginFragment())

            TYPE_QR_LOGIN -> {
                // Must be set before the launch so that the shared launcher callback takes the QR
                // branch.
                pendingRequestCode = RC_QR_LOGIN
                signInLauncher.launch(
                    Intent(this.context, QRLoginActivity::class.java),
                )
            }

            TYPE_REGISTRATION -> GuidedStepSupportFragment.add(fragmentManager, RegistrationFragment())
            TYPE_PASSWORD_RESET -> GuidedStepSupportFragment.add(fragmentManager, PasswordResetFragment2())
            TYPE_CLOSE -> context.finish()
            TYPE_GOOGLE_LOGIN -> startGoogleSignIn()
            TYPE_FACEBOOK_LOGIN -> showFacebookLogin()
        }
    }

    private fun showFacebookLogin() {
        // Joins the app id and client token with a pipe, for example "123|abc". The same string
        // goes to the device-login request and to every status poll.
        val auth = String.format(
            "%s|%s",
            getString(R.string.facebook_app_id),
            getString(R.string.facebook_client_token)
        )

        val viewBinding = FbLoginBinding.inflate(LayoutInflater.from(context))

        // Both the cancel button and a back or outside cancel stop polling, so closing the dialog
        // ends the flow without a timer left running.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.enter_by_fb)
            .setView(viewBinding.root)
            .setCancelable(true)
            .setNegativeButton(R.string.cancel) { _, _ -> stopPoll() }
            .setOnCancelListener { stopPoll() }
            .show()

        // The spinner stays up until a device code arrives and onDeviceCodeReceived swaps the
        // views.
        viewBinding.codeBlockView.visibility = View.GONE
        viewBinding.progressView.visibility = View.VISIBLE

        // Results come on the main thread because the handlers touch views. A failure is only
        // logged, which leaves the spinner showing in the open dialog.
        val disposable = Singleton
            .fbService.postDeviceLogin(auth, "email")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onDeviceCodeReceived(viewBinding, dialog, auth, it)
            }, {
                logError(it)
            })
        // Tracked in the inherited disposables container together with every other request in this
        // class.
        disposable.addTo(disposables)
    }

    private fun stopPoll() {
        // This only cancels the timer. The reference stays set until onDeviceCodeReceived replaces
        // it.
        pollTimer?.cancel()
    }

    private fun onDeviceCodeReceived(
        viewBinding: FbLoginBinding,
        dialog: AlertDialog,
        auth: String,
        response: FbDeviceLoginResponse,
    ) {
        // Hides the spinner and shows the user code along with a description that embeds the
        // verification address.
        viewBinding.codeBlockView.visibility = View.VISIBLE
        viewBinding.progressView.visibility = View.GONE

        viewBinding.codeView.text = response.user_code
        viewBinding.descriptionView.text = getString(R.string.fb_login_description, response.verification_uri)

        // Cancels any earlier timer so that two polls never run at once when a new code arrives.
        pollTimer?.cancel()

        // The server values are in seconds. For example, expires_in 420 and interval 5 give a
        // 420000 ms timer ticking every 5000 ms, which is about 84 status requests.
        val timeout: Long = (response.expires_in * DateUtils.SECOND_IN_MILLIS)
        val interval: Long = (response.interval * DateUtils.SECOND_IN_MILLIS)

        val t: CountDownTimer =
            object : CountDownTimer(timeout, interval) {
                override fun onTick(millisUntilFinished: Long) {
                    Logger.log("onTick")
                    // Each tick sends one status request with the device code. Success and error
                    // are routed to separate handlers that decide whether polling ends.
                    val disposable = Singleton
                        .fbService.postDeviceLoginStatus(auth, response.code)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            onDeviceLoginStatus(viewBinding, dialog, it)
                        }, {
                            onDeviceLoginStatusError(dialog, it)
                        })
                    disposable.addTo(disposables)
                }

                override fun onFinish() {
                    // When the timer expires, the timeout toast and the dismiss happen only if
                    // isBackAllowed is false.
                    if (!isBackAllowed) {
                        Toast.makeText(requireContext(), getString(R.string.timeout_try_again), Toast.LENGTH_LONG).show()
                        dialog.dismiss()
                    }
                }
            }

        pollTimer = t
        t.start()
    }

    private fun onDeviceLoginStatus(
        viewBinding: FbLoginBinding,
        dialog: AlertDialog,
        status: FbDeviceLoginStatusResponse,
    ) {
        // The spinner shows on every status response, but only a non-empty access_token starts the
        // exchange with the app API.
        viewBinding.progressView.visibility = View.VISIBLE

        // TextUtils.isEmpty treats null and "" alike, so a pending response without a token simply
        // leaves the timer polling.
        if (!TextUtils.isEmpty(status.access_token)) {
            val disposable = Singleton
                .apiService
                .postLoginFacebook(status.access_token, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onFacebookLoginSuccess(dialog, it)
                }, {
                    onFacebookLoginError(dialog, it)
                })
            disposable.addTo(disposables)
        }

    }

    /**
     * Only an HTTP error whose JSON body has error_subcode 1349152 stops polling, closes the
     * dialog and toasts the server's error_user_title. Every other error leaves the timer running.
     */
    private fun onDeviceLoginStatusError(dialog: AlertDialog, it: Throwable) {
        if (it is HttpException) {
            // The error body can be read once, so it is kept as a string for Gson.
            val bodyString = it.response()?.errorBody()?.string()

            if (bodyString != null) {
                try {
                    val error = Gson().fromJson(
                        bodyString,
                        FbDeviceLoginStatusResponse.Error::class.java,
                    )

                    if (error?.error_subcode == 1349152) {
                        stopPoll()
                        dialog.dismiss()
                        Toast.makeText(activity, error.error_user_title, Toast.LENGTH_LONG).show()
                    }
                } catch (e: JsonSyntaxException) {
                    // An unparseable body is recorded, and polling continues.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                // An HTTP error without a body is logged and recorded just like a non-HTTP
                // failure.
                it.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(it)
            }
        } else {
            it.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(it)
        }
    }

    private fun onFacebookLoginSuccess(
        dialog: AlertDialog,
        dataResponse: DataResponse<ApiTokenResponse>,
    ) {
        // Dismissing and stopping the poll first means no further ticks fire once a token has been
        // obtained.
        dialog.dismiss()
        stopPoll()

        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        // When isNew is true a sign-up event is logged. A false or null value logs a login with
        // the method "facebook".
        if (dataResponse.data?.isNew == true) {
            firebaseAnalytics.logEvent("app_sign_up", null)
        } else {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.METHOD, "facebook")
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
        }

        // Null data still logs analytics but skips onLoginSuccess, which leaves the fragment open.
        dataResponse.data?.let { onLoginSuccess(it) }
    }

    private fun onFacebookLoginError(
        dialog: AlertDialog,
        it: Throwable,
    ) {
        dialog.dismiss()
        stopPoll()

        // The dialog is closed before the parsed error is shown, so a failed exchange ends the
        // Facebook flow.
        showLoginError(parseLoginError(it))
    }

    private fun logError(it: Throwable) {
        it.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(it)
    }

    /**
     * Thrown and caught only inside the Google branch of the launcher callback, where its message
     * becomes the toast text.
     */
    private inner class LoginFailedException(message: String) : Exception(message)

    private fun startGoogleSignIn() {
        /**
         * Availability is checked again at click time, because it may have changed since onCreate.
         */
        val context = activity ?: return

        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)

        if (status == 0) {
            // Returns silently when onCreate did not build a client.
            val signInClient = googleSignInClient ?: return
            signInClient.signOut()

            val intent: Intent = signInClient.signInIntent
            pendingRequestCode = RC_SIGN_IN
            signInLauncher.launch(intent)
        } else {
            // A user-resolvable status gets an error dialog fragment, and any other status gets a
            // notification instead.
            val resolvable = GoogleApiAvailability.getInstance().isUserResolvableError(status)
            if (resolvable) {
                GoogleApiAvailability.getInstance().showErrorDialogFragment(context, status, 9005)
            } else {
                GoogleApiAvailability.getInstance().showErrorNotification(context, status)
            }
        }
    }

    private fun loginWithGoogleToken(idToken: String) {
        // Sends the Google ID token to the app API. The response is handled on the main thread
        // because the success path shows toasts and closes steps.
        val disposable = Singleton.apiService.postLoginGoogle(idToken, null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onGoogleLoginSuccess(it)
            }, {
                onGoogleLoginError(it)
            })
        disposable.addTo(disposables)
    }

    private fun onGoogleLoginSuccess(dataResponse: DataResponse<ApiTokenResponse>) {
        // Null data does nothing: no analytics event, no success toast, and the fragment stays
        // open.
        val data = dataResponse.data ?: return

        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        // Here isNew must be exactly true for a sign-up event; otherwise a login with the method
        // "google" is logged.
        if (data.isNew == true) {
            firebaseAnalytics.logEvent("app_sign_up", null)
        } else {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.METHOD, "google")
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
        }

        onLoginSuccess(data)
    }

    private fun onGoogleLoginError(it: Throwable) {
        val envelope = parseLoginError(it)
        showLoginError(envelope)
    }

    // Reads a LoginError from the HTTP error body; anything else yields an empty ErrorData with code 0.
    private fun parseLoginError(error: Throwable): ErrorEnvelope<LoginError?> {
        // Only an HttpException with a response and a body is parsed. For example, a 403 whose
        // body parses to a LoginError yields ErrorData(403, error). A null parse, malformed JSON
        // or a missing response falls through to ErrorData(0, null) after recording where
        // applicable.
        if (error is HttpException) {
            val response = error.response()
            val body = response?.errorBody()
            if (response != null && body != null) {
                try {
                    val loginError: LoginError? = Gson().fromJson(
                        body.charStream(),
                        object : TypeToken<LoginError>() {}.type,
                    )
                    if (loginError != null) {
                        return ErrorData(response.code(), loginError)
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
        return ErrorData(0, null)
    }

    private fun showLoginError(envelope: ErrorEnvelope<LoginError?>) {
        val context = activity ?: return

        // Email field errors take priority. They are joined one per line into a toast, so
        // ["taken","invalid"] shows two lines, and nothing else runs.
        val errorsMap = envelope.data?.errors

        val emailErrors = errorsMap?.get("email") as ArrayList<String>?

        if (emailErrors != null) {
            Toast.makeText(
                context,
                TextUtils.join("\n", emailErrors),
                Toast.LENGTH_SHORT,
            ).show()

            return
        }

        // A token in the error's nested data opens DevicesActivity with that token and
        // device_limit. Otherwise the LoginError shows its own toast, and a null envelope.data
        // shows nothing.
        val token = envelope.data?.data?.token

        if (token != null) {
            val deviceLimit = envelope.data?.data?.device_limit
            DevicesActivity.start(context, token, deviceLimit)
        } else {
            envelope.data?.toast(this.context)
        }
    }

    private fun onLoginSuccess(response: ApiTokenResponse) {
        val context = activity ?: return

        // Stores the new tokens in the shared device info before the auth event is posted, so
        // listeners of AuthChangedEvent see the updated state.
        AppContainer.deviceInfo.update(response)

        Toast.makeText(
            context,
            getString(R.string.success),
            Toast.LENGTH_SHORT,
        ).show()

        EventBus.post(AuthChangedEvent())
        // Closes every guided step, not just this one.
        finishGuidedStepSupportFragments()
    }

    companion object {
        /**
         * Used only as values of pendingRequestCode to pick a branch in the launcher callback.
         */
        private const val RC_SIGN_IN = 9004
        private const val RC_QR_LOGIN = 9006

        /**
         * Action ids assigned in onCreateActions and matched in onGuidedActionClicked.
         */
        private const val TYPE_CLOSE = 0L
        private const val TYPE_EMAIL_LOGIN = 1L
        private const val TYPE_QR_LOGIN = 2L
        private const val TYPE_PASSWORD_RESET = 3L
        private const val TYPE_REGISTRATION = 4L
        private const val TYPE_GOOGLE_LOGIN = 5L
        private const val TYPE_FACEBOOK_LOGIN = 6L

        fun create(): LoginFragment2 {
            return LoginFragment2()
        }
    }
}
