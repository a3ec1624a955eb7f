/*
 * Runs the card confirmation step: onCreate reads a card-create response, user, amount and
 * merchant id from the arguments, builds a code field, a resend action and pay/cancel buttons,
 * then asks for a code at once. requestVerifyCode asks paycomService to send a code for the card
 * token, puts the returned phone in the guidance title and starts a countdown that keeps resend
 * disabled. Pay runs verifyCode, which submits the typed code; on success createCard registers the
 * token through apiService. Each subscription is added to disposables, and onDestroy cancels the
 * timer.
 */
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
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.ReloadCardsEvent as CardsChangedEvent
import uz.allplay.apptv.util.ReloadUserEvent as UserChangedEvent
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.request.PaycomCardsGetVerifyCodeRequest
import uz.allplay.base.api.request.PaycomCardsVerifyRequest
import uz.allplay.base.api.response.PaycomCardsCreateResponse
import app.util.Logger
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class CardVerifyFragment : GuidedStepFragment() {

    /**
     * Despite its name, this holds the list position of the resend action (id 0), set at the end
     * of onCreate; every notifyActionChanged call uses it to redraw that row, so it must be set
     * before the first requestVerifyCode.
     */
    private var resendDelay = 0
    /**
     * Its result.card.token identifies the card in both the send-code and verify requests.
     */
    private lateinit var response: PaycomCardsCreateResponse
    private lateinit var resendButton: CallbackGuidedAction
    /**
     * Null until the first successful code request; each later success cancels the old timer
     * before replacing it.
     */
    private var timer: CountDownTimer? = null
    private lateinit var user: UserMe
    private lateinit var merchantId: String
    /**
     * Sent with the token to postCardNew2 in createCard.
     */
    private var amount: Int = 0

    // Adds the verified card on the backend and returns to the previous screen
    private fun createCard(token: String) {
        // Both callbacks hide holder; on success, data is read as a list and joined one item per
        // line into a toast, and null data returns before popping back or posting the reload
        // events.
        val disposable = AppContainer.instance.apiService.postCardNew2(token, amount)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                holder.hide()
                val phoneNumber = it.data as ArrayList<*>?
                phoneNumber ?: return@subscribe
                Toast.makeText(requireContext(), TextUtils.join("\n", phoneNumber), Toast.LENGTH_LONG).show()
                popBackStackToGuidedStepSupportFragment(PaymentCardDialog::class.java, 1)
                EventBus.post(CardsChangedEvent())
                EventBus.post(UserChangedEvent())
            }, { e ->
                holder.hide()

                // Server errors are flattened and joined with commas into a single dialog message.
                val apiError = ApiError.fromThrowable(e)
                AlertDialog.Builder(requireContext())
                    .setMessage(TextUtils.join(", ", apiError.data.flatten()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            })
        disposable.addTo(disposables)
    }

    /**
     * Gives the same resend state as the timer's onFinish and is called after every failure so the
     * user can ask for a new code.
     */
    private fun enableResendButton() {
        resendButton.setTitle(getString(R.string.resend_code))
        resendButton.setEnabled(true)
        resendButton.setFocusable(true)
        notifyActionChanged(resendDelay)
    }

    private fun requestVerifyCode() {
        // Disabling resend before the request stops a second press from starting a parallel
        // request while this one is pending.
        resendButton.setEnabled(false)
        resendButton.setFocusable(false)
        notifyActionChanged(resendDelay)
        holder.show()

        // Each of these must be present, or the call throws before any request is made.
        val token = response.result!!.card!!.token!!
        val disposable = AppContainer.instance.paycomService
            .postCardsGetVerifyCode(merchantId, PaycomCardsGetVerifyCodeRequest(
                params = PaycomCardsGetVerifyCodeRequest.Params(token)
            ))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.log("%s", it)
                holder.hide()
                val error = it.error
                if (error != null) {
                    enableResendButton()
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.error)
                        .setMessage(error.message)
                        .setCancelable(true)
                        .setNegativeButton(R.string.close) { _, _ -> }
                        .show()
                } else {
                    // On success the empty guidance title is replaced by the phone the code was
                    // sent to.
                    val phone = guidanceStylist.titleView
                    phone?.text = it.result?.phone

                    // Keeps the resend button disabled until the server's wait time has passed
                    timer?.cancel()
                    // CountDownTimer counts in milliseconds: a wait of 60000 ticks about once a
                    // second, and 59999 / 1000 shows 59 in the code_sent title; result and wait
                    // must both be non-null here.
                    timer = object : CountDownTimer(it.result!!.wait!!.toLong(), 1000) {
                        override fun onFinish() {
                            resendButton.setTitle(getString(R.string.resend_code))
                            resendButton.setEnabled(true)
                            resendButton.setFocusable(true)
                            notifyActionChanged(resendDelay)
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            resendButton.setTitle(getString(R.string.code_sent, millisUntilFinished / 1000))
                            resendButton.setEnabled(false)
                            resendButton.setFocusable(false)
                            notifyActionChanged(resendDelay)
                        }
                    }
                    timer!!.start()

                }
            }, {
                // A transport failure, unlike an error in the response body, only gets a generic
                // toast.
                it.printStackTrace()
                holder.hide()
                Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show()
                enableResendButton()
            })
        disposable.addTo(disposables)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a context or arguments the method returns before any action is built or a code
        // is requested.
        val context = context ?: return
        val bundle = arguments ?: return
        // API 33 and later use the typed getSerializable; older versions cast, and the trailing !!
        // makes a missing or mistyped value throw.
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

        // Action id 1 keeps the typed code in its editable description, which verifyCode reads
        // back.
        actions.add(
            GuidedAction.Builder(activity)
                .id(1)
                .title(getString(R.string.code))
                .descriptionEditable(true)
                .descriptionEditInputType(2)
                .build()
        )

        // Resend starts disabled with a blank title; requestVerifyCode and the timer set its state
        // and text.
        resendButton = CallbackGuidedAction.Builder(context)
            .id(0)
            .setCallback { requestVerifyCode() }
            .title("")
            .enabled(false)
            .focusable(false).build()
        actions.add(resendButton)

        // Pay submits the code; cancel just pops the back stack.
        buttonActions.add(
            CallbackGuidedAction.Builder(context)
                .setCallback { verifyCode() }
                .title(getString(R.string.pay))
                .build()
        )
        buttonActions.add(
            CallbackGuidedAction.Builder(context)
                .setCallback { fragmentManager?.popBackStack() }
                .title(getString(R.string.cancel))
                .build()
        )

        // The position can only be found after the resend action is added, and it must be set
        // before the first request redraws that row.
        resendDelay = findActionPositionById(0)
        requestVerifyCode()
    }

    private fun verifyCode() {
        val code = findActionById(1).description?.toString()
        when {
            // Null and empty input are both rejected before any network call.
            code.isNullOrEmpty() -> {
                Toast.makeText(context, getString(R.string.enter_code), Toast.LENGTH_LONG).show()
            }
            else -> {
                val token = response.result?.card?.token
                // With no card token, pressing pay does nothing.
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
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Logger.log("%s", it)
                            // The countdown stops on any response, so its ticks cannot override
                            // the resend state set below; on success holder stays visible until
                            // createCard hides it.
                            timer?.cancel()
                            val error = it.error
                            if (error != null) {
                                holder.hide()
                                enableResendButton()
                                AlertDialog.Builder(requireContext())
                                    .setTitle(R.string.error)
                                    .setMessage(error.message)
                                    .setCancelable(true)
                                    .setNegativeButton(R.string.close) { _, _ -> }
                                    .show()
                            } else {
                                createCard(token)
                            }
                        }, {
                            it.printStackTrace()
                            holder.hide()
                            // Also stops the countdown so enableResendButton's state is not
                            // overwritten by a later tick.
                            timer?.cancel()
                            Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show()
                            enableResendButton()
                        })
                    disposable.addTo(disposables)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks from touching the actions after the fragment is destroyed.
        timer?.cancel()
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // The empty title is later filled with the phone number by requestVerifyCode.
        return GuidanceStylist.Guidance(
            "",
            getString(R.string.input_confirm_code),
            getString(R.string.confirmation),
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
            // These keys must match the ones onCreate reads back.
            val args = Bundle().apply {
                putString("merchant_id", merchantId)
                putSerializable("user", userMe)
                putSerializable("response", response)
                putSerializable("amount", amount)
            }
            return CardVerifyFragment().apply {
                arguments = args
            }
        }
    }
}
