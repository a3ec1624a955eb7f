/*
 * Shows a dialog that adds a bank card, confirms it with a code when needed, and then charges the
 * amount passed to newInstance. onViewCreated wires every control. The add button checks the typed
 * fields and posts the card. The server reply either pays at once, when the card is already
 * verified, or swaps the form for a code-entry view with a resend countdown. The confirm button
 * posts the code for the stored card, and both paths end in payForCard, which posts a BuyEvent and
 * dismisses on success. The card and timer fields carry state between these handlers, so the
 * confirm and resend actions depend on the add request having filled card first.
 */
package addcard

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.binding.AddCardBinding
import app.fragments.DisposableFragment
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import uz.allplay.apptv.R
import uz.allplay.apptv.util.BuyEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.AppContainer as Singleton
import uz.allplay.base.api.model.Card
import app.util.Logger
import io.reactivex.rxkotlin.addTo as a

class AddCardDialog : DisposableFragment() {
    private lateinit var binding: AddCardBinding
    /**
     * Charge shown through the price_sum string. It is read from the arguments in onViewCreated
     * and becomes 0 when the argument is missing, and a 0 here stops the add button at its first
     * check.
     */
    private var amount: Int = 0
    /**
     * Resend countdown. Each new timer cancels the previous one, so only one updates resendButton
     * at a time, and a successful verify also cancels it.
     */
    private var timer: CountDownTimer? = null

    /**
     * Card returned by postCardAdd. It stays null until that request succeeds, so a verify or
     * resend sent before then passes a null id.
     */
    private var card: Card? = null

    companion object {
        /**
         * Stores the amount as a Serializable, so a null Int is kept as null. onViewCreated reads
         * it back and turns null into 0.
         */
        fun newInstance(amount: Int?): AddCardDialog {
            val args = Bundle()
            args.putSerializable("amount", amount)

            val fragment = AddCardDialog()
            fragment.arguments = args

            return fragment
        }
    }

