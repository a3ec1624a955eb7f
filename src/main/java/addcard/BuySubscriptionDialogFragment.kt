/*
 * Shows a purchase dialog for a package's service. The user picks a period, can apply a voucher
 * code, and pays from their balance, first topping it up from a saved card when the balance is
 * short. onViewCreated reads the package from the arguments, fills PeriodsAdapter, then starts
 * loadPaymentSystems and loadUser. Their callbacks set user, hasCardPayment and the card list, and
 * updateView recomputes the total and balanceDue from the selected period, the voucher and the
 * balance. The buy button or a BuyEvent leads to buy(), going through payWithCard first when money
 * is due and cards exist; Rx subscriptions are collected in disposables.
 */
package addcard

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.binding.CardItemBinding
import app.binding.PeriodBinding
import app.binding.PurchaseBinding
import app.fragments.DisposableFragment
import app.util.UiUtils
import util.formatNumber
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding3.view.clicks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.internal.LinkedTreeMap
import app.util.Logger
import uz.allplay.apptv.R
import uz.allplay.apptv.util.BuyEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.RefreshEvent as SubscriptionBoughtEvent
import uz.allplay.apptv.util.ReloadUserEvent as BalanceChangedEvent
import uz.allplay.base.api.model.Card
import uz.allplay.base.api.model.Package
import uz.allplay.base.api.model.PaymentSystem
import uz.allplay.base.api.model.PaymentSystemsResponse
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.model.Voucher
import kotlin.math.abs
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers
import uz.allplay.apptv.util.EventBus as RxBus
import uz.allplay.apptv.util.AppContainer as Singleton

class BuySubscriptionDialogFragment : DisposableFragment() {

    companion object {
        /**
         * Packs the package, a period number and an optional pincode under the keys "package",
         * "selected" and "pincode". onViewCreated reads "package" and "pincode" back under the
         * same keys, so the keys must stay in step.
         */
        fun newInstance(pkg: Package, selectedPeriod: Int, pincode: String?): BuySubscriptionDialogFragment {
            return BuySubscriptionDialogFragment().apply {
                arguments = Bundle().also {
                    it.putSerializable("package", pkg)
                    it.putInt("selected", selectedPeriod)
                    it.putString("pincode", pincode)
                }
            }
        }
    }

    /**
     * Filled by loadUser; while it is null, updateView skips every balance check and card-payment
     * step.
     */
    private var user: UserMe? = null
    private var pkg: Package? = null
    private var currency: String? = null
    private var binding: PurchaseBinding? = null
    /**
     * Set only after the server confirms the code and the voucher lists this package's service.
     * Cleared by the remove button.
     */
    private var appliedVoucher: Voucher? = null
    private var pincode: String? = null
    /**
     * Becomes true once the payment systems list contains a "card" entry. While it is false,
     * updateView asks for the list again instead of showing the card area.
     */
    private var hasCardPayment: Boolean = false
    /**
     * The part of the total the balance cannot cover, e.g. 24000 due with a 10000 balance gives
     * 14000. It is passed as an Int to the card top-up and to AddCardDialog, so any fraction is
     * dropped.
     */
    private var balanceDue: Double = 0.0

