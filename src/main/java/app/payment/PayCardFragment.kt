/*
 * Shows a leanback guided-step screen for paying an amount from a saved card, with actions to pay,
 * to open card removal, or to cancel. newInstance packs the card and an optional amount into the
 * arguments, and onCreate reads them back into the card field and a sum field. The Pay action runs
 * submitPayment, which checks the sum and sends it with the card id. On success it closes the
 * screen and posts two EventBus events so other screens can reload.
 */
package app.payment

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
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import app.fragments.CallbackGuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.RefreshEvent as ReloadEvent
import uz.allplay.apptv.util.ReloadCardsEvent as CardPaidEvent
import uz.allplay.base.api.model.Card

class PayCardFragment : GuidedStepFragment() {
    /**
     * Set in onCreate from the arguments, then read by the guidance header, submitPayment and the
     * remove-card action.
     */
    private lateinit var card: Card
    
    /**
     * Reads the sum field through its ACTION_SUM id, so it depends on onCreate having added that
     * action.
     */
    private fun submitPayment() {
        val activity = activity ?: return
        
        val sumField = findActionById(ACTION_SUM)
        val value = sumField.editDescription?.toString()
        
        // Blank text and anything Int cannot hold are rejected with a toast before any request is
        // sent. For example, "99999999999" overflows, so toIntOrNull gives null.
        if (value.isNullOrEmpty() || value.toIntOrNull() == null) {
            Toast.makeText(activity, getString(R.string.sum_field_cannot), Toast.LENGTH_SHORT).show()
            return
        }
        
        // Both callbacks hide this progress indicator unless isBackAllowed is true, in which case
        // they return without touching the UI.
        holder.showProgress()
        val apiService = AppContainer.apiService
        apiService.postCardPay(card.id, Integer.parseInt(value)).enqueue(object: DataCallback<ArrayList<String>>() {
            override fun onError(e: ApiError) {
                if (isBackAllowed)
                    return
                
                holder.hideProgress()
                // Flattens the error data into one comma-separated message.
                Toast.makeText(activity, TextUtils.join(", ", e.data.flatten()), Toast.LENGTH_SHORT).show()
            }
            
            override fun onSuccess(response: DataResponse<ArrayList<String>>) {
                if (isBackAllowed)
                    return
                
                holder.hideProgress()
                // A null payload still hides progress, but leaves the screen open and posts no
                // events.
                val data = response.data ?: return
                Toast.makeText(activity, TextUtils.join("\n", data), Toast.LENGTH_SHORT).show()
                // Pops this screen first, then posts the card-list reload event and the general
                // refresh event.
                this@PayCardFragment.fragmentManager?.popBackStack()
                EventBus.post(CardPaidEvent())
                EventBus.post(ReloadEvent())
            }
        })
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val context = context ?: return
        val arguments = this.arguments ?: return
        
        // The !! throws if the card argument is missing, so this screen must be built through
        // newInstance.
        card = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getSerializable(ARG_CARD, Card::class.java)!!
        } else {
            (arguments.getSerializable(ARG_CARD) as? Card)!!
        }
        
        // The amount is stored as a boxed Integer, hence javaObjectType. It is null when
        // newInstance got no amount.
        val amount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getSerializable(ARG_AMOUNT, Int::class.javaObjectType)
        } else {
            arguments.getSerializable(ARG_AMOUNT) as? Int
        }
        // A preset amount such as 5000 fills the field with "5000" and makes it read-only. Without
        // one, the field starts empty and editable.
        val amountStr = amount?.toString() ?: ""
        
        // 1 Sum field
        actions.add(GuidedAction.Builder(activity).id(ACTION_SUM).title(getString(R.string.pay_amount))
                .editDescription(amountStr)
                .descriptionEditable(amount == null)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .build())
        // 2 Pay button
        actions.add(CallbackGuidedAction.Builder(context).setCallback {
            // Validation happens inside submitPayment, so this tap always reaches it.
            submitPayment()
        }.title(getString(R.string.pay)).build())
        // 3 Remove card button
        actions.add(CallbackGuidedAction.Builder(context).setCallback {
            // Pushes the removal screen on top of this one. On success that screen pops back past
            // this one as well.
            GuidedStepSupportFragment.add(fragmentManager, RemoveCardFragment.newInstance(card))
        }.title(getString(R.string.remove_card)).build())
        // 4 Cancel button
        actions.add(CallbackGuidedAction.Builder(context).setCallback {
            fragmentManager?.popBackStack()
        }.title(getString(R.string.cancel)).build())
    }
    
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // The card number is the title and the expiry is the description, with a transparent icon.
        return GuidanceStylist.Guidance(card.number, card.expire, getString(R.string.pay_from_saved_card), ColorDrawable(Color.TRANSPARENT))
    }
    
    companion object {
        private const val ARG_CARD = "card"
        private const val ARG_AMOUNT = "amount"
        
        /**
         * This is the only action given an id, because submitPayment looks it up to read the
         * entered sum.
         */
        private const val ACTION_SUM = 0L
        fun newInstance(card: Card, amount: Int? = null): PayCardFragment {
            val args = Bundle()
            args.putSerializable(ARG_CARD, card)
            // A null amount is stored too, which onCreate reads back as "no preset amount".
            args.putSerializable(ARG_AMOUNT, amount)
            
            val fragment = PayCardFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
