/*
 * Guided-step screen for redeeming a voucher: an editable action with id 1 holds the code and an
 * action with id 0 submits it. Submitting reads the text straight from the first action's
 * description view and shows a toast if it is empty. Otherwise it posts the code to the activation
 * endpoint, then shows the server's error messages or a success toast and finishes the guided
 * steps. Focusing the code action installs a listener that blanks the field each time it gains
 * focus.
 */
package app.voucher

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer

class VoucherFragment : GuidedStepFragment() {
    private var voucherCode = ""
    private fun submitVoucher() {
        val activity = activity ?: return
		// Position 0 is the code action because it is added first; it is not the action whose id
		// is 0.
		voucherCode = getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_description)!!.text.toString()

		if (TextUtils.isEmpty(voucherCode)) {
            Toast.makeText(activity, getString(R.string.input_voucher_code), Toast.LENGTH_SHORT).show()
			return
        } else {
            AppContainer.apiService.postVoucherActivate(voucherCode).enqueue(object : DataCallback<Any>() {
                override fun onError(apiError: ApiError) {
                    // Both callbacks return early while isBackAllowed is true, so then no toast or
                    // navigation happens.
                    if (isBackAllowed) {
                        return
                    }
                    // Flattens apiError.data and joins it with newlines, one message per line.
                    Toast.makeText(activity, TextUtils.join("\n", apiError.data.flatten()), Toast.LENGTH_SHORT).show()
				}
                override fun onSuccess(apiSuccess: DataResponse<Any>) {
                    if (isBackAllowed) {
                        return
                    }
                    Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_SHORT).show()
                    finishGuidedStepSupportFragments()
                }
            })
        }
    }
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)
        val activity = activity ?: return
		// The description doubles as the editable input and starts out as the prompt string.
		val action = GuidedAction.Builder(activity).id(1L).title(getString(R.string.your_voucher_code)).description(getString(R.string.input_voucher_code)).descriptionEditable(true).editInputType(InputType.TYPE_CLASS_TEXT).build()
		actions.add(action)
		val action2 = GuidedAction.Builder(activity).id(0L).title(getString(R.string.ready)).build()
		actions.add(action2)
    }
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
		val voucherTitle = getString(R.string.voucher)
		val voucherStep = getString(R.string.step_1)
		val voucherDesc = getString(R.string.voucher_description)
		return GuidanceStylist.Guidance(voucherTitle, voucherDesc, voucherStep, ColorDrawable(Color.TRANSPARENT))
	}
    override fun onResume() { super.onResume() }
    override fun onGuidedActionClicked(action: GuidedAction) {
		super.onGuidedActionClicked(action)
		if(action.id==0L) submitVoucher()
	}
	override fun onGuidedActionFocused(action: GuidedAction?) {
		super.onGuidedActionFocused(action)
		when(action?.id) {
			1L -> {
				val text = getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_description)!!
				// Blanks the text each time the field gains focus; losing focus leaves it
				// unchanged.
				text.onFocusChangeListener = View.OnFocusChangeListener{ focusedView, hasFocus -> clearOnFocusLost(text, focusedView, hasFocus) }
			}
		}
	}
    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
		// Keeps voucherCode in step with the last edit, though submitVoucher later reads the view
		// again and overwrites it.
		if(action.id==1L) action.description?.let { voucherCode = it.toString() }
		return super.onGuidedActionEditedAndProceed(action)
	}
    
	companion object {
		private fun clearOnFocusLost(view: TextView, view2: View, hasFocus: Boolean) {
			when { hasFocus -> { view.text = "" } }
		}
		/** Creates a new instance of the VoucherFragment.  */
		val newInstance: VoucherFragment get() = VoucherFragment()
	}
}