    override fun getTheme(): Int {
        return R.style.AppBuyDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.buy_package_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val h = PurchaseBinding.bind(view)

        // On API 33 and above the typed getSerializable is used. Older versions fall back to the
        // untyped call, and the safe cast gives null if the stored value has another type.
        pkg = if (Build.VERSION.SDK_INT >= 33) {
            requireArguments().getSerializable("package", Package::class.java)
        } else {
            requireArguments().getSerializable("package") as? Package
        }

        pincode = if (Build.VERSION.SDK_INT >= 33) {
            requireArguments().getSerializable("pincode", String::class.java)
        } else {
            requireArguments().getSerializable("pincode") as? String
        }

        // Shows the placeholder avatar at once; updateView loads the real avatar after the user
        // arrives.
        Glide.with(requireContext()).load(R.drawable.person_placeholder).apply(RequestOptions.circleCropTransform()).into(h.profileImage)

        binding = h

        // Prefers the localized service name and falls back to the plain name.
        h.name.text = pkg?.service?.localizedName ?: pkg?.service?.name
        val cardsAdapter = CardsAdapter()
        h.cardsView.adapter = cardsAdapter

        // The description is written only when a localized description exists; otherwise the
        // layout's own text stays.
        if (!TextUtils.isEmpty(pkg?.service?.localizedDescription)) {
            h.description.text = pkg?.service?.localizedDescription ?: pkg?.service?.description
        }
        val periodsAdapter = PeriodsAdapter()

        val periods = ArrayList<PeriodItem>()

        // Promo periods, when present, replace the regular ones entirely. The promo note is taken
        // from the last promo period in the list.
        if (pkg?.promoPeriods?.isNotEmpty() == true) {
            pkg?.promoPeriods?.forEach { (days, price) ->
                periods.add(PeriodItem(resources, days, price, pkg!!))
            }
            h.promoNote.text = (periods.last()).promoNote
        } else {
            pkg?.periods?.forEach { (days, price) ->
                periods.add(PeriodItem(resources, days, price, pkg!!))
            }
        }

        currency = pkg?.currency

        // Selecting position 0 is needed because getSelectedPeriod indexes items directly and
        // would fail at -1.
        periodsAdapter.setPeriods(periods, 0)
        h.periods.adapter = periodsAdapter

        // Both calls run in parallel. Each success ends in updateView, so the totals are refreshed
        // whichever answer comes last.
        loadPaymentSystems()
        loadUser()

        // An external BuyEvent buys directly and skips the card top-up check done by the buy
        // button.
        EventBus.observe(BuyEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            buy()
        }.also { disposables.add(it) }

        h.promocodeBtn.clicks().observeOn(AndroidSchedulers.mainThread()).subscribe {
            showPromocodeDialog()
        }.also { disposables.add(it) }

        h.promocodeRemoveBtn.clicks().observeOn(AndroidSchedulers.mainThread()).subscribe {
            appliedVoucher = null
            updateView()
        }.also { disposables.add(it) }

        h.addCard.clicks().observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Opens the add-card dialog with the amount still due, truncated to whole units.
            AddCardDialog.newInstance(balanceDue.toInt()).show(
                parentFragmentManager,
                "add_card_dialog"
            )
        }.also { disposables.add(it) }

        h.cancelBtn.clicks().observeOn(AndroidSchedulers.mainThread()).subscribe {
            dismiss()
        }.also { disposables.add(it) }

