package app.payment

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.widget.Toast
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import api.client.ApiError
import app.fragments.CallbackGuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.CardsChangedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.UserChangedEvent
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.request.PaycomCardsGetVerifyCodeRequest
import uz.allplay.base.api.request.PaycomCardsVerifyRequest
import uz.allplay.base.api.response.PaycomCardsCreateResponse

class CardVerifyFragment : GuidedStepFragment() {

    private var resendDelay = 0
    private lateinit var response: PaycomCardsCreateResponse
    private lateinit var resendButton: CallbackGuidedAction
    private var timer: CountDownTimer? = null
    private lateinit var user: UserMe
    private lateinit var merchantId: String
    private var amount: Int = 0

    // Adds the verified card on the backend and returns to the previous screen
    private fun createCard(token: String) {
        val disposable = AppContainer.instance.apiService.postCardNew2(token, amount)
            .g(r8.b_2.c())
            .h({
                holder.hide()
                // A null data field returns early. The screen stays open, and no card or user
                // change events are posted.
                val phoneNumber = it.data as ArrayList<*>?
                phoneNumber ?: return@h
                Toast.makeText(W1(), TextUtils.join("\n", phoneNumber), Toast.LENGTH_LONG).show()
                w3(PaymentCardDialog::class.java, 1)
                // Listeners are told that both the card list and the user have changed after the
                // card is added.
                EventBus.post(CardsChangedEvent())
                EventBus.post(UserChangedEvent())
            }, { e ->
                holder.hide()

                val apiError = ApiError.fromThrowable(e)
                AlertDialog.Builder(W1())
                    .setMessage(TextUtils.join(", ", apiError.data.flatten()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            })
        n9.a_2.a(disposable, disposables)
    }

    private fun requestVerifyCode() {
        // The resend button is disabled before the request is sent, so it can't be pressed again
        // while the request is running.
        resendButton.Q(false)
        resendButton.S(false)
        c3(resendDelay)
        holder.show()

        // Throws if the create response has no card token. verifyCode checks the same token for
        // null instead.
        val token = response.result!!.card!!.token!!
        val disposable = AppContainer.instance.paycomService
            .postCardsGetVerifyCode(merchantId, PaycomCardsGetVerifyCodeRequest(
                params = PaycomCardsGetVerifyCodeRequest.Params(token)
            ))
            .observeOn(r8.b_2.c())
            .subscribe({
                vb.a_2.a("%s", it)
                holder.hide()
                val error = it.error
                if (error != null) {
                    AlertDialog.Builder(W1())
                        .setTitle(R.string.error)
                        .setMessage(error.message)
                        .setCancelable(true)
                        .setNegativeButton(R.string.close) { _, _ -> }
                        .show()
                } else {
                    val phone = S2()?.b()
                    phone?.text = it.result?.phone

                    // Keeps the resend button disabled until the server's wait time has passed
                    timer?.cancel()
                    // The server's wait value is used as milliseconds, with a tick each second.
                    // For example, a wait of 60000 shows roughly 60, 59 and so on until the button
                    // is enabled again.
                    timer = object : CountDownTimer(it.result!!.wait!!.toLong(), 1000) {
                        override fun onFinish() {
                            resendButton.T(k0(R.string.resend_code))
                            resendButton.Q(true)
                            resendButton.S(true)
                            c3(resendDelay)
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            resendButton.T(l0(R.string.code_sent, millisUntilFinished / 1000))
                            resendButton.Q(false)
                            resendButton.S(false)
                            c3(resendDelay)
                        }
                    }
                    timer!!.start()

                }
            }, {
                it.printStackTrace()
                holder.hide()
            })
        n9.a_2.a(disposable, disposables)
    }

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)
        // If the context or arguments are missing, no actions are added and the lateinit fields
        // stay unset.
        val context = I() ?: return
        val bundle = G() ?: return
        // API 33 and newer use the typed getSerializable. Older versions use the untyped one with
        // a safe cast. Either way, a missing value throws at the !!.
        response = if (Build.VERSION.SDK_INT >= 33) {
            bundle.getSerializable("response", PaycomCardsCreateResponse::class.java)
        } else {
            @Suppress("Deprecation")
            bundle.getSerializable("response") as? PaycomCardsCreateResponse
        }!!

        user = if (Build.VERSION.SDK_INT >= 33) {
            bundle.getSerializable("user", UserMe::class.java)
        } else {
            @Suppress("Deprecation")
            bundle.getSerializable("user") as? UserMe
        }!!
        amount = bundle.getInt("amount")
        merchantId = bundle.getString("merchant_id") as String

        N2().add(
            GuidedAction.Builder(B())
                .i(1)
                .m(k0(R.string.code))
                .d(true)
                .c(2)
                .n()
        )

        resendButton = CallbackGuidedAction.Builder(context)
            .i(0)
            .onClick { requestVerifyCode() }
            .m("")
            .g(false)
            .h(false).n()
        N2().add(resendButton)

        P2().add(
            CallbackGuidedAction.Builder(context)
                .onClick { verifyCode() }
                .m(k0(R.string.pay))
                .n()
        )
        P2().add(
            CallbackGuidedAction.Builder(context)
                .onClick { Q()?.X0() }
                .m(k0(R.string.cancel))
                .n()
        )

        // This must be set before requestVerifyCode, which passes resendDelay to c3 right away.
        resendDelay = I2(0)
        requestVerifyCode()
    }

