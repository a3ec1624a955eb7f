/*
 * A dialog screen where the user picks a reason for stopping a subscription's auto-renewal and
 * sends it to the API. newInstance packs the subscription and pincode into arguments, and
 * onViewCreated reads them back and wires the listeners. Clicking or focusing one of five reason
 * holders unchecks the previous holder and checks the new one, and each choice sets reasonText.
 * The cancel button runs onCancelClicked, which completes the text-based reasons, then cancelSub2
 * posts the request and closes the dialog on success. Every Rx subscription goes into
 * compositeDisposable, which onDestroyView clears.
 */
package addcard

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.fragments.DisposableFragment
import com.jakewharton.rxbinding3.view.clicks
import app.binding.CancelReasonBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.rxkotlin.addTo
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.RefreshEvent as SubscriptionCancelledEvent
import uz.allplay.base.api.model.Subscription

class CancelSubscriptionDialog : DisposableFragment(), View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Stays null until onViewCreated, so the helper methods return early when it is missing.
     */
    private var binding: CancelReasonBinding? = null
    private var subscription: Subscription? = null

    /**
     * Holds the view id of the selected holder, not a reason code; it is null until the first
     * selection.
     */
    private var selectedReasonId: Int? = null
    private var pincode: String? = null
    private val dateFormat = SimpleDateFormat("d MMMM yyyy в HH:mm", Locale.getDefault())
    /**
     * The default means pressing cancel without choosing a reason still sends "No answer".
     */
    private var reasonText = "No answer"

    /**
     * Shows progress and disables the button before the call, then restores or closes the dialog
     * on the main thread. The visible progress bar also acts as the in-flight flag that
     * onCancelClicked checks.
     */
    private fun cancelSub2() {
        val b = binding ?: return
        b.progressBar.visibility = View.VISIBLE
        b.cancelBtn.isEnabled = false
        AppContainer.apiService
            .postSubscriptionChangeAutoRenew( subscription!!.id,0,reasonText,pincode ?: "").observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableCompletableObserver(){
                // Other screens learn of the change through the EventBus event, and the dialog
                // then closes itself.
                override fun onComplete() {
                    Toast.makeText(requireContext(), getString(R.string.sub_cancelled), Toast.LENGTH_SHORT).show()
                    EventBus.post(SubscriptionCancelledEvent())
                    dismiss()
                }

                // Undoes the busy state so the user can retry with the same reason.
                override fun onError(e: Throwable) {
                    Toast.makeText(requireContext(), e.localizedMessage, Toast.LENGTH_SHORT).show()
                    b.progressBar.visibility = View.GONE
                    b.cancelBtn.isEnabled = true
                }

            }).addTo(compositeDisposable)
    }

    private fun onCancelClicked(b: CancelReasonBinding, it: Unit) {
        // Ignores taps while a request is still running, so only one request goes out at a time.
        if (b.progressBar.visibility == View.VISIBLE) return
        // The "Technical issue: " and "Other: " prefixes mark reasons that still need the user's
        // text. The checks match on the prefix, so the current text replaces any text appended
        // earlier.
        if (reasonText.startsWith("Technical issue: ")) {
            // The emptiness check ignores whitespace, and the text is trimmed when it is
            // appended.
            if (b.technicalIssue.text.isBlank()) {
                Toast.makeText(requireContext(), getString(R.string.describe_problem), Toast.LENGTH_SHORT).show()
                return
            } else {
                // Example: typing "  slow video " gives "Technical issue: slow video".
                reasonText = "Technical issue: " + b.technicalIssue.text.trim().toString()
            }
        }

        if (reasonText.startsWith("Other: ")) {
            if (b.otherReasonText.text.isBlank()) {
                Toast.makeText(requireContext(), getString(R.string.describe_problem), Toast.LENGTH_SHORT).show()
                return
            } else {
                reasonText = "Other: " + b.otherReasonText.text.trim().toString()
            }
        }

        // Only reached when any required text is filled in.
        cancelSub2()
    }

    /**
     * Sets reasonText and checks the radio button for the holder with this id. The two prefix
     * reasons also show their text field and move focus into it.
     */
    private fun checkReason(id: Int) {
        val b = binding ?: return
        // Choosing the current holder again does nothing, so text already typed is kept.
        if (selectedReasonId == null || selectedReasonId != id) {
            // This is stored before the id is matched, so an unknown id becomes selected but
            // leaves reasonText unchanged.
            selectedReasonId = id
            if (id == b.technicalIssueHolder.id) {
                reasonText = "Technical issue: "
                b.technicalRadioBtn.isChecked = true
                b.technicalIssue.visibility = View.VISIBLE
                b.technicalIssue.requestFocus()
            } else if (id == b.costIssueHolder.id) {
                reasonText = "Cost related reason"
                b.costRadioBtn.isChecked = true
            } else if (id == b.useIssueHolder.id) {
                reasonText = "I don't use this service enough"
                b.useRadioBtn.isChecked = true
                b.useServiceDesc.visibility = View.VISIBLE
            } else if (id == b.otherIssueHolder.id) {
                reasonText = "Other: "
                b.otherRadioBtn.isChecked = true
                b.otherReasonText.visibility = View.VISIBLE
                b.otherReasonText.requestFocus()
            } else if (id == b.declineHolder.id) {
                reasonText = "No answer"
                b.declineRadioBtn.isChecked = true
            }
        }
    }

    /**
     * Clears the radio button and any typed text for the holder, so choosing it again starts
     * empty. reasonText is left to the next checkReason call.
     */
    private fun uncheckReason(id: Int) {
        val b = binding ?: return
        if (id == b.technicalIssueHolder.id) {
            b.technicalRadioBtn.isChecked = false
            b.technicalIssue.visibility = View.GONE
            b.technicalIssue.setText("")
        } else if (id == b.costIssueHolder.id) {
            b.costRadioBtn.isChecked = false
        } else if (id == b.useIssueHolder.id) {
            b.useRadioBtn.isChecked = false
            b.useServiceDesc.visibility = View.GONE
        } else if (id == b.otherIssueHolder.id) {
            b.otherRadioBtn.isChecked = false
            b.otherReasonText.visibility = View.GONE
            b.otherReasonText.setText("")
        } else if (id == b.declineHolder.id) {
            b.declineRadioBtn.isChecked = false
        }
    }

    override fun getTheme(): Int {
        return R.style.AppCancelDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cancel_subscription_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = CancelReasonBinding.bind(view)
        // On API 33 and later, the typed getSerializable overload is used. Older versions use a
        // safe cast, which yields null on a type mismatch.
        val argSubscription: Serializable? = if (Build.VERSION.SDK_INT >= 33) {
            requireArguments().getSerializable("subscription", Subscription::class.java)
        } else {
            requireArguments().getSerializable("subscription") as? Subscription
        }
        subscription = argSubscription as Subscription?

        val argPincode: Serializable? = if (Build.VERSION.SDK_INT >= 33) {
            requireArguments().getSerializable("pincode", String::class.java)
        } else {
            requireArguments().getSerializable("pincode") as? String
        }
        pincode = argPincode as String?
        binding = b
        // The click stream is added to compositeDisposable, so clearing it stops cancel handling.
        b.cancelBtn.clicks().observeOn(AndroidSchedulers.mainThread()).subscribe { onCancelClicked(b, it) }.addTo(compositeDisposable)
        b.technicalIssueHolder.setOnClickListener(this)
        b.costIssueHolder.setOnClickListener(this)
        b.useIssueHolder.setOnClickListener(this)
        b.otherIssueHolder.setOnClickListener(this)
        b.declineHolder.setOnClickListener(this)
        // The same handler runs on focus, so moving focus onto a holder selects it without a
        // click.
        b.technicalIssueHolder.setOnFocusChangeListener(this)
        b.costIssueHolder.setOnFocusChangeListener(this)
        b.useIssueHolder.setOnFocusChangeListener(this)
        b.otherIssueHolder.setOnFocusChangeListener(this)
        b.declineHolder.setOnFocusChangeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here drops any pending API result, so its callbacks cannot touch the binding
        // after the view is gone.
        compositeDisposable.clear()
    }

    /**
     * Handles clicks on the five holders. The previous holder has to be unchecked before
     * checkReason overwrites selectedReasonId, or the old id would be lost.
     */
    override fun onClick(v: View?) {
        if (binding?.cancelBtn?.isEnabled == false) {
            binding?.cancelBtn?.isEnabled = true
        }
        if (v?.id != selectedReasonId) {
            if (binding?.cancelBtn?.isEnabled == false) {
                binding?.cancelBtn?.isEnabled = true
            }
            selectedReasonId?.let { uncheckReason(it) }
            v?.let { checkReason(it.id) }
        }
    }

    companion object Factory {

        /**
         * The pincode may be null. It is stored as given, and cancelSub2 later replaces null with
         * an empty string.
         */
        fun newInstance(sub: Subscription, pincode: String?): CancelSubscriptionDialog {
            val fragment = CancelSubscriptionDialog()
            val args = Bundle()
            args.putSerializable("subscription", sub)
            args.putSerializable("pincode", pincode)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Only gaining focus changes the selection, so losing focus leaves the chosen reason in place.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            if (v?.id != selectedReasonId) {
                if (binding?.cancelBtn?.isEnabled == false) {
                    binding?.cancelBtn?.isEnabled = true
                }
                selectedReasonId?.let { uncheckReason(it) }
                v?.let { checkReason(it.id) }
            }
        }
    }
}
