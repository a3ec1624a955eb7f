/*
 * Shows a leanback guided-step confirmation for deleting a saved card, with Remove and Cancel
 * actions. newInstance stores the card in the arguments, and onCreate reads it back. The Remove
 * action calls requestRemoveCard, which sends the card id to the API. On success it pops back past
 * the PayCardFragment that opened this screen and posts an event so card lists reload.
 */
package app.payment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.leanback.widget.GuidanceStylist
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import app.fragments.CallbackGuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.ReloadCardsEvent as CardRemovedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.base.api.model.Card

class RemoveCardFragment : GuidedStepFragment() {
    private lateinit var card: Card
    
    /**
     * Returns at once if the fragment has no activity, so no request is sent.
     */
    private fun requestRemoveCard() {
        val activity = activity ?: return
        
        holder.showProgress()
        val apiService = AppContainer.apiService
        // The response body is ignored, so it is typed as Any. Only success or failure matters
        // here.
        apiService.postCardDestroy(card.id).enqueue(object: DataCallback<Any>() {
            override fun onError(e: ApiError) {
                // While isBackAllowed is true the callback does nothing, which leaves the progress
                // indicator shown.
                if (isBackAllowed)
                    return
                
                holder.hideProgress()
                Toast.makeText(activity, TextUtils.join(", ", e.data.flatten()), Toast.LENGTH_SHORT).show()
            }
            
            // Success shows a fixed message rather than any text from the server.
            override fun onSuccess(response: DataResponse<Any>) {
                if (isBackAllowed)
                    return
                
                holder.hideProgress()
                Toast.makeText(activity, getString(R.string.remove_card_success), Toast.LENGTH_SHORT).show()
                // Flag 1 is the inclusive pop, so PayCardFragment is removed along with this
                // screen, returning to whatever was below it.
                popBackStackToGuidedStepSupportFragment(PayCardFragment::class.java, 1)
                // Only the card-list reload event is posted here, not the general refresh event
                // that payment posts.
                EventBus.post(CardRemovedEvent())
            }
        })
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val context = context ?: return
        val arguments = this.arguments ?: return
        
        // The !! throws if the card argument is missing, so instances must come from newInstance.
        card = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getSerializable(ARG_CARD, Card::class.java)!!
        } else {
            (arguments.getSerializable(ARG_CARD) as? Card)!!
        }
        
        // 1 Remove card button
        actions.add(CallbackGuidedAction.Builder(context).setCallback {
            requestRemoveCard()
        }.title(getString(R.string.remove_card)).build())
        // 2 Cancel
        actions.add(CallbackGuidedAction.Builder(context).setCallback {
            fragmentManager?.popBackStack()
        }.title(getString(R.string.cancel)).build())
    }
    
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // The card number is the title, with a fixed description and breadcrumb for the removal
        // prompt.
        return GuidanceStylist.Guidance(card.number, getString(R.string.remove_card_description), getString(R.string.card_removal), ColorDrawable(Color.TRANSPARENT))
    }
    
    companion object {
        private const val ARG_CARD = "card"
        fun newInstance(card: Card): RemoveCardFragment {
            val args = Bundle()
            args.putSerializable(ARG_CARD, card)
            
            val fragment = RemoveCardFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
