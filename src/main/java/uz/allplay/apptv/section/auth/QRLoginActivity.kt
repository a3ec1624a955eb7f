/*
 * Runs a QR-code login. It first fetches a code and its image, then shows the image with a
 * countdown and polls the server with that code until it answers. A successful poll stores the
 * token, posts AuthChangedEvent and finishes with RESULT_OK. A failed poll stops polling, then
 * either opens the devices screen or shows a toast. Expiry of the countdown, or leaving the
 * screen, finishes with RESULT_CANCELED.
 */
package uz.allplay.apptv.section.auth

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import api.client.ErrorEnvelope
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.binding.ActivityQrLoginBinding
import retrofit2.HttpException
import uz.allplay.apptv.R
import uz.allplay.apptv.section.devices.DevicesActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.base.api.error.LoginError
import uz.allplay.base.api.response.ApiTokenResponse
import java.util.Date
import java.util.concurrent.TimeUnit
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class QRLoginActivity : FragmentActivity() {
    /**
     * Holds the poll subscriptions and is disposed in onDestroy, so late responses no longer reach
     * the callbacks.
     */
    private val disposables = CompositeDisposable()
    private lateinit var binding: ActivityQrLoginBinding
    /**
     * Filled from the server's "code" entry; while it is null, checkLoginStatus does nothing.
     */
    private var loginCode: String? = null
    private var timer: CountDownTimer? = null
    /**
     * Overwritten by the server's "timeout" entry through toLongOrNull, so a missing or
     * non-numeric value becomes null and createTimer falls back to 300 seconds.
     */
    private var timeoutSeconds: Long? = 300L
    /**
     * Wall-clock time of the last poll, used to throttle polling inside onTick.
     */
    private var lastTickTime: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivityQrLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        loadQrCode()

    }

    override fun onDestroy() {

        disposables.dispose()

        super.onDestroy()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {

            setResult(Activity.RESULT_CANCELED)

            finish()

        }

        return super.onOptionsItemSelected(item)

    }

    override fun onStop() {

        super.onStop()

        timer?.cancel()

        // Leaving the screen cancels this login attempt, unless the activity is already finishing
        // for another reason.
        if (!isFinishing) {

            setResult(Activity.RESULT_CANCELED)

            finish()

        }

    }

    private fun checkLoginStatus() {

        val code = loginCode ?: return

        // Results are observed on the main thread because both handlers touch views and finish the
        // activity.
        val disposable = AppContainer.apiService.postLoginCheckQRCode(code).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLoginSuccess(this, it) }, { onLoginError(this, it) })
        disposable.addTo(disposables)

    }

    private fun createTimer() {

        // For example, a "timeout" of "120" gives 120000 ms, ticking once per second.
        val totalMs = TimeUnit.SECONDS.toMillis(timeoutSeconds ?: 300L)
        val intervalMs = 1000L

        timer = object : CountDownTimer(totalMs, intervalMs) {
            override fun onTick(millisUntilFinished: Long) {
                val now = Date()

                // Poll the login status at most every 3 seconds
                val shouldCheck = lastTickTime == null || (now.time - lastTickTime!!.time >= 3000)
                // The first tick polls at once because lastTickTime is null. Later polls run about
                // every three seconds, measured in wall time rather than tick counts.
                if (shouldCheck) {
                    lastTickTime = now
                    checkLoginStatus()
                }

                // For example, 125000 ms left shows as "02:05".
                binding.timerText.text = getString(R.string.time_left, formatTime(millisUntilFinished))
            }

            // The code has expired, so the attempt ends as cancelled.
            override fun onFinish() {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun loadQrCode() {

        binding.progress.animate()

        // These views stay hidden until a code arrives.
        binding.qrImage.visibility = View.INVISIBLE
        binding.expiryText.visibility = View.INVISIBLE
        binding.loginHint.visibility = View.INVISIBLE
        binding.timerText.visibility = View.INVISIBLE

        // The call is asynchronous, so both callbacks first check isFinishing in case onStop
        // already closed the activity.
        AppContainer.apiService.getLoginQRCode(1).enqueue(object : DataCallback<HashMap<String, String>>() {

            override fun onError(apiError: ApiError) {

                if (isFinishing) {

                    return

                }

                apiError.data.toast(this@QRLoginActivity)

                setResult(Activity.RESULT_CANCELED)

                finish()

            }

            override fun onSuccess(apiSuccess: DataResponse<HashMap<String, String>>) {

                if (isFinishing) {

                    return

                }

                // A response without data ends the attempt as cancelled.
                val data = apiSuccess.data ?: return run { setResult(Activity.RESULT_CANCELED); finish() }
                binding.progress.visibility = View.GONE

                this@QRLoginActivity.loginCode = data["code"]
                this@QRLoginActivity.timeoutSeconds = data["timeout"]?.toLongOrNull()

                // The QR image comes as Base64 text and is decoded into a bitmap here.
                val bytes = Base64.decode(data["image"], Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                binding.qrImage.setImageBitmap(bitmap)
                binding.qrImage.visibility = View.VISIBLE

                binding.timerText.visibility = View.VISIBLE
                binding.expiryText.visibility = View.VISIBLE
                binding.loginHint.visibility = View.VISIBLE

                // The timer is built only after the code and timeout are known, so polling never
                // starts without a code.
                createTimer()

                timer?.start()

            }

        })
    }

    /**
     * Updates the stored device info from the token response before announcing the auth change and
     * returning RESULT_OK.
     */
    private fun finishWithToken(response: ApiTokenResponse) {
        AppContainer.deviceInfo.update(response)
        Toast.makeText(this, getString(R.string.success), Toast.LENGTH_SHORT).show()
        EventBus.post(AuthChangedEvent())
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun formatTime(millisUntilFinished: Long): String {
        // Integer division truncates, so 65400 ms gives "01:05" and 999 ms gives "00:00".
        val seconds = millisUntilFinished / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return String.format("%02d:%02d", minutes, remainingSeconds)
    }

    // ------------------ Success ------------------
    private fun onLoginSuccess(
        activity: QRLoginActivity,
        response: DataResponse<ApiTokenResponse>
    ) {
        // With no data the method returns and the countdown keeps ticking and polling.
        val data = response.data ?: return

        // Firebase event
        val analytics = FirebaseAnalytics.getInstance(activity)
        // Logs a "login" event with method "qrcode".
        val bundle = Bundle()
        bundle.putString("method", "qrcode")
        analytics.logEvent("login", bundle)

        activity.finishWithToken(data)
    }

    // ------------------ Error ------------------
    private fun onLoginError(activity: QRLoginActivity, error: Throwable) {
        // Any failed poll stops the countdown, and with it all further polling.
        activity.timer?.cancel()

        // This yields an envelope only for an HttpException whose error body parses as LoginError.
        // JSON failures are recorded to Crashlytics, and every other path gives null.
        val errorEnvelope = run {
            if (error is HttpException) {
                val response = error.response()
                val body = response?.errorBody()
                if (body != null) {
                    try {
                        val loginError: LoginError? = Gson().fromJson(
                            body.charStream(),
                            object : TypeToken<LoginError>() {}.type
                        )
                        if (loginError != null) {
                            // When there is no HTTP response, 0 stands in as the status code.
                            return@run ErrorEnvelope<LoginError>(response?.code() ?: 0, loginError)
                        }
                    } catch (ex: JsonIOException) {
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    } catch (ex: JsonSyntaxException) {
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                } else {
                    FirebaseCrashlytics.getInstance()
                        .recordException(RuntimeException("No response from server"))
                }
            }
            null
        }

        val errorData = errorEnvelope?.data

        // An error that carries a token opens the devices screen with that token and device_limit,
        // and the return skips the toast.
        errorData?.data?.token?.let { token ->
            DevicesActivity.DevicesLauncher.start(activity, token, errorData?.data?.device_limit)
            return
        }

        // Otherwise the parsed error is shown as a toast, and a null envelope shows nothing.
        errorData?.also { it.toast(activity) }
    }
}
