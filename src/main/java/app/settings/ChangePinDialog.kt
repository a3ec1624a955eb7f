/*
 * A dialog that changes the user's pin in three steps on one input field. First it checks the
 * entry against the current pin loaded from the billing repository. Then it takes the new pin, and
 * then a repeat of it. The step is tracked by two things: the install button's label, and whether
 * the local code2 is still empty. A matching repeat is posted to the API. On success the dialog
 * posts a refresh event and closes; if the user fails to load, the dialog closes at once.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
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
import uz.allplay.base.api.model.UserMe

class ChangePinDialog : DisposableFragment() {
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

        b.name.setText(getString(R.string.enter_current_pin))
        b.description.setText(getString(R.string.enter_current_pin_desc))

        // code holds the latest entry; code2 holds the first new pin once given, and while it is
        // empty the repeat has not been asked for yet.
        var code = ""
        var code2 = ""

        b.install.setText(getString(R.string.next))
        // Filling every cell resets the line colour and clicks the button, so completion runs
        // exactly the same checks as a manual press.
        b.code.setOtpCompletionListener { code3 ->
            code = code3.toString()

            b.code.setLineColor(ContextCompat.getColor(requireContext(), R.color.line_color))

            b.install.performClick()
        }

        // Stays empty until getUser succeeds, and empty entries are rejected before the
        // comparison, so any first-step check made before then fails as a wrong pin.
        var pin = ""

        AppContainer.billingRepository.getUser(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { me: UserMe ->
                pin = me.data?.pincode.toString()
            }, Consumer { throwable: Throwable? ->
                this.onLoadFailed(
                    throwable!!
                )
            }).addTo(disposables)

        b.install.clicks().observeOn(AndroidSchedulers.mainThread()).subscribe {
            // The field text is reread on each click, so whatever the completion listener stored
            // in code is replaced here.
            code = b.code.text.toString()
            if (code.equals("")) {
                b.code.setLineColor(ContextCompat.getColor(requireContext(), R.color.badge_buy))

                Toast.makeText(
                    requireContext(), getString(R.string.pin_is_empty), Toast.LENGTH_SHORT
                ).show()

                return@subscribe
            }

            // For example "123" is rejected, while "1234" or any longer entry goes on.
            if (code.length < 4) {
                Toast.makeText(
                    requireContext(), getString(R.string.pin_code_size_error), Toast.LENGTH_SHORT
                ).show()
                return@subscribe
            }

            // While the button reads "next" the current pin is being checked
            if (b.install.text == getString(R.string.next)) {
                // A plain string comparison, so "1234" against a stored "01234" counts as wrong.
                if (code != pin) {
                    b.code.setLineColor(ContextCompat.getColor(requireContext(), R.color.badge_buy))

                    Toast.makeText(
                        requireContext(), getString(R.string.wrong_pincode), Toast.LENGTH_SHORT
                    ).show()

                    return@subscribe
                }

                // Clearing the field and relabelling the button to install moves to the new-pin
                // step, because the label test above then fails on the next click.
                b.code.setText("")

                b.name.setText(getString(R.string.enter_new_pin))
                b.description.setText(getString(R.string.enter_new_pin_desc))
                b.install.setText(getString(R.string.install))

                b.code.requestFocus()
                b.code.setLineColor(ContextCompat.getColor(requireContext(), R.color.line_color))
            } else {
                // The first new pin is remembered and the field is cleared for the repeat.
                if (code2 == "") {
                    b.code.setLineColor(ContextCompat.getColor(requireContext(), R.color.line_color))

                    b.name.setText(getString(R.string.repeat_pincode))
                    b.code.setText("")

                    code2 = code
                } else {
                    // On a mismatch code2 is kept, so the next click compares against the same
                    // first entry again rather than restarting.
                    if (code2 != code) {
                        Toast.makeText(
                            requireContext(), getString(R.string.wrong_pincode), Toast.LENGTH_SHORT
                        ).show()

                        b.code.setLineColor(
                            ContextCompat.getColor(
                                requireContext(), R.color.badge_buy
                            )
                        )
                    } else {
                        savePin(code)
                    }
                }
            }
        }.addTo(disposables)

        b.code.requestFocus()
    }

    /**
     * Posts the pin under the key "pincode" and handles the result on the main thread; a failure
     * only shows a toast, leaving the dialog open with its state intact.
     */
    private fun savePin(code: String) {
        AppContainer.apiService
            .postUserData2(mapOf("pincode" to code)).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer { res: DataResponse<Map<String, String>> ->
                    this.onPinChanged(
                        res
                    )
                }, Consumer { throwable: Throwable? ->
                    this.onChangeError(
                        throwable!!
                    )
                }
            ).addTo(disposables)
    }

    private fun onPinChanged(d: DataResponse<Map<String, String>>) {
        // The event goes out before dismiss so that listeners can refresh against the new pin.
        EventBus.post(PinCodeUpdatedEvent())

        Toast.makeText(
            requireContext(), getString(R.string.pin_code_successfully_changed), Toast.LENGTH_SHORT
        ).show()
        dismiss()
    }

    private fun onChangeError(t: Throwable) {
        Toast.makeText(requireContext(), t.localizedMessage, Toast.LENGTH_SHORT).show()

        t.printStackTrace()
    }

    /**
     * Without the current pin the first step cannot be checked, so the dialog simply closes.
     */
    private fun onLoadFailed(t: Throwable) {
        dismiss()
    }
}
