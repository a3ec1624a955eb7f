package addcard

import android.annotation.SuppressLint
import android.content.res.Resources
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
import app.fragments.DisposableFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding3.view.clicks
import com.google.gson.internal.LinkedTreeMap
import app.binding.PeriodBinding
import app.binding.SubscriptionBinding
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.BuyEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.RefreshEvent
import uz.allplay.base.api.model.UMSPackage
import uz.allplay.base.api.model.UserMe
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Dialog-styled fragment that lists the periods of one UMS package and buys the chosen period
 * through the API. The views, the adapter and the purchase all go through the stored binding.
 */
class BuyUmsPackageDialogFragment : DisposableFragment() {
    private var binding: SubscriptionBinding? = null
    private var umsPackage: UMSPackage? = null
    private var pincode: String? = null
    private var userMe: UserMe? = null

    companion object {
        /**
         * The arguments are read back in onViewCreated under the same keys. The package must be
         * Serializable because it travels in the Bundle.
         */
        fun newInstance(
            pkg: UMSPackage,
            selected: Int,
            pincode: String?
        ): BuyUmsPackageDialogFragment {
            val fragment = BuyUmsPackageDialogFragment()
            val args = Bundle()
            args.putSerializable("package", pkg)
            args.putInt("selected", selected)
            args.putString("pincode", pincode)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getTheme(): Int = R.style.AppBuyDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.buy_ums_package_fragment, container, false)

    /**
     * Reads the arguments, fills the header and the period list, and then wires the purchase
     * triggers. All subscriptions go into disposables, so they are released together with the
     * fragment.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        val binding = SubscriptionBinding.bind(v)
        val args = requireArguments()
        // The typed getSerializable overload exists only from API 33 on
        umsPackage = if (Build.VERSION.SDK_INT >= 33) {
            args.getSerializable("package", UMSPackage::class.java) as UMSPackage?
        } else {
            args.getSerializable("package") as? UMSPackage
        }
        // A null pincode is kept as null because the default passed here is null.
        pincode = requireArguments().getString("pincode", null)

        Glide.with(requireContext())
            .load(R.drawable.person_placeholder)
            .apply(RequestOptions.circleCropTransform())
            .into(binding.profileImage)
        // The binding is stored only here. Both buy2 and the adapter's click handler reach the
        // summary and buttons through this field, and buy2 does nothing while it is null.
        this.binding = binding

        binding.name.text = umsPackage?.service?.localizedName ?: umsPackage?.service?.name
        // The description is set only when the localized text is non-empty. Otherwise the layout's
        // own text is left in place.
        if (!TextUtils.isEmpty(umsPackage?.service?.localizedDescription)) {
            binding.description.text =
                umsPackage?.service?.localizedDescription ?: umsPackage?.service?.description
        }

        val items = ArrayList<PeriodItem>()
        umsPackage?.let { pack ->
            pack.periods?.forEach {
                // Each period is destructured by position, so its first component is the day count
                // and its second is the price.
                val (days, price) = it
                items.add(PeriodItem(resources, days, price, pack))
            }
        }
        val adapter = PeriodsAdapter()
        // The first period starts out selected.
        adapter.setItems(items, 0)
        binding.periods.adapter = adapter
        // This indexes the item at position 0, so at least one period is needed; an empty list
        // makes this lookup throw. For periods [(30, 15000), (90, 40000)], the summary shows
        // 15000.
        binding.resultSummView.text = getString(
            R.string.result_summ,
            items[adapter.selectedPosition].price
        )

        // A BuyEvent posted anywhere on the bus starts the same purchase as the buy button does.
        EventBus.observe(BuyEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { buy2() }
            .also { it.addTo(disposables) }

        binding.cancelBtn.clicks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { dismiss() }
            .also { it.addTo(disposables) }

        binding.buyBtn.clicks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The button is disabled at once, so repeated taps cannot start several purchases
                // before buy2 shows the progress bar.
                binding.buyBtn.isEnabled = false
                buy2()
            }
            .also { it.addTo(disposables) }

        loadUserMe()
    }

    /**
     * Buys the period the adapter has selected. It returns quietly when the package, the binding
     * or the package's service is null.
     */
    private fun buy2() {
        val umsPackage = this.umsPackage ?: return
        val bnd = this.binding ?: return
        val adapter = bnd.periods.adapter as PeriodsAdapter
        val selectedItem = adapter.getSelectedItem()
        umsPackage.service?.let { service ->
            bnd.progressBar.visibility = View.VISIBLE
            bnd.buyBtn.isEnabled = false
            AppContainer.apiService
                .postUMSBuyPackage2(service.id, selectedItem.days)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // On success the button and progress bar are restored before the dialog
                        // closes. This keeps the views consistent if the toast fails.
                        bnd.buyBtn.isEnabled = true
                        bnd.progressBar.visibility = View.GONE
                        try {
                            // The response data is expected to be a map with a "messages" list. If
                            // the cast fails, a generic success toast is shown instead. If the
                            // list is absent, no toast appears, but in every case a refresh is
                            // posted and the dialog is dismissed.
                            val data = it.data as LinkedTreeMap<String, Any>?
                            val messages = data?.get("messages") as ArrayList<*>?
                            if (messages != null) {
                                Toast.makeText(
                                    context,
                                    TextUtils.join("\n", messages),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: ClassCastException) {
                            Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT).show()
                        }
                        EventBus.post(RefreshEvent())
                        dismiss()
                    },
                    {
                        bnd.buyBtn.isEnabled = true
                        bnd.progressBar.visibility = View.GONE
                        // The failure is converted to an ApiError, whose nested message lists are
                        // flattened and joined into one line each in an alert.
                        val e = ApiError.fromThrowable(it)
                        AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppBuyDialog), R.style.AppBuyDialog)
                            .setTitle(R.string.error)
                            .setMessage(TextUtils.join("\n", e.data.flatten()))
                            .setPositiveButton(R.string.ok, null)
                            .show()
                    }
                )
                .also { it.addTo(disposables) }
        }
    }

    /**
     * Fetches the current user and keeps it in userMe. Errors are dropped by the empty handler.
     */
    private fun loadUserMe() {
        AppContainer.billingRepository.getUser(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ userMe = it }, {}).also { it.addTo(disposables) }
    }

    /**
     * Single-choice list of periods. selectedPosition is -1 until setItems runs, and
     * getSelectedItem throws for that value.
     */
    inner class PeriodsAdapter : RecyclerView.Adapter<PeriodsAdapter.PeriodViewHolder>() {
        val items = ArrayList<PeriodItem>()
        var selectedPosition = -1
        private lateinit var binding: PeriodBinding

        fun getSelectedItem() = items[selectedPosition]

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeriodViewHolder {
            val rootView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.period_list_item, parent, false)
            return PeriodViewHolder(rootView)
        }

        override fun onBindViewHolder(holder: PeriodViewHolder, position: Int) {
            // The shared binding is overwritten on every bind, so it always points at the most
            // recently bound or clicked row.
            binding = PeriodBinding.bind(holder.itemView)
            holder.bind2(position)
        }

        @SuppressLint("NotifyDataSetChanged")
        fun setItems(items: ArrayList<PeriodItem>, selectedPos: Int) {
            selectedPosition = selectedPos
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        inner class PeriodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Shows the row's plural day count and price, and checks the radio button only when
             * this row is the selected one.
             */
            fun bind2(position: Int) {
                val binding = PeriodBinding.bind(itemView)
                this@PeriodsAdapter.binding = binding

                val item = items[position]

                binding.daysView.text = itemView.resources.getQuantityString(R.plurals.days, item.days, item.days)
                binding.summView.text = getString(R.string.result_summ, item.price)
                binding.radioBtn.isChecked = selectedPosition == position

                binding.root.setOnClickListener {
                    val b = PeriodBinding.bind(it)
                    this@PeriodsAdapter.binding = b

                    // Selecting a new row redraws the old row through notifyItemChanged, which
                    // unchecks it. The new row is checked directly, without a rebind. For example,
                    // with 0 selected and row 2 tapped: oldPos is 0, selectedPosition becomes 2,
                    // row 0 rebinds unchecked, and the summary shows row 2's price.
                    if (selectedPosition != bindingAdapterPosition) {
                        val oldPos = selectedPosition
                        selectedPosition = bindingAdapterPosition
                        notifyItemChanged(oldPos)
                        this@BuyUmsPackageDialogFragment.binding?.resultSummView?.text =
                            getString(R.string.result_summ, item.price)
                        this@PeriodsAdapter.binding.radioBtn.isChecked = true
                    }
                }
            }
        }
    }

    inner class PeriodItem(
        private val resources: Resources,
        val days: Int,
        val price: Int,
        private val p: UMSPackage
    ) {
        /**
         * The absolute day count chooses the plural form, while the signed value is what gets
         * printed. The price is shown with two decimals followed by the package currency; for 30
         * days at 15000, the middle part reads 15000.00.
         */
        override fun toString(): String = String.format(
            "%s за %.2f %s",
            resources.getQuantityString(R.plurals.days, Math.abs(days), days),
            price.toDouble(),
            p.currency
        )
    }
}