        h.buyBtn.clicks().observeOn(AndroidSchedulers.mainThread()).subscribe {
            // The button is disabled before any request so a second tap cannot start a second
            // purchase. buy() and some error paths re-enable it.
            h.buyBtn.isEnabled = false
            // Takes the card path only when money is due and at least one card is listed.
            // Otherwise buy() charges the balance as it is.
            if (balanceDue.toInt() > 0 && h.cardsView.adapter?.itemCount!! > 0) {
                payWithCard(cardsAdapter.getSelectedPosition())
            } else {
                buy()
            }
        }.also { disposables.add(it) }
    }

    /**
     * Tops up the balance from the chosen card by balanceDue, then buys. A position of -1 or one
     * past the end, as showCards sets when no card is chosen, skips the top-up and calls buy()
     * directly.
     */
    private fun payWithCard(selectedPosition: Int) {
        val adapter = (binding?.cardsView?.adapter) as CardsAdapter
        val card = adapter.getCards()
        if (selectedPosition != -1 && selectedPosition < card.size) {
            val card = adapter.getCards()[selectedPosition]
            // A card with a disabledAt date is refused locally. The buy button is re-enabled so
            // the user can pick another card.
            if (card.disabledAt != null) {
                Toast.makeText(requireContext(), getString(R.string.card_disabled_desc), Toast.LENGTH_SHORT).show()
                binding?.buyBtn?.isEnabled = true
                return
            }

            binding?.progressBar?.visibility = View.VISIBLE

            // Charges the card for balanceDue cut to an Int, e.g. 14000.75 becomes 14000.
            Singleton.apiService.postCardPay(card.id, balanceDue.toInt()).enqueue(object: DataCallback<ArrayList<String>>() {
                override fun onError(error: ApiError) {
                     if(!isUnavailable()) {
                         binding?.progressBar?.visibility = View.GONE
                         AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppBuyDialog),
                             R.style.AppBuyDialog)
                             .setMessage(TextUtils.join(", ", error.data.flatten()))
                             .setCancelable(true)
                             .setNegativeButton(R.string.cancel, null)
                             .show()
                     }
                }

                override fun onSuccess(response: DataResponse<ArrayList<String>>) {
                    if (!isUnavailable()) {
                        // Announces the balance change before buying so other screens can reload
                        // the user.
                        RxBus.post(BalanceChangedEvent())

                        buy()
                    }
                }
            })
        } else {
            buy()
        }
    }


    /**
     * Builds the voucher entry dialog in code: an EditText with 20dp side and bottom margins above
     * a hidden progress bar, in a vertical layout.
     */
    private fun showPromocodeDialog() {
        val promocodeView = EditText(ContextThemeWrapper(context, R.style.AppBuyDialog))
        promocodeView.setBackgroundResource(R.drawable.edittext_back)
        promocodeView.setHint(R.string.enter_promocode)

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = UiUtils.dpToPx(requireContext(), 20f)
        layoutParams.rightMargin = UiUtils.dpToPx(requireContext(), 20f)
        layoutParams.bottomMargin = UiUtils.dpToPx(requireContext(), 20f)
        promocodeView.layoutParams = layoutParams

        val progressView = ProgressBar(ContextThemeWrapper(context, R.style.AppBuyDialog))
        progressView.visibility = View.GONE

        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppBuyDialog), R.style.AppBuyDialog)
            .setTitle(R.string.promocode)

        val mainLayout = LinearLayout(requireContext())
        mainLayout.orientation = LinearLayout.VERTICAL

        mainLayout.addView(promocodeView)
        mainLayout.addView(progressView)

        val dialog = builder
            .setView(mainLayout)
            .setPositiveButton(R.string.apply, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        // The positive button is rebound so the dialog stays open until the code is checked
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Clicks go to onPromocodeApply instead of the default handler, which would close
                // the dialog at once.
                onPromocodeApply(promocodeView, progressView, dialog)
            }
        }

        dialog.show()
    }

    private fun onPromocodeApply(
        field: EditText,
        progressView: ProgressBar,
        dialog: AlertDialog
    ) {
        // Strips leading and trailing spaces and control characters, so an input of only blanks
        // counts as empty.
        val code = field.text.toString().trim { it <= ' ' }
        if (code.isEmpty()) {
            field.error = getString(R.string.error_field_required)
            return
        }

        // The field is locked while the check runs and unlocked in both the success and error
        // handlers.
        progressView.visibility = View.VISIBLE
        field.error = null
        field.isEnabled = false

        val subscription = Singleton.apiService.postVoucherCheckDiscount(code)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val voucher = response.data ?: return@subscribe
                Logger.debug("voucher: $voucher")

                field.isEnabled = true
                // The voucher is kept only if its service list holds this package's service id.
                // Otherwise a toast is shown and the voucher is dropped, but the dialog still
                // closes.
                if (voucher.services.contains(pkg?.service?.id)) {
                    appliedVoucher = voucher
                } else {
                    Toast.makeText(requireContext(), getString(R.string.voucher_not_valid), Toast.LENGTH_SHORT).show()
                }
                progressView.visibility = View.GONE
                dialog.dismiss()
                updateView()
            }, {
                // On failure the server messages appear as the field's error, one per line, and
                // the dialog stays open for another try.
                field.error = TextUtils.join("\n", ApiError.fromThrowable(it).data.flatten())
                field.isEnabled = true
                progressView.visibility = View.GONE
            })
        subscription.addTo(disposables)
    }

    /**
     * Recomputes the price shown for the selected period, the voucher block, the amount to debit
     * and the user header. It is called after each user load, voucher change and period click.
     */
    private fun updateView() {
        val h = binding ?: return

        // getSelectedPeriod needs a valid selectedPosition; setPeriods in onViewCreated sets it to
        // 0.
        val adapter = (h.periods.adapter as PeriodsAdapter)
        val selected = adapter.getSelectedPeriod()
        var summ = selected.price
        val voucher = appliedVoucher

        // For promo packages, voucher entry is hidden and any applied voucher is ignored; the full
        // promo price is compared with the balance.
        if (user != null && pkg?.promoPeriods?.isNotEmpty() == true) {
            h.promocodeView.visibility = View.GONE
            h.promoNote.visibility = View.VISIBLE
            h.promocodeBtn.visibility = View.GONE

            val balance = user?.balance ?: 0.0

            // Money is due only when the price is positive, the balance is not negative and the
            // balance is below the price. For example, a price of 30000 with a balance of 12000
            // gives balanceDue 18000. A balance of 30000 or more hides the cards.
            if (summ > 0 && balance >= 0 && balance < summ) {
                balanceDue = summ - balance
                h.debitInfo.text = getString(R.string.debit_info, formatNumber(summ - balance), currency)
                if (hasCardPayment) {
                    h.cardsViewHolder.visibility = View.VISIBLE
                } else {
                    // The card area stays hidden until loadPaymentSystems finds a card system. Its
                    // success calls loadUser, which comes back here.
                    loadPaymentSystems()
                }
            } else {
                h.cardsViewHolder.visibility = View.GONE
            }
        } else if (user != null && voucher != null) {
            h.promocodeView.visibility = View.VISIBLE
            h.promocodeBtn.visibility = View.GONE
            h.promocodeInfoView.text = getString(R.string.promocode_info, voucher.code, voucher.discount)
            // The discount is a percentage of the period price, e.g. 30000 with a 20 discount
            // gives 30000 - 6000 = 24000.
            summ -= summ * voucher.discount / 100

            val balance = user?.balance ?: 0.0

            if (summ > 0 && balance >= 0 && balance < summ) {
                balanceDue = summ - balance
                h.debitInfo.text = getString(R.string.debit_info, formatNumber(summ - balance), currency)
                if (hasCardPayment) {
                    h.cardsViewHolder.visibility = View.VISIBLE
                } else {
                    loadPaymentSystems()
                }
            } else {
                h.cardsViewHolder.visibility = View.GONE
            }
        } else if(voucher != null) {
            h.promocodeView.visibility = View.VISIBLE
            h.promocodeBtn.visibility = View.GONE
            h.promocodeInfoView.text = getString(R.string.promocode_info, voucher.code, voucher.discount)
            summ -= summ * voucher.discount / 100
        } else if(user != null) {
            val balance = user?.balance ?: 0.0

            if (summ > 0 && balance >= 0 && balance < summ) {
                balanceDue = summ - balance
                h.debitInfo.text = getString(R.string.debit_info, formatNumber(summ - balance), currency)
                if (hasCardPayment) {
                    h.cardsViewHolder.visibility = View.VISIBLE
                } else {
                    loadPaymentSystems()
                }
            } else {
                h.cardsViewHolder.visibility = View.GONE
            }

            h.promocodeBtn.visibility = View.VISIBLE
            h.promocodeView.visibility = View.GONE
        } else {
            h.promocodeBtn.visibility = View.VISIBLE
            h.promocodeView.visibility = View.GONE
        }
        // The total reflects any voucher discount worked out above.
        h.resultSummView.text = getString(R.string.result_summ, formatNumber(summ), currency)

        Glide.with(requireContext()).load(user?.avatar?.url_250x250).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.person_placeholder).into(h.profileImage)
        // The balance line hides when the user or their balance is missing, which is the case
        // before loadUser completes.
        if (user?.balance != null) {
            h.balance.text = getString(R.string.result_summ, user?.balance?.let { formatNumber(it) }, currency)
        } else {
            h.balance.visibility = View.GONE
        }
        h.userId.text = getString(R.string.allplay_id, user?.id)
    }

    /**
     * Sends the purchase for the selected period. It needs both the package and the view binding,
     * and does nothing when the package has no service.
     */
    private fun buy() {
        val p = pkg ?: return
        val h = binding ?: return

        val adapter = (h.periods.adapter as PeriodsAdapter)
        val selected = adapter.getSelectedPeriod()
        val summ = selected.price

        if (p.service != null) {
            val pkgId = pkg?.service?.id ?: return

            val p = h.progressBar
            p.visibility = View.VISIBLE
            h.buyBtn.isEnabled = false

            // The arguments are the service id, the period's days, a fixed 1, a promo flag (1 when
            // the package has promo periods, otherwise 0), the pincode and the applied voucher's
            // code or null.
            val subscription = Singleton.apiService.postBuySubscription(pkgId,
                selected.days,
                1,
                if (pkg?.promoPeriods?.isNotEmpty() == true) 1 else 0,
                pincode,
                appliedVoucher?.code
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ outcome ->
                    h.buyBtn.isEnabled = true
                    p.visibility = View.GONE

                    val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

                    val bundle = Bundle()
                    // The analytics value is the period's list price, before any voucher discount.
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, summ)

                    firebaseAnalytics.logEvent("xyz_success", bundle)

                    try {
                        // The server messages are read from a "messages" list inside the
                        // response's map data. If the data has another shape, the cast fails and a
                        // generic success toast is shown instead.
                        val msgs = (((outcome.data as LinkedTreeMap<*, *>?)?.get("messages")) as ArrayList<*>?)
                        if (msgs != null) {
                            Toast.makeText(context, TextUtils.join("\n", msgs), Toast.LENGTH_SHORT).show()
                        }
                    } catch (ex: ClassCastException) {
                        Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT).show()
                    }
                    // Both events go out before the dialog closes, so listeners can refresh
                    // subscriptions and the balance.
                    RxBus.post(SubscriptionBoughtEvent())
                    RxBus.post(BalanceChangedEvent())

                    dismiss()
                }, {
                    h.buyBtn.isEnabled = true
                    p.visibility = View.GONE
                    // Errors keep the dialog open and show the server messages, one per line.
                    val e = ApiError.fromThrowable(it)
                    AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppBuyDialog), R.style.AppBuyDialog)
                        .setTitle(R.string.error)
                        .setMessage(TextUtils.join("\n", e.data.flatten()))
                        .setPositiveButton(R.string.ok, null)
                        .show()
                })
            subscription.addTo(disposables)
        }
    }

    /**
     * One purchasable period: a day count and a price, with the package kept for its currency and
     * regular prices.
     */
    inner class PeriodItem(
        private val resources: Resources,
        val days: Int,
        val price: Double,
        private val pkg: Package,
    ) {

        /**
         * Builds the promo text from the days label, the value found in the package's regular
         * periods under the same day count (as an integer), and the currency.
         */
        val promoNote: String
            get() {
                val price = pkg.periods?.get(days)
                return String.format(
                    getString(R.string.promo_note),
                    resources.getQuantityString(R.plurals.days, abs(days), days),
                    price?.toInt(),
                    pkg.currency)
            }

        override fun toString(): String {
            // Formats as the days label, the price with two decimals and the currency.
            return String.format(
                "%s за %.2f %s",
                resources.getQuantityString(R.plurals.days, abs(days), days),
                price,
                pkg.currency
            )
        }
    }

    /**
     * Fills the card list, or hides the card container when the list is empty. The card marked
     * default starts selected, or none if no card is default (indexOfFirst gives -1). With reset,
     * the selection becomes cards.size, e.g. 3 for three cards.
     */
    private fun showCards(cards: ArrayList<Card>, reset: Boolean) {
        val h = binding ?: return
        if (cards.isNotEmpty()) {
            h.cardsContainer.visibility = View.VISIBLE
            val pos = cards.indexOfFirst { it.isDefault }
            // A position past the end leaves no card selected
            (h.cardsView.adapter as CardsAdapter).setCards(
                cards,
                if (reset) cards.size else pos
            )
        } else {
            h.cardsContainer.visibility = View.GONE
        }
    }

    /**
     * Radio-style list of periods. Choosing a row updates selectedPosition and triggers updateView
     * so the total follows the choice.
     */
    inner class PeriodsAdapter : RecyclerView.Adapter<PeriodsAdapter.PeriodViewHolder>() {
        private val items: ArrayList<PeriodItem> = ArrayList()
        private var selectedPosition: Int = -1
        /**
         * Shared by every row and rebound on each bind and click, so it always points at the row
         * handled last.
         */
        private lateinit var binding: PeriodBinding

        inner class PeriodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(position: Int) {
                binding = PeriodBinding.bind(itemView)
                val item = items.get(position)

                // The day count selects the plural form and is also passed as its format argument.
                binding.daysView.text = itemView.resources.getQuantityString(
                    R.plurals.days, item.days,
                    item!!.days
                )
                binding.summView.text =
                    getString(R.string.result_summ, formatNumber(item.price), currency)

                binding.radioBtn.isChecked = selectedPosition == position

                itemView.setOnClickListener {
                    binding = PeriodBinding.bind(it)
                    // Clicking the row that is already selected does nothing. Otherwise the old
                    // row is redrawn to clear its radio, and the clicked row's radio is checked
                    // directly.
                    if (selectedPosition != bindingAdapterPosition) {
                        val old = selectedPosition
                        selectedPosition = bindingAdapterPosition
                        // updateView runs after selectedPosition changes, so it reads the new
                        // period.
                        updateView()
                        this@PeriodsAdapter.notifyItemChanged(old)
                        binding.radioBtn.isChecked = true
                    }
                }
            }
        }

        fun getSelectedPosition(): Int {
            return selectedPosition
        }

        fun setSelectedPosition(selectedPosition: Int) {
            this.selectedPosition = selectedPosition
        }

        fun getSelectedPeriod(): PeriodItem {
            return items[selectedPosition]
        }

        fun getPeriods(): ArrayList<PeriodItem> {
            return items
        }

        /**
         * Replaces the list and selection together; the position must be valid before
         * getSelectedPeriod is called.
         */
        fun setPeriods(items: ArrayList<PeriodItem>, selectedPosition: Int) {
            this.selectedPosition = selectedPosition
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeriodViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.period_list_item, parent, false)
            return PeriodViewHolder(view)
        }

        override fun onBindViewHolder(holder: PeriodViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Radio-style list of saved cards. The selected position is read by the buy button's
     * payWithCard call.
     */
    inner class CardsAdapter : RecyclerView.Adapter<CardsAdapter.CardViewHolder>() {
        private val cards = ArrayList<Card>()
        private var selectedPosition: Int = -1
        private lateinit var binding: CardItemBinding

        inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(position: Int) {
                binding = CardItemBinding.bind(itemView)
                val item = cards[position]

                binding.numberView.text = item.number
                binding.expireView.text = item.expire
                // Marks the default card and shows the disabled label for cards with a disabledAt
                // date; such cards can still be selected.
                binding.isDefaultView.visibility = if (item.isDefault) View.VISIBLE else View.GONE
                binding.isDisabled.visibility =
                    if (item.disabledAt != null) View.VISIBLE else View.GONE

                binding.radioBtn.isChecked = selectedPosition == position

                itemView.setOnClickListener {
                    binding = CardItemBinding.bind(it)
                    // Same selection toggle as for periods, but without updateView, since the
                    // chosen card does not change the total.
                    if (selectedPosition != bindingAdapterPosition) {
                        val old = selectedPosition
                        selectedPosition = bindingAdapterPosition
                        this@CardsAdapter.notifyItemChanged(old)
                        binding.radioBtn.isChecked = true
                    }
                }
            }
        }

        fun getSelectedPosition(): Int {
            return selectedPosition
        }

        fun setSelectedPosition(selectedPosition: Int) {
            this.selectedPosition = selectedPosition
        }

        fun getCards(): ArrayList<Card> {
            return cards
        }

        fun setCards(cards: ArrayList<Card>, selectedPosition: Int) {
            this.selectedPosition = selectedPosition
            this.cards.clear()
            this.cards.addAll(cards)
            notifyDataSetChanged()

            // Shows the list again, which loadCards hid while loading.
            this@BuySubscriptionDialogFragment.binding?.cardsView?.visibility = View.VISIBLE
        }

        override fun getItemCount(): Int {
            return cards.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.card_list_item, parent, false)
            return CardViewHolder(view)
        }

        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            holder.bind(position)
        }
    }

    /**
     * Hides the card list and shows the progress bar until the response arrives. noSelection is
     * passed to showCards as reset.
     */
    private fun loadCards(noSelection: Boolean = false) {
        val h = binding ?: return

        h.cardsView.visibility = View.GONE
        h.progressBar.visibility = View.VISIBLE

        Singleton.apiService.getCards().enqueue(object : DataCallback<ArrayList<Card>>() {
            override fun onSuccess(response: DataResponse<ArrayList<Card>>) {
                if (!isUnavailable()) {
                    h.progressBar.visibility = View.GONE
                    // If the response has no data, the progress bar is hidden but the list stays
                    // hidden.
                    showCards(response.data ?: return, noSelection)
                }
            }

            override fun onError(error: ApiError) {
                if (!isUnavailable()) {
                    h.progressBar.visibility = View.GONE
                    Toast.makeText(
                        context,
                        TextUtils.join(", ", error.data.flatten()),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    private fun loadPaymentSystems() {
        // Every success reloads the user, which refreshes the totals. Each system of type "card"
        // sets hasCardPayment and starts a card load.
        Singleton.apiService.getUserPaymentSystems(1).enqueue(object :
            DataCallback<PaymentSystemsResponse>() {
            override fun onSuccess(response: DataResponse<PaymentSystemsResponse>) {
                if (!isUnavailable()) {
                    loadUser()

                    val data = response.data ?: return
                    data.systems?.forEach { system: PaymentSystem ->
                        if (system.type == "card") {
                            hasCardPayment = true
                            loadCards()
                        }
                    }
                }
            }
        })
    }

    private fun loadUser() {
        // Asks the user provider for the user with true as its argument. Each success stores the
        // user and redraws through updateView.
        val subscription = Singleton.userProvider.getUser(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                user = it
                updateView()
            }, {
                // errors are ignored
            })

        subscription.addTo(disposables)
    }
}
