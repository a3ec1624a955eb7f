/*
 * Collects a payment amount, a Uzcard number and an expiry date on a leanback guided-step screen,
 * then sends them to the Paycom card-create endpoint. onCreate builds the rows from the arguments
 * with fixed ids (1 amount, 3 card, 4 expiry, 2 save choice), and submitPayment reads the entered
 * values back by those ids. The save-card sub-actions update both the visible row text and the
 * saveCard field. A successful reply passes the merchant, user, reply and amount on to
 * CardVerifyFragment. An error reply shows an alert, and a failed call only hides the progress
 * holder.
 */
package app.payment

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.Toast
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.CallbackGuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer as Singleton
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.request.PaycomCardsCreateRequest
import uz.allplay.base.api.response.PaycomCardsCreateResponse
import app.util.Logger
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class PaymentCardDialog: GuidedStepFragment() {
    /**
     * Read from the arguments in onCreate; passing a null merchant id to newInstance makes that
     * cast throw.
     */
    private lateinit var merchantId:String
    /**
     * Starts true to match the default Yes row. It stays true when the save row is hidden, so
     * those requests still ask to save the card.
     */
    private var saveCard = true
    private lateinit var userMe: UserMe
    companion object Factory {
        fun newInstance(merchantId:String?,userMe: UserMe,hideSave:Boolean=false,amount:Int?=null): PaymentCardDialog {
            val args = Bundle()
            args.putSerializable("user",userMe)
            args.putString("merchant_id",merchantId)
            args.putBoolean("hide_save",hideSave)
            // Stored as a nullable Integer, so a missing amount reads back as null rather than 0.
            args.putSerializable("amount",amount)
            return PaymentCardDialog().apply {
                arguments = args
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userMe = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments().getSerializable("user",
            UserMe::class.java) else requireArguments().getSerializable("user") as? UserMe)!!
        val amount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments().getSerializable("amount",Int::class.javaObjectType) else requireArguments().getSerializable("amount") as? Int
        merchantId = requireArguments().getString("merchant_id") as String
        val hideSave = requireArguments().getBoolean("hide_save")
        // With a preset amount the row shows it read-only; without one it starts blank and
        // editable.
        actions.add(
            GuidedAction.Builder(activity)
                .id(1L)
                .title(getString(R.string.pay_amount))
                .description(amount?.toString()  ?: "")
                .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER)
                .descriptionEditable(amount==null)
                .build()
        )
        // Prefilled with 8600, so the empty check in submitPayment passes unless the user erases
        // it.
        actions.add(
            GuidedAction.Builder(activity)
                .id(3L)
                .title(getString(R.string.uzcard_number))
                .description("8600")
                .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER)
                .descriptionEditable(true)
                .build()
        )
        actions.add(
            GuidedAction.Builder(activity)
                .id(4L)
                .title(getString(R.string.expiry_date))
                .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER)
                .description("")
                .descriptionEditable(true)
                .build()
        )
        // The save row exists only when hideSave is false. submitPayment never looks it up, so
        // leaving it out does not affect validation.
        if(!hideSave) {
            val subActions = arrayListOf<GuidedAction>()
            subActions.add(
                CallbackGuidedAction.Builder(requireContext()).setCallback {
                    // The callback receives the chosen sub-action, whose title becomes the row
                    // description, and notifyActionChanged redraws the row at that position.
                    findActionPositionById(2L).apply {
                        actions[this].description = it.title
                        notifyActionChanged(this)
                        saveCard = true
                    }
                }
                    .title(getString(R.string.yes))
                    .build()
            )
            subActions.add(
                CallbackGuidedAction.Builder(requireContext()).setCallback {
                    findActionPositionById(2L).apply {
                        actions[this].description = it.title
                        notifyActionChanged(this)
                        saveCard = false
                    }
                }
                    .title(getString(R.string.no))
                    .build()
            )
            actions.add(
                GuidedAction.Builder(activity)
                    .id(2L)
                    .title(getString(R.string.save_card))
                    .description(getString(R.string.yes))
                    .subActions(subActions)
                    .build()
            )

        }
        actions.add(
            CallbackGuidedAction.Builder(requireContext()).setCallback {
               submitPayment()
            }
                .title(getString(R.string.proceed))
                .build()
        )
        actions.add(
            CallbackGuidedAction.Builder(requireContext()).setCallback {
                // Cancel pops the back stack without sending anything.
                fragmentManager?.popBackStack()
            }
                .title(getString(R.string.cancel))
                .build()
        )
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = getString(R.string.uzcard_pay)
        val subtitle = String.format("Vistaro ID: %s", userMe.id)
        val description = getString(R.string.card_description)
        return GuidanceStylist.Guidance(title, description, subtitle, ColorDrawable(Color.TRANSPARENT))
    }

    private fun submitPayment() {
        // Any non-numeric amount, including a blank one, ends submission with a toast; the
        // remaining checks run only after parsing succeeds.
        val amount =  try{   Integer.parseInt(findActionById(1L).description.toString())}catch (t:Throwable) {
            Toast.makeText(context,"Поле сумма должно быть числом",Toast.LENGTH_SHORT).show()
            return;
        }
        val cardNumber = findActionById(3L).description.toString()
        val expiry = findActionById(4L).description.toString()
        // Only zero is rejected here. The next two checks reject a blank card number or expiry
        // with the same message.
        if (amount == 0) {
            Toast.makeText(context, getString(R.string.enter_all_fields), Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(cardNumber)) {
            Toast.makeText(context, getString(R.string.enter_all_fields), Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(expiry)) {
            Toast.makeText(context, getString(R.string.enter_all_fields), Toast.LENGTH_SHORT).show()
            return
        }
        // The progress holder is shown before the call and hidden in both result handlers.
        holder.show()
        // The amount is sent multiplied by 100, so 150 goes out as 15000, while the unmultiplied
        // value is later passed to verification.
        val subscription = Singleton.paycomService.postCardsCreate(merchantId,
            PaycomCardsCreateRequest(
                params = PaycomCardsCreateRequest.Params(
                    PaycomCardsCreateRequest.Params.Card(cardNumber, expiry),
                    amount*100,
                    saveCard
                )
            )

        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
        onPaymentResponse(amount,it)
        },{
            onPaymentError(it)
        })
        subscription.addTo(disposables)
    }

    private fun onPaymentResponse(amount:Int,response: PaycomCardsCreateResponse) {
        Logger.log("%s",response)
        holder.hide()
        // An error object inside a reply is shown in a cancelable alert. The Close handler is
        // empty, so the button only dismisses the alert and the form stays open for another try.
        if (response.error != null) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.error).apply {
                    setMessage(response.error!!.message).
                    setCancelable(true).
                    setNegativeButton(R.string.close) { dialogInterface, l -> onDismissClicked(dialogInterface,l) }.
                    show();
                }
        } else {
            // On success, the verification step is added through the fragment manager with the
            // amount as the user entered it.
            GuidedStepSupportFragment.add(fragmentManager, CardVerifyFragment.newInstance(merchantId, userMe,response,amount))
        }
    }
    private fun onDismissClicked(dialogInterface: DialogInterface, l: Int) {
    }
    /**
     * A failed call gives the user no message; only the stack trace is printed.
     */
    private fun onPaymentError(t: Throwable) {
        holder.hide()
        t.printStackTrace()
    }
}
