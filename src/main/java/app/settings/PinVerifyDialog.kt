/*
 * A dialog that asks for the pin before a guarded screen opens. The screen and the expected pin
 * arrive as arguments. On a match it sets pinVerified, reports the screen to the parent fragment,
 * and dismisses. If the view is destroyed without a match, the parent is told the check was
 * cancelled, so the parent fragment must implement PinVerifyListener.
 */
package app.settings

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.binding.OtpDialogBinding
import app.fragments.DisposableFragment
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R

class PinVerifyDialog : DisposableFragment() {
    /**
     * Passed back unchanged in onScreenVerified so that the parent knows which action to continue
     * with.
     */
    enum class PinScreen {
        SCAN,
        PAYMENT,
        DEVICES,
        TVOD,
        EST,
        SELF_DESTROY
    }

    interface PinVerifyListener {
        fun onScreenVerified(screen: PinScreen)

        fun onVerificationCancelled()
    }

    private var pinVerified = false
    private var verifyListener: PinVerifyListener? = null

    override fun getTheme(): Int {
        return R.style.AppTheme_DialogStyle
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.verify_pincode_dialog, container, false)
    }

    override fun onDestroyView() {
        // A successful dismiss also destroys the view, so this flag keeps a verified dialog from
        // reporting a cancel as well.
        if (!pinVerified) {
            verifyListener?.onVerificationCancelled()
        }
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The cast throws if there is no parent fragment or it lacks the listener; because this
        // runs in onStart, the listener exists before any click can arrive.
        verifyListener = parentFragment as PinVerifyListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = OtpDialogBinding.bind(view)

        // Android 13 and later use the typed lookup, and older versions use the untyped one with a
        // safe cast; either way, a missing or wrong value throws.
        val screen =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments()
                .getSerializable("screen", PinScreen::class.java)!!
            else (requireArguments().getSerializable("screen") as? PinScreen)!!

        b.name.setText(getString(R.string.enter_pincode))

        var code: String? = null

        b.code.setOtpCompletionListener { code2 ->
            code = code2.toString()
            b.check.performClick()
        }

        // If no pin was passed, the method returns here, and the check button never gets a
        // handler.
        val pin = requireArguments().getString("pin") ?: return
        b.check.clicks().observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                code = b.code.text.toString()
                if (code.equals("")) {
                    Toast.makeText(
                        requireContext(), getString(R.string.pin_is_empty), Toast.LENGTH_SHORT
                    ).show()

                    return@subscribe
                }

                // Exact string equality, so for example "1234" does not match "01234".
                if (code.equals(pin)) {
                    pinVerified = true
                    verifyListener?.onScreenVerified(screen)
                    dismiss()
                } else Toast.makeText(
                    requireContext(), getString(R.string.wrong_pincode), Toast.LENGTH_SHORT
                ).show()
            }.addTo(disposables)

        b.code.requestFocus()
    }

    companion object {
        /**
         * The pin is stored with putSerializable, and because it is a String, getString reads it
         * back.
         */
        fun newInstance(screen: PinScreen, pin: String?): PinVerifyDialog {
            val args = Bundle()
            args.putSerializable("screen", screen)
            args.putSerializable("pin", pin)

            val fr = PinVerifyDialog()
            fr.arguments = args

            return fr
        }
    }
}
