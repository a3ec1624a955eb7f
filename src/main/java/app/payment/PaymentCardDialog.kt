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
import uz.allplay.apptv.util.Singleton
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.request.PaycomCardsCreateRequest
import uz.allplay.base.api.response.PaycomCardsCreateResponse
import vb.Logger

/**
 * Collects amount, card number and expiry, posts them to paycomService.postCardsCreate, and on
 * success hands the response to CardVerifyFragment.
 */
class PaymentCardDialog: GuidedStepFragment() {
    private lateinit var merchantId:String
    private var saveCard = true
    private lateinit var userMe: UserMe
    companion object Factory {
        /**
         * amount is stored with putSerializable so that a null amount can be passed. When hideSave
         * is true the save-card row is left out and saveCard keeps its default of true.
         */
        fun newInstance(merchantId:String?,userMe: UserMe,hideSave:Boolean=false,amount:Int?=null): PaymentCardDialog {
            val args = Bundle()
            args.putSerializable("user",userMe)
            args.putString("merchant_id",merchantId)
            args.putBoolean("hide_save",hideSave)
            args.putSerializable("amount",amount)
            return PaymentCardDialog().apply {
                arguments = args
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The class-taking getSerializable overload exists only from API 33. The !! throws if
        // "user" is missing, so this fragment must be built through newInstance.
        userMe = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments().getSerializable("user",
            UserMe::class.java) else requireArguments().getSerializable("user") as? UserMe)!!
        // javaObjectType is needed because the stored value is a boxed Integer. The primitive int
        // class would not match it.
        val amount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments().getSerializable("amount",Int::class.javaObjectType) else requireArguments().getSerializable("amount") as? Int
        // The cast throws if merchant_id is null, so a null merchantId must not reach newInstance.
        merchantId = requireArguments().getString("merchant_id") as String
        val hideSave = requireArguments().getBoolean("hide_save")
        // The ids 1, 3, 4 and 2 are looked up again in submitPayment and in the save-card
        // callbacks. Renumbering one means changing it in both places.
        N2().add(
            GuidedAction.Builder(activity)
                .id(1L)
                .m(getString(R.string.pay_amount))
                .b(amount?.toString()  ?: "")
                .c(InputType.TYPE_CLASS_NUMBER)
                .d(amount==null)
                .build()
        )
        N2().add(
            GuidedAction.Builder(activity)
                .id(3L)
                .m(getString(R.string.uzcard_number))
                .b("8600")
                .c(InputType.TYPE_CLASS_NUMBER)
                .d(true)
                .build()
        )
        N2().add(
            GuidedAction.Builder(activity)
                .id(4L)
                .m(getString(R.string.expiry_date))
                .c(InputType.TYPE_CLASS_NUMBER)
                .b("")
                .d(true)
                .build()
        )
        if(!hideSave) {
            val subActions = arrayListOf<CallbackGuidedAction>()
            // Both the yes and no callbacks find the save-card row by id 2L and record the choice
            // in saveCard, which is read at submit time.
            subActions.add(
                CallbackGuidedAction.Builder(requireContext()).callback {
                    I2(2L).apply {
                        N2()[this].N(it.u())
                        c3(this)
                        saveCard = true
                    }
                }
                    .title(getString(R.string.yes))
                    .build()
            )
            subActions.add(
                CallbackGuidedAction.Builder(requireContext()).callback {
                    I2(2L).apply {
                        N2()[this].N(it.u())
                        c3(this)
                        saveCard = false
                    }
                }
                    .title(getString(R.string.no))
                    .build()
            )
            N2().add(
                GuidedAction.Builder(activity)
                    .id(2L)
                    .m(getString(R.string.save_card))
                    .b(getString(R.string.yes))
                    .subActions(subActions)
                    .build()
            )

        }
        N2().add(
            CallbackGuidedAction.Builder(requireContext()).callback {
               submitPayment()
            }
                .title(getString(R.string.proceed))
                .build()
        )
        N2().add(
            CallbackGuidedAction.Builder(requireContext()).callback {
                fragmentManager?.X0()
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
        // Any parse failure aborts the submit with a toast. This covers an empty field,
        // non-digits, or a value beyond Int range.
        val amount =  try{   Integer.parseInt(H2(1L).m().toString())}catch (t:Throwable) {
            Toast.makeText(context,"Поле сумма должно быть числом",Toast.LENGTH_SHORT).show()
            return;
        }
        val cardNumber = H2(3L).m().toString()
        val expiry = H2(4L).m().toString()
        // Zero is treated the same as an empty field.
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
        // Both onPaymentResponse and onPaymentError hide holder again.
        holder.show()
        // The amount is sent multiplied by 100, so 1500 becomes 150000.
        val subscription = Singleton.paycomService.postCardsCreate(merchantId,
            PaycomCardsCreateRequest(
                params = PaycomCardsCreateRequest.Params(
                    PaycomCardsCreateRequest.Params.Card(cardNumber, expiry),
                    amount*100,
                    saveCard
                )
            )

        ).observeOn(r8.b_2.c())
            .subscribe({
        onPaymentResponse(amount,it)
        },{
            onPaymentError(it)
        })
        n9.a_2.a(subscription, disposables)
    }

    private fun onPaymentResponse(amount:Int,response: PaycomCardsCreateResponse) {
        Logger.log("%s",response)
        holder.hide()
        // A server-side error arrives on the success path with error set. In that case only a
        // dialog is shown and no verification step is added.
        if (response.error != null) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.error).apply {
                    setMessage(response.error!!.message).
                    setCancelable(true).
                    setNegativeButton(R.string.close) { dialogInterface, l -> onDismissClicked(dialogInterface,l) }.
                    show();
                }
        } else {
            GuidedStepSupportFragment.add(fragmentManager, CardVerifyFragment.newInstance(merchantId, userMe,response,amount))
        }
    }
    private fun onDismissClicked(dialogInterface: DialogInterface, l: Int) {
    }
    /**
     * Transport failures only hide the progress indicator. The user sees no message.
     */
    private fun onPaymentError(t: Throwable) {
        holder.hide()
        t.printStackTrace()
    }
}
