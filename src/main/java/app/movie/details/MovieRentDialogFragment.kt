/*
 * Shows a dialog for renting or buying a movie. It reads the movie, price, rental days, purchase
 * type and optional pincode from arguments and fills the layout. It then fetches the user to work
 * out how much of the price the balance leaves unpaid. When something is still owed and the server
 * lists a card payment system, saved cards are loaded into CardsAdapter, and the buy button
 * charges the selected card for the rounded-up shortfall before calling buy4 to post the purchase.
 * Otherwise buy4 runs directly, and a BuyEvent on the EventBus also triggers it.
 */
package app.movie.details

import addcard.AddCardDialog
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding3.view.clicks
import app.binding.CardItemBinding
import app.binding.MovieRentBinding
import app.fragments.DisposableFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import util.formatNumber
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.BuyEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.MovieBoughtEvent
import uz.allplay.apptv.util.ReloadUserEvent as ProfileModifiedEvent
import uz.allplay.base.api.model.Card
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.PaymentSystemsResponse

class MovieRentDialogFragment : DisposableFragment() {

    companion object Factory {
        /**
         * Stores every value under the keys that onViewCreated reads back, so a renamed key must
         * change in both places; a null pincode is stored as a null string.
         */
        fun newInstance(movie: Movie, price: Int, days: Int, type: String, pincode: String? = null): MovieRentDialogFragment {
            val fragment = MovieRentDialogFragment()
            fragment.arguments = Bundle().apply {
                putSerializable("movie", movie)
                putInt("price", price)
                putInt("days", days)
                putString("purchase_type", type)
                putString("pincode", pincode)
            }
            return fragment
        }
    }

    private var movie: Movie? = null
    /**
     * Set once the user loads, as price minus balance. A value of zero or less means the balance
     * covers the price. Until the user arrives it stays 0, so the buy button goes straight to
     * buy4.
     */
    private var amountDue = .0
    /**
     * Falls back to "est" when the argument is absent. The value "tvod" selects the rental texts
     * in bindMovie, and the value is sent as is to postMovieBuy.
     */
    private lateinit var purchaseType: String
    private var pincode: String? = null

    private lateinit var binding: MovieRentBinding

    override fun getTheme(): Int {
        return R.style.AppRentDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.movie_rent_dialog, container, false)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = requireArguments()

        // From API 33 the typed getSerializable is used; older releases use the untyped call with
        // a safe cast, so an entry of the wrong type yields null.
        movie = if (Build.VERSION.SDK_INT >= 33) {
            args.getSerializable("movie", Movie::class.java)
        } else {
            args.getSerializable("movie") as? Movie
        }

        val price = args.getInt("price")
        val days = args.getInt("days")
        purchaseType = args.getString("purchase_type", "est")
        pincode = args.getString("pincode", null)

        binding = MovieRentBinding.bind(view)
        // With a null movie nothing is bound, no click streams exist, and buy4 returns early.
        movie?.let {
            bindMovie(binding, it, price, days, purchaseType)
        }

