/*
 * A dialog that sets a pin by asking for it twice on one input field. Each press of the install
 * button, or each time the code cells are filled, rejects empty entries and those shorter than
 * four characters. The first valid entry is kept in code2, and the second must equal it. A match
 * is posted to the API. On success the dialog shows a toast, posts a refresh event, and dismisses;
 * on failure it shows the error and stays open.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.binding.OtpBinding
import app.fragments.DisposableFragment
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import api.client.DataResponse
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.RefreshEvent as PinCodeUpdatedEvent

class SetPinDialog : DisposableFragment() {
    override fun getTheme(): Int {
        return R.style.AppTheme_DialogStyle
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.set_pincode_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = OtpBinding.bind(view)

        b.name.setText(getString(R.string.set_pincode))
        b.description.setText(getString(R.string.set_pin_desc))

        // code holds the latest entry; code2 stays empty until the first valid pin is accepted.
        var code = ""
        var code2 = ""

        // Completing every cell clicks install, so automatic and manual submission share one path.
        b.code.setOtpCompletionListener { code3 ->
            code = code3.toString()
            b.install.performClick()
        }

        b.install.clicks().observeOn(AndroidSchedulers.mainThread()).subscribe {
            // The field is reread on each click, so the field text, not the listener's copy, is
            // what gets checked.
            code = b.code.text.toString()
            if (code.equals("")) {
                Toast.makeText(
                    requireContext(), getString(R.string.pin_is_empty), Toast.LENGTH_SHORT
                ).show()

                return@subscribe
            }

            // For example "12" is rejected with a size message, while "1234" passes.
            if (code.length < 4) {
                Toast.makeText(
                    requireContext(), getString(R.string.pin_code_size_error), Toast.LENGTH_SHORT
                ).show()
                return@subscribe
            }

            // The first entry is remembered, the second one must repeat it
            if (code2 == "") {
                b.name.setText(getString(R.string.repeat_pincode))
                // The description is blanked so that only the repeat prompt shows.
                b.description.setText("")
                b.code.setText("")

                code2 = code
            } else {
                // A mismatch keeps code2 and leaves the field as typed, so the user can correct
                // the repeat without re-entering the first pin.
                if (code2 != code) {
                    Toast.makeText(
                        requireContext(), R.string.wrong_pincode, Toast.LENGTH_SHORT
                    ).show()
                } else {
                    savePin(code)
                }
            }
        }.addTo(disposables)
    }

    /**
     * Posts the pin under the key "pincode" and handles the response on the main thread.
     */
    private fun savePin(code: String) {
        AppContainer.apiService
            .postUserData2(mapOf("pincode" to code)).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer { res: DataResponse<Map<String, String>> ->
                    this.onPinSaved(
                        res
                    )
                }, Consumer { throwable: Throwable? ->
                    this.onSaveError(
                        throwable!!
                    )
                }
            ).addTo(disposables)
    }

    /**
     * The toast is shown before dismiss, while requireContext still has a context.
     */
    private fun onPinSaved(d: DataResponse<Map<String, String>>) {
        Toast.makeText(
            requireContext(), getString(R.string.pin_code_successfully_installed), Toast.LENGTH_SHORT
        ).show()

        EventBus.post(PinCodeUpdatedEvent())
        dismiss()
    }

    /**
     * The dialog stays open with code2 and the field unchanged, so pressing install again repeats
     * the comparison and retries the save.
     */
    private fun onSaveError(t: Throwable) {
        Toast.makeText(requireContext(), t.localizedMessage, Toast.LENGTH_SHORT).show()

        t.printStackTrace()
    }
}
