/*
 * Shows a dialog that asks for the user's current PIN and clears the stored PIN once the entry
 * matches it. On view creation the user's stored PIN is loaded in the background into a local
 * variable. The delete button's click stream checks the typed code and, only if it matches, sends
 * an update whose pincode is an empty string. On success a change event is posted, a toast is
 * shown and the dialog closes. All subscriptions are added to the inherited disposables.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.binding.OtpBinding
import app.fragments.DisposableFragment
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.RefreshEvent as PinCodeChangedEvent
import uz.allplay.apptv.util.TextCallback

class DeletePinCodeDialog : DisposableFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only affects a dialog created after it, so it has to run in onCreate, before
        // the view and dialog exist.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.set_pincode_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = OtpBinding.bind(view)

        binding.name.text = getString(R.string.enter_current_pin)
        binding.description.text = getString(R.string.pin_code_delete_current_desc)
        // Written by the completion listener, but the click handler re-reads the field, so this
        // value is overwritten on every click.
        var pin2 = ""
        binding.install.text = getString(R.string.delete)
        binding.code.setOtpCompletionListener(object : TextCallback {
            override fun accept(t: String) {
                pin2 = t.toString()
                // Filling the code field simulates a button press, so typed and clicked entries
                // pass through the same checks.
                binding.install.performClick()
            }
        })

        // Stays empty until getUser emits, so an early entry of four or more digits fails the
        // match check. A user with no data or no pincode yields the text "null" through
        // toString().
        var currentPin = ""

        val decorator = AppContainer.instance.billingRepository
        // If loading the user fails, the dialog closes instead of letting a PIN be checked against
        // an unknown value.
        decorator.getUser(true).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ user -> currentPin = user.data?.pincode.toString() }, { error -> onUserLoadError(error) })
            .addTo(disposables)

        binding.install.clicks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The field is read fresh on each click, which keeps the checks in step with what
                // is on screen.
                pin2 = binding.code.text.toString()
                // The checks run in order and each stops the handler. An empty field also
                // recolours the code line; "12" gives the size error; "1234" against a stored
                // "5678" gives the wrong-PIN message.
                if (pin2 == "") {
                    binding.code.setLineColor(ContextCompat.getColor(requireContext(), R.color.badge_buy))
                    Toast.makeText(requireContext(), getString(R.string.pin_is_empty), Toast.LENGTH_SHORT).show()
                    return@subscribe
                }
                if (pin2.length < 4) {
                    Toast.makeText(requireContext(), getString(R.string.pin_code_size_error), Toast.LENGTH_SHORT).show()
                    return@subscribe
                }
                if (pin2 != currentPin) {
                    Toast.makeText(requireContext(), getString(R.string.wrong_pincode), Toast.LENGTH_SHORT).show()
                    return@subscribe
                }
                // Reached only when the entry is non-empty, at least four characters long and
                // equal to the loaded PIN.
                deletePinCode()
            }
            .addTo(disposables)

        // Focus goes to the code field so input starts there as soon as the dialog opens.
        binding.code.requestFocus()
    }

    private fun onUserLoadError(error: Throwable) {
        // The error itself is not reported; the dialog just closes.
        dismiss()
    }

    private fun deletePinCode() {
        // Sends a one-entry map whose pincode is an empty string; the result is handled on the
        // main thread.
        AppContainer.instance.apiService.postUserData2(
            mapOf(
                "pincode" to ""
            )
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onDeleteSuccess() }, { error -> onDeleteError(error) })
            .addTo(disposables)
    }

    private fun onDeleteSuccess() {
        // The event is posted before the dialog closes, so listeners can refresh their PIN state.
        EventBus.post(PinCodeChangedEvent())
        Toast.makeText(requireContext(), getString(R.string.pin_code_successfully_deleted), Toast.LENGTH_SHORT).show()
        dismiss()
    }

    private fun onDeleteError(error: Throwable) {
        // The dialog stays open on failure, so the user can try again.
        Toast.makeText(requireContext(), error.localizedMessage, Toast.LENGTH_SHORT).show()
        error.printStackTrace()
    }
}