    override fun getTheme(): Int {
        return R.style.AppCardDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_card_dialog, container, false)
    }

    /**
     * Tracks the checkbox state. A click on the saveCard row flips this field and the checkbox
     * together, so the two stay in step.
     */
    private var saveCardChecked = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = AddCardBinding.bind(view)

        binding.saveCard.setOnClickListener{
            binding.saveCardCheckbox.isChecked = !saveCardChecked
            saveCardChecked = !saveCardChecked
        }
        binding.cardNumber.addTextChangedListener(CardNumberWatcher())

        val args = requireArguments()

        // The typed getSerializable overload only exists from API 33 on
        val storedAmount: Int? = if (Build.VERSION.SDK_INT >= 33) {
            args.getSerializable("amount", Int::class.javaObjectType)
        } else {
            args.getSerializable("amount") as? Int
        }
        amount = storedAmount ?: 0
        binding.debitInfo.text = getString(R.string.price_sum, amount.toString())

        binding.confirmCode.setOnClickListener { button ->
            binding.progressBar.visibility = View.VISIBLE
            val code = binding.codeInput.text.toString()
            // An empty code is rejected without a request, and the progress bar shown just above
            // is hidden again.
            if(code.isEmpty()) {
                binding.progressBar.visibility = View.GONE
                Toast.makeText(requireContext(), R.string.enter_code, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Stays disabled while the request runs, so a second tap cannot send a duplicate
            // verify. Both the success and error paths turn it back on.
            binding.confirmCode.isEnabled = false

            Singleton.apiService.postCardVerify(card?.id, code)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Logger.log("%s", button)
                        binding.confirmCode.isEnabled = true
                        // On success the progress bar stays visible. payForCard hides it on error
                        // and dismisses the dialog on success.
                        card?.let { c ->
                            payForCard(c)
                        }

                        timer?.cancel()
                    }, {
                        binding.confirmCode.isEnabled = true
                        binding.progressBar.visibility = View.GONE
                        it.printStackTrace()
                        ApiError.showError(it, requireContext())
                    })
                    .a(disposables)
        }

        binding.addCard.setOnClickListener {
            // Strips the spaces that CardNumberWatcher inserts, so "1234 5678 9012 3456" becomes
            // the 16 digits checked below.
            fun getEditTextString(str: Editable): String {
                return Regex(" ").replace(str, "")
            }
            val number = getEditTextString(binding.cardNumber.text)
            val month =  binding.month.getText().toString()
            val year = binding.year.text.toString()

            // Checks run in this order and stop at the first failure, each showing its own toast.
            // No request is sent until all four pass.
            if(amount == 0) {
                Toast.makeText(context, R.string.enter_all_fields, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            if(TextUtils.isEmpty(number) || number.length != 16) {
                Toast.makeText(context, R.string.wrong_card_number, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if(TextUtils.isEmpty(month) || month.length != 2) {
                Toast.makeText(context, R.string.wrong_month_number, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if(TextUtils.isEmpty(year) || year.length != 2) {
                Toast.makeText(context, R.string.wrong_year_number, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Month and year join with no separator into MMYY, so a two-digit month and a
            // two-digit year give a four-character string.
            val expire = "$month$year"
            binding.progressBar.visibility = View.VISIBLE
            Singleton.apiService.postCardAdd(number, expire)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val addCard = it.data
                        card = addCard?.card

                        // A card the server already reports as verified skips the code step and is
                        // charged at once.
                        if(card?.isVerified == true) {
                            card?.let { card -> payForCard(card) }
                            return@subscribe
                        }

                        // Hides the card form and buttons and shows the code-entry view, which the
                        // confirm and resend handlers then work against.
                        binding.saveCard.visibility = View.GONE
                        binding.enterCardHolder.visibility = View.GONE
                        binding.buttonsHolder.visibility = View.GONE
                        binding.enterCodeView.visibility = View.VISIBLE

                        binding.codeInput.requestFocus()

                        binding.progressBar.visibility = View.GONE
                        val addCode = addCard?.code
                        binding.phone.text = getString(R.string.input_confirm_code_with_phone,
                                addCode?.phone)

                        timer?.cancel()
                        // Counts down from code.wait milliseconds, or from 60000 when the response
                        // has none, ticking once per second. A tick with 59400 ms left shows 59.
                        timer = (object : CountDownTimer(
                                addCard?.code?.wait ?: 60000,
                                1000
                        ) {
                            override fun onTick(millisUntilFinished: Long) {
                                // Ticks can arrive after the view is gone, so each callback
                                // returns early when isUnavailable() is true, before it touches
                                // binding.
                                if(isUnavailable()) { return }

                                binding.resendButton.text = getString(R.string.timer_sec, (millisUntilFinished / 1000))
                                binding.resendButton.isEnabled = false
                            }

                            override fun onFinish() {
                                if(isUnavailable()) { return }

                                binding.resendButton.text = getString(R.string.resend_code)
                                binding.resendButton.isEnabled = true
                            }

                        }).start()
                    }, {
                        it.printStackTrace()
                        binding.progressBar.visibility = View.GONE
                        ApiError.showError(it, requireContext())
                    })
                    .a(disposables)

        }

        binding.cancelButton.setOnClickListener {
            dismiss()
        }

        binding.resendButton.setOnClickListener {
            // Resends for the card id stored by the add step. On success the countdown is rebuilt
            // the same way as after adding, using the new wait value.
            Singleton.apiService.postCardResendCode(card?.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val addCard = it.data
                        binding.progressBar.visibility = View.GONE

                        val addCode = addCard?.code
                        binding.phone.text = getString(R.string.input_confirm_code_with_phone,
                                addCode?.phone)

                        timer?.cancel()
                        timer = object  : CountDownTimer(
                                addCard?.code?.wait ?: 60000,
                                1000
                        ) {
                            override fun onTick(millisUntilFinished: Long) {
                                if(isUnavailable()) { return }

                                binding.resendButton.text = getString(R.string.timer_sec, (millisUntilFinished / 1000))
                                binding.resendButton.isEnabled = false
                            }

                            override fun onFinish() {
                                if(isUnavailable()) { return }

                                binding.resendButton.text = getString(R.string.resend_code)
                                binding.resendButton.isEnabled = true
                            }

                        }
                        timer?.start()
                    }, {
                        it.printStackTrace()
                        ApiError.showError(it, requireContext())
                    })
                    .a(disposables)
        }

        // Done on the year field hides the keyboard and moves focus to the add button instead of
        // submitting. Returning true consumes that action, and other actions fall through.
        binding.year.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm =  context
                        ?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)

                binding.addCard.requestFocus()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Same handling for the code field, except that focus moves to the confirm button.
        binding.codeInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm =  context
                    ?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)

                binding.confirmCode.requestFocus()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    /**
     * Charges amount to the given card through an enqueued callback rather than Rx, so each
     * callback checks isUnavailable() itself.
     */
    private fun payForCard(card: Card) {
        Singleton.apiService.postCardPay(card.id, amount)
            .enqueue(object : DataCallback<ArrayList<String>>() {
                override fun onError(apiError: ApiError) {
                    if(isUnavailable()) { return }

                    binding.progressBar.visibility = View.GONE
                    // apiError.data is flattened and joined with ", " into one message. Closing
                    // the alert leaves the dialog open so the user can retry.
                    AlertDialog.Builder(
                            ContextThemeWrapper(requireContext(), R.style.AppBuyDialog),
                            R.style.AppBuyDialog)
                        .setMessage(TextUtils.join(", ", apiError.data.flatten()) )
                        .setCancelable(true)
                        .setNegativeButton(R.string.close, null)
                        .show()
                }

                override fun onSuccess(apiSuccess: DataResponse<ArrayList<String>>) {
                    if(isUnavailable()) { return }

                    // Posts BuyEvent so listeners on the bus learn of the purchase, then closes
                    // this dialog.
                    EventBus.post(BuyEvent())
                    dismiss()
                }
            })
    }

    /**
     * Formats the card number into groups of four digits while the user types.
     */
    inner class CardNumberWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            if(s == null) { return }
            // Formatting runs only while the text holds at most 16 characters, counting any spaces
            // already inserted.
            if(s.length > 16) { return }

            // Put a space after every group of four digits
            var ind = 4
            // Spaces go at indexes 4, 9 and 14, each five apart to step over the previous group
            // and its space. Typing "12345" inserts at index 4 and gives "1234 5". Each insert
            // changes the Editable, which calls this watcher again with the longer text.
            while(ind < s.length) {
                if(s.toString()[ind] != ' ') {
                    s.insert(ind, " ")
                }
                ind += 5
            }
        }
    }
}