        // A BuyEvent posted from elsewhere starts the purchase on the main thread; the
        // subscription is disposed with the fragment's other subscriptions.
        EventBus.observe(BuyEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                buy4()
            }
            .addTo(disposables)
    }

    /**
     * Fills the static fields first, then starts the user fetch and the two click streams, all
     * tied to disposables.
     */
    private fun bindMovie(binding: MovieRentBinding, it: Movie, price: Int, days: Int, type: String) {
        val poster = it.poster?.url_340x450
        if (poster != null) {
            Glide.with(binding.poster).load(poster).into(binding.poster)
        } else {
            binding.poster.setImageDrawable(null)
        }

        // A fresh adapter is installed here; loadCards, payWithCard and updateCardsAdapter get it
        // back by casting cardsView.adapter.
        val adapter = CardsAdapter()
        binding.cardsView.adapter = adapter

        if (!TextUtils.isEmpty(it.title)) {
            binding.title.text = it.title
        } else {
            binding.title.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(it.titleOrig)) {
            binding.titleOrig.text = it.titleOrig
        } else {
            binding.titleOrig.text = ""
        }

        binding.price.text = getString(R.string.price_sum, price.toString())

        if (type == "tvod") {
            binding.typeTitle.text = getString(R.string.movie_rental)
            binding.typeDesc.text = getString(R.string.rental_desc)
            // getQuantityString chooses the plural form from days and also uses days as the format
            // argument.
            binding.typeInfo.text = getString(R.string.rent_desc, resources.getQuantityString(R.plurals.days, days, days))
        } else {
            binding.typeTitle.text = getString(R.string.movie_purchase)
            binding.typeDesc.text = getString(R.string.purchase_desc)
            binding.typeInfo.text = getString(R.string.est_desc)
        }

        binding.approveText.text = getString(R.string.buy_approve, price)

        AppContainer.instance.billingRepository.getUser(refresh = true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.avatar != null) {
                    Glide.with(requireContext())
                        .load(it.avatar?.url_250x250)
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.person_placeholder)
                        .into(binding.avatar)
                } else {
                    Glide.with(requireContext())
                        .load(R.drawable.person_placeholder)
                        .apply(RequestOptions.circleCropTransform())
                        .into(binding.avatar)
                }

                if (null != it.balance) {
                    binding.balance.text = getString(R.string.result_summ, it.balance?.formatNumber(), it.balanceCurrency)
                } else {
                    binding.balance.visibility = View.GONE
                }

                binding.allplayId.text = getString(R.string.allplay_id, it.id)

                // Part of the price not covered by the balance has to be paid by card
                amountDue = price - (it.balance ?: .0)
                // Example: price 15000 with balance 9000.5 gives 5999.5, which is shown and
                // triggers loadPaymentSystems. A balance of 20000 gives -5000 and hides the card
                // section. A null balance counts as 0.
                if (amountDue > .0) {
                    binding.dueView.text = getString(R.string.price_sum, amountDue.formatNumber())

                    loadPaymentSystems()
                } else {
                    binding.cardsViewHolder.visibility = View.GONE
                }
            }, {
                ApiError.showError(it, context)
            })
            .addTo(disposables)

        binding.addCard.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                // ceil rounds the shortfall up so the suggested top-up is never below it, e.g.
                // 5999.5 becomes 6000.
                AddCardDialog.newInstance(ceil(amountDue).toInt()).show(parentFragmentManager, "add_card_dialog")
            }
            .addTo(disposables)

        binding.buyBtn.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                // Disabled at once; buy4's callbacks or payWithCard's failure paths turn it back
                // on.
                binding.buyBtn.isEnabled = false
                // A card is charged only when money is owed and cards have loaded; otherwise buy4
                // attempts the purchase with the balance alone.
                if (amountDue > .0 && adapter.items.isNotEmpty()) {
                    payWithCard(adapter.selectedPosition)
                } else {
                    buy4()
                }
            }
            .addTo(disposables)
    }

    private fun buy4() {
        if (null == movie) {
            return
        }
        binding.buyBtn.isEnabled = false

        // movie is checked for null just above.
        AppContainer.instance.apiService.postMovieBuy(movie!!.id, purchaseType, pincode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                binding.buyBtn.isEnabled = true
                // Other listeners learn of the purchase through MovieBoughtEvent before the dialog
                // closes.
                EventBus.post(MovieBoughtEvent())
                Toast.makeText(context, R.string.success, Toast.LENGTH_LONG).show()
                binding.progressBar.visibility = View.GONE
                dialog?.dismiss()
            }, {
                binding.buyBtn.isEnabled = true
                binding.progressBar.visibility = View.GONE
                ApiError.showError(it, context)
            })
            .addTo(disposables)
    }

    /**
     * Hides the list and shows progress; submitCards makes the list visible again. The only caller
     * in this file passes the default false.
     */
    private fun loadCards(skipToLastCard: Boolean = false) {
        binding.cardsView.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
        AppContainer.instance.apiService.getCards()
            .enqueue(object : DataCallback<ArrayList<Card>>() {
                override fun onSuccess(data: DataResponse<ArrayList<Card>>) {
                    // Skips the callback when isUnavailable reports true, so binding is not
                    // touched once the view cannot be used.
                    if (isUnavailable()) {
                        return
                    }
                    binding.progressBar.visibility = View.GONE
                    // When the response carries no data, the method returns after hiding progress,
                    // and the list stays hidden.
                    updateCardsAdapter(data.data ?: return, skipToLastCard)
                }

                override fun onError(error: ApiError) {
                    if (isUnavailable()) {
                        return
                    }
                    binding.progressBar.visibility = View.GONE
                    // All error messages are flattened into one comma-separated toast.
                    Toast.makeText(context, TextUtils.join(", ", error.data.flatten()), Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun updateCardsAdapter(list: ArrayList<Card>, skipToLast: Boolean) {
        // Preselect the first default card, if any
        var selected = -1
        var i = 0
        for (card in list) {
            if (card.isDefault) {
                selected = i
                break
            }
            i++
        }
        val adapter = binding.cardsView.adapter as CardsAdapter
        // With skipToLast the selection becomes list.size. payWithCard's range check sends that
        // value to buy4.
        adapter.submitCards(list, if (skipToLast) list.size else selected)
    }

    private fun loadPaymentSystems() {
        AppContainer.instance.apiService.getUserPaymentSystems(1)
            .enqueue(object : DataCallback<PaymentSystemsResponse>() {
                override fun onSuccess(data: DataResponse<PaymentSystemsResponse>) {
                    if (isUnavailable()) {
                        return
                    }
                    // Each system of type "card" shows the card holder and calls loadCards.
                    // Without such a system the holder keeps its layout visibility.
                    data.data?.systems?.forEach {
                        if (it.type == "card") {
                            binding.cardsViewHolder.visibility = View.VISIBLE
                            loadCards()
                        }
                    }
                }
            })
    }

    /**
     * An out-of-range position or NO_POSITION falls back to buy4. A disabled card only shows a
     * toast and re-enables the button. Any other card is charged ceil(amountDue), then buy4 runs.
     */
    private fun payWithCard(position: Int) {
        val adapter = binding.cardsView.adapter as CardsAdapter
        val cards = adapter.items
        if (position == RecyclerView.NO_POSITION || position >= cards.size) {
            buy4()
            return
        }
        val card = cards[position]
        if (card.disabledAt != null) {
            Toast.makeText(requireContext(), getString(R.string.card_disabled_desc), Toast.LENGTH_SHORT).show()
            binding.buyBtn.isEnabled = true
            return
        }
        binding.progressBar.visibility = View.VISIBLE
        AppContainer.instance.apiService.postCardPay(card.id, ceil(amountDue).toInt())
            .enqueue(object : DataCallback<ArrayList<String>>() {
                override fun onSuccess(data: DataResponse<ArrayList<String>>) {
                    if (isUnavailable()) {
                        return
                    }
                    // ProfileModifiedEvent is ReloadUserEvent under an alias. It is posted after
                    // the charge and before buy4 so that listeners reload the user.
                    EventBus.post(ProfileModifiedEvent())
                    buy4()
                }

                override fun onError(error: ApiError) {
                    if (isUnavailable()) {
                        return
                    }
                    binding.progressBar.visibility = View.GONE
                    binding.buyBtn.isEnabled = true
                    // The failure text appears in an alert dialog built on an AppBuyDialog-themed
                    // context; progress and the button are restored first.
                    AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppBuyDialog))
                        .setMessage(TextUtils.join(", ", error.data.flatten()))
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            })
    }

    /**
     * A single-choice list of cards whose selectedPosition is read by the buy button. The shared
     * binding field is reassigned in onBindViewHolder just before holder.bind, so each bind writes
     * into the row being bound.
     */
    inner class CardsAdapter : RecyclerView.Adapter<CardsAdapter.CardViewHolder>() {

        val items = arrayListOf<Card>()
        /**
         * Starts with no selection. It is set by submitCards and by row clicks.
         */
        var selectedPosition = RecyclerView.NO_POSITION

        private lateinit var binding: CardItemBinding

        inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(pos: Int) {
                val c = items[pos]
                binding.numberView.text = c.number
                binding.expireView.text = c.expire
                binding.isDefaultView.visibility = if (c.isDefault) View.VISIBLE else View.GONE
                binding.isDisabled.visibility = if (c.disabledAt != null) View.VISIBLE else View.GONE
                // Only the row at selectedPosition shows a checked radio.
                binding.radioBtn.isChecked = (selectedPosition == pos)

                binding.root.setOnClickListener {
                    // Rebinds the shared field to the clicked row so that row's radio is checked.
                    // The previous row is redrawn by notifyItemChanged and loses its check.
                    binding = CardItemBinding.bind(it)
                    if (selectedPosition != adapterPosition) {
                        val old = selectedPosition
                        selectedPosition = adapterPosition
                        notifyItemChanged(old)

                        binding.radioBtn.isChecked = true
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
            return CardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_list_item, parent, false))
        }

        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            binding = CardItemBinding.bind(holder.itemView)
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Replaces the contents wholesale, sets the selection and redraws every row. It then shows
         * the list that loadCards hid.
         */
        fun submitCards(cards: ArrayList<Card>, selected: Int) {
            selectedPosition = selected
            items.clear()
            items.addAll(cards)
            notifyDataSetChanged()
            // The qualified name reaches the fragment's binding, since the adapter's own binding
            // field shadows it.
            this@MovieRentDialogFragment.binding.cardsView.visibility = View.VISIBLE
        }

    }

}