    private fun verifyCode() {
        // Action id 1 is the code input added in Q0.
        val code = H2(1).m()?.toString()
        when {
            // An empty or null code only shows a toast. No request is sent.
            code.isNullOrEmpty() -> {
                Toast.makeText(I(), k0(R.string.enter_code), Toast.LENGTH_LONG).show()
            }
            else -> {
                val token = response.result?.card?.token
                // Without a card token, pressing pay does nothing.
                if (token != null) {
                    holder.show()
                    val disposable = AppContainer.instance.paycomService
                        .postCardsVerify(
                            merchantId,
                            PaycomCardsVerifyRequest(
                                params = PaycomCardsVerifyRequest.Params(
                                    token,
                                    code
                                )
                            )
                        )
                        .observeOn(r8.b_2.c())
                        .subscribe({
                            vb.a_2.a("%s", it)
                            // The timer is cancelled on every reply, including an error, so
                            // onFinish never runs for this countdown.
                            timer?.cancel()
                            val error = it.error
                            if (error != null) {
                                holder.hide()
                                AlertDialog.Builder(W1())
                                    .setTitle(R.string.error)
                                    .setMessage(error.message)
                                    .setCancelable(true)
                                    .setNegativeButton(R.string.close) { _, _ -> }
                                    .show()
                            } else {
                                // The progress holder stays shown here, because createCard hides
                                // it on both success and failure.
                                createCard(token)
                            }
                        }, {
                            it.printStackTrace()
                            holder.hide()
                            timer?.cancel()
                        })
                    n9.a_2.a(disposable, disposables)
                }
            }
        }
    }

    override fun V0() {
        super.V0()
        // This stops onTick and onFinish from updating the resend button after this point.
        timer?.cancel()
    }

    override fun j3(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            "",
            k0(R.string.input_confirm_code),
            k0(R.string.confirmation),
            ColorDrawable(0)
        )
    }

    companion object {
        fun newInstance(
            merchantId: String,
            userMe: UserMe,
            response: PaycomCardsCreateResponse,
            amount: Int
        ): CardVerifyFragment {
            val args = Bundle().apply {
                putString("merchant_id", merchantId)
                putSerializable("user", userMe)
                putSerializable("response", response)
                // The amount is stored as a boxed Int through putSerializable and read back with
                // getInt in Q0.
                putSerializable("amount", amount)
            }
            return CardVerifyFragment().apply {
                f2(args)
            }
        }
    }
}
