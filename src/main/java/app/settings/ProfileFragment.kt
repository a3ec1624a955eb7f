/*
 * Shows the signed-in user's profile on a focus-driven screen and routes menu choices to account,
 * settings, PIN and account-deletion flows. loadUser fetches the user from the billing repository
 * as an Rx stream and, on the main thread, either fills the profile text and a signed-in menu
 * (bindUser) or a signed-out menu (onUserLoadError). Menu entries are plain TextViews built by
 * addMenuItem. onClick and the settings dialog both dispatch by comparing an item's text with
 * localized strings. Account deletion runs from optional PIN check through confirmation, API call,
 * logout and local Realm cleanup, and the LoginEvent it posts makes this fragment reload.
 */
package app.settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.fragments.RealmFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import settings.ManageProfileDialogFragment
import app.binding.ProfileFragmentBinding
import api.client.ApiError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import kotlin.properties.Delegates
import app.util.UiUtils
import util.formatNumber
import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.AccountActivity
import uz.allplay.apptv.section.account.BuySubscriptionActivity
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.auth.LogoutActivity
import uz.allplay.apptv.section.devices.DevicesActivity
import uz.allplay.apptv.section.money.AddMoneyActivity
import uz.allplay.apptv.section.profile.DefaultSectionChooserActivity
import uz.allplay.apptv.section.profile.LanguageChooserActivity
import uz.allplay.apptv.section.profile.SupportSpeedtestActivity
import uz.allplay.apptv.section.profile.TVPlayerChooserActivity
import uz.allplay.apptv.section.voucher.VoucherActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoginEvent
import uz.allplay.apptv.util.RefreshEvent as ReloadEvent
import uz.allplay.apptv.util.ScreensaverState
import uz.allplay.base.api.model.Subscription
import uz.allplay.base.api.model.UserMe

/**
 * Also acts as the PinVerifyListener for PIN checks it starts, and as the click listener for every
 * generated menu item.
 */
class ProfileFragment : RealmFragment(), View.OnClickListener, PinVerifyDialog.PinVerifyListener {


    /**
     * Delegates.notNull makes a read before onViewCreated assigns these throw
     * IllegalStateException.
     */
    private var defaultBackgroundColor: Int by Delegates.notNull()
    private var selectedBackgroundColor: Int by Delegates.notNull()

    /**
     * Only valid between onCreateView and onDestroyView. The binding getter's !! throws if any
     * code, including event-driven reloads, touches it outside that window.
     */
    private var viewBinding: ProfileFragmentBinding? = null
    private val binding get() = viewBinding!!

    /**
     * Null until the first successful load. The settings, PIN and delete flows read pincode and
     * profile from it, so before that they behave as if the user had no PIN.
     */
    private var userMe: UserMe? = null
    /**
     * The most recent item added with white = false. Later items use its id as their left focus
     * target.
     */
    private var lastTextView: TextView? = null


    /**
     * cacheOnly is passed straight to the repository; the reload event uses true, while login,
     * auth change and view creation use false. The view is reset synchronously and then filled
     * when the stream emits.
     */
    fun loadUser(cacheOnly: Boolean = false) {
        // Shows the placeholder avatar first, so a user without an avatar URL, or a failed load,
        // keeps the placeholder.
        val requestManager = Glide.with(requireContext());
        requestManager.load(ContextCompat.getDrawable(requireContext(), R.drawable.person_placeholder)?.toBitmap())
            .apply(RequestOptions.circleCropTransform()).into(binding.profileImage)

        binding.content.text = getString(R.string.login_description)
        binding.additionalInfo.text = getString(R.string.additional_info, "1.90", "release")
        // Clearing holder before the request means index 0 in bindUser and onUserLoadError is the
        // first item they add.
        binding.holder.removeAllViews()

        // Remove the optional third item from the container
        if (binding.container.childCount == 3) {
            // Items added with white = false go into container, so a third child is dropped before
            // the menu is rebuilt. A container with any other child count is left unchanged.
            binding.container.removeViewAt(2)
        }

        val profile = AppContainer.billingRepository.getUser(cacheOnly)

        // Each subscription is added to disposables, so it shares that collection's lifetime with
        // the event subscriptions from onCreate.
        profile.observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                bindUser(it)
            }, {
                onUserLoadError(it)
            }
        ).addTo(disposables)
    }

    /**
     * Stores the user for later flows, then builds a multi-line summary and the five signed-in
     * menu entries.
     */
    private fun bindUser(data: UserMe) {
        this.userMe = data;
        // The avatar URL replaces the placeholder only when both avatar and url_100x100 are
        // present.
        userMe?.avatar?.url_100x100?.let {
            loadAvatar(it)
        }

        binding.vipFrame.visibility = if (data.isGold) View.VISIBLE else View.GONE

        var value = getString(R.string.allplay_id, data.id)
        value += '\n'
        value += getString(R.string.name, data.name)
        // With a device profile named Kids, the name line ends in " (Kids)" plus a newline;
        // without one it ends in a bare newline.
        if (data.device?.profile != null) {
            value += " (${data.device?.profile?.name})\n"
        } else {
            value += '\n'
        }
        value += getString(R.string.email, data.email)
        value += '\n'
        // The balance line is omitted when balance is null; otherwise formatNumber formats it next
        // to balanceCurrency.
        if (data.balance != null) {
            value += getString(R.string.balance, data.balance?.let { formatNumber(it) }, data.balanceCurrency)
        }

        binding.content.text = value

        addMenuItem(getString(R.string.pay_subscribe))
        addMenuItem(getString(R.string.voucher))
        addMenuItem(getString(R.string.your_devices))
        addMenuItem(getString(R.string.settings))
        addMenuItem(getString(R.string.personal_logout))
        // Moves focus onto the first entry so D-pad navigation starts inside the menu.
        binding.holder.getChildAt(0).requestFocus()
    }

    /**
     * Any load failure, whatever its cause, is treated as signed out: it shows login, speed test
     * and language entries and hides the VIP frame. The error itself is not inspected.
     */
    private fun onUserLoadError(error: Throwable) {
        addMenuItem(getString(R.string.personal_login))
        addMenuItem(getString(R.string.speed_check))
        addMenuItem(getString(R.string.change_language))
        binding.vipFrame.visibility = View.GONE
        binding.holder.getChildAt(0).requestFocus()
    }

    /**
     * Event subscriptions are made here rather than in onCreateView, so they outlive individual
     * views and can arrive while no binding exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.observe(AuthChangedEvent::class.java)
                .subscribe { onUserChanged(it) }
                .addTo(disposables)
        EventBus.observe(LoginEvent::class.java)
            .subscribe { onProfileUpdated(it) }
            .addTo(disposables)
        EventBus.observe(ReloadEvent::class.java)
            .subscribe { onReloadRequested(it) }
            .addTo(disposables)

    }

    private fun onUserChanged(authChangedEvent: AuthChangedEvent) {
        loadUser()
    }

    private fun onProfileUpdated(loginEvent: LoginEvent) {
        loadUser()
    }

    /**
     * A reload request asks the repository for cached data only, unlike the auth and login events.
     */
    private fun onReloadRequested(reloadEvent: ReloadEvent) {
        loadUser(true)
    }

    /**
     * Builds one focusable menu entry. White entries go into holder with white text; the others go
     * into container with delete_text_color, get a generated id and become lastTextView.
     */
    fun addMenuItem(name: String, white: Boolean = true) {
        val textView = TextView(activity)
        val margin10 = UiUtils.dpToPx(requireContext(), 10f)
        // Links focus leftward to the previous non-white entry, if any; the first entry has no
        // left target.
        lastTextView?.let {
            textView.nextFocusLeftId = it.id
        }
        textView.text = name
        // Width and height are raw pixels, while the bottom margin is converted from 10dp.
        val params = LinearLayout.LayoutParams(450, 70)
        params.setMargins(0, 0, 0, margin10)
        textView.layoutParams = params
        textView.isFocusable = true
        textView.isFocusableInTouchMode = true
        textView.setBackgroundResource(R.drawable.profile_button_back)
        if(white) {
            textView.setTextColor(Color.WHITE)
        }
        else{
            textView.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.delete_text_color))
        }
        textView.isAllCaps = false
        textView.gravity = Gravity.CENTER
        // Focus drives the scale animation, which acts as the selection highlight.
        textView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onItemFocusChanged(v, hasFocus) }
        textView.setOnClickListener(this)
        if(white) {
            binding.holder.addView(textView)
        }
        else{
            binding.container.addView(textView)
        }
        // Only non-white entries get an id, since that id is what the next entry's nextFocusLeftId
        // points at.
        if(!white){
            textView.id = View.generateViewId()
            lastTextView = textView
        }
    }





    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewBinding = ProfileFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Cleared before super so the binding does not hold the destroyed view hierarchy.
        viewBinding = null
        super.onDestroyView()
    }

    private fun animateScale(v: View, scale: Float) {
        v.animate().scaleX(scale).scaleY(scale)
    }

    /**
     * The focused entry grows to 110% and returns to 100% on focus loss. The animation starts from
     * the current scale, so quick focus changes blend smoothly.
     */
    private fun onItemFocusChanged(v: View, hasFocus: Boolean) {
        if (hasFocus)
            animateScale(v, 1.1f);
        else
            animateScale(v, 1f);
    }

    fun loadAvatar(image: String) {
        Glide.with(requireContext()).load(image)
                .apply(RequestOptions.circleCropTransform()).into(binding.profileImage);
    }

    /**
     * Sets the VIP frame from any user kept across a view recreation, resolves the two colors,
     * then starts a network-backed load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Glide.with(requireContext()).load(ContextCompat.getDrawable(requireContext(), R.drawable.person_placeholder)?.toBitmap())
                .apply(RequestOptions.circleCropTransform()).into(binding.profileImage)
        val vipFrame = binding.vipFrame
        vipFrame.visibility = if (userMe?.isGold == true) View.VISIBLE else View.GONE
        defaultBackgroundColor = ContextCompat.getColor(requireContext(), R.color.default_background)
        selectedBackgroundColor = ContextCompat.getColor(requireContext(), R.color.selected_background)

        loadUser(cacheOnly = false)
    }

    /**
     * Dispatch is by label text, so each label shown in a menu needs a matching branch here. A
     * renamed or new string that has no branch falls through to a toast that shows the label.
     */
    override fun onClick(v: View) {
        if(v !is TextView){
            return
        }
        val title = v.text

        when (title) {
            getString(R.string.personal_login) -> {
                LoginActivity.start(activity)
            }
            getString(R.string.personal_logout) -> {
                LogoutActivity.start(activity)
            }
            getString(R.string.your_devices) -> {
                DevicesActivity.start(activity);
            }
            getString(R.string.voucher) -> {
                VoucherActivity.start(activity)
            }
            getString(R.string.pay_subscribe) -> {
                SubscriptionsActivity.start(activity)
            }
            getString(R.string.set_pincode) -> {
                val pinFragment = SetPinDialog()
                pinFragment.show(parentFragmentManager, "pin_code_dialog_fragment")
            }
            getString(R.string.manage_pincode) -> {
                showPincodeOptions()
            }
            getString(R.string.create_profile) -> {
                ManageProfileDialogFragment.getInstance().show(parentFragmentManager, "manage_profile_dialog")
            }
            getString(R.string.change_profile) -> {
                val profile = userMe?.device?.profile
                ProfilesDialog.newInstance(profile, false).show(parentFragmentManager, "selec_profile_dialog")
            }
            getString(R.string.go_to_packages) -> {
                BuySubscriptionActivity.start(activity)
            }
            getString(R.string.my_account) -> {
                AccountActivity.start(activity)
            }

            getString(R.string.add_money) -> {
                AddMoneyActivity.start(activity)
            }

            getString(R.string.default_section) -> {
                DefaultSectionChooserActivity.start(activity)
            }


            getString(R.string.delete_account) -> {
                confirmDeleteAccount()
            }
            getString(R.string.tv_player) -> {
                TVPlayerChooserActivity.start(activity)
            }

            getString(R.string.speed_check) -> {
                SupportSpeedtestActivity.start(activity)
            }

            getString(R.string.change_language) -> {
                LanguageChooserActivity.start(activity)
            }
            getString(R.string.settings) -> {
                showSettings()
            }
            else -> {
                Toast.makeText(activity, title, Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * A PIN made only of digits requires verification first, and onScreenVerified then opens the
     * confirmation. A missing or non-numeric PIN goes straight to confirmation.
     */
    private fun confirmDeleteAccount() {
        val pin = userMe?.data?.pincode
        if(pin != null && TextUtils.isDigitsOnly(pin)){
            PinVerifyDialog.newInstance(
                PinVerifyDialog.PinScreen.SELF_DESTROY,
                pin
            ).show(childFragmentManager, "pin_screen")
        }
        else{
            showDeleteAccountDialog()
        }
    }


    /**
     * hasPIn follows the same digits-only test as confirmDeleteAccount. For example, "1234" gives
     * manage_pincode, while a null pincode or "12ab" gives set_pincode.
     */
    private fun showSettings() {
        val hasPIn = userMe?.data?.pincode != null && userMe?.data?.pincode?.let { TextUtils.isDigitsOnly(it) } != false
        val pinTitleRes = if (hasPIn) R.string.manage_pincode else R.string.set_pincode
        val items = arrayListOf(
                getString(R.string.default_section),
                getString(R.string.tv_player),
                getString(pinTitleRes),
                getString(R.string.my_watchlists_sorting),
                getString(if (AppContainer.sharedPreferences.getBoolean("screensaver", true))
                    R.string.disable_screensaver
                else
                    R.string.enable_screensaver),
                getString(R.string.speed_check),
                getString(R.string.change_language),


            getString(R.string.delete_account),
                )

        val adapter = SettingsAdapter(requireContext(), items)
        val dialog = AlertDialog.Builder(ContextThemeWrapper(
                requireContext(),
                R.style.AppTrackDialog
        ))
            .setTitle(R.string.settings)
            .setAdapter(adapter) { _, which ->
                val item = items[which]
                // Matches the tapped label again by text. create_profile and change_profile have
                // branches here but are not among the listed items.
                when (item) {
                    getString(R.string.set_pincode) -> {
                        val pinFragment = SetPinDialog()
                        pinFragment.show(parentFragmentManager, "pin_code_dialog_fragment")
                    }
                    getString(R.string.manage_pincode) -> {
                        showPincodeOptions()
                    }
                    getString(R.string.my_watchlists_sorting) -> {
                        showSortDialog()
                    }

                    getString(R.string.create_profile) -> {
                        ManageProfileDialogFragment.getInstance().show(parentFragmentManager, "manage_profile_dialog")
                    }
                    getString(R.string.change_profile) -> {
                        val profile = userMe?.device?.profile
                        ProfilesDialog.newInstance(profile, false).show(parentFragmentManager, "selec_profile_dialog")
                    }
                    getString(R.string.default_section) -> {
                        DefaultSectionChooserActivity.start(activity)
                    }
                    getString(R.string.tv_player) -> {
                        TVPlayerChooserActivity.start(activity)
                    }
                    getString(R.string.disable_screensaver) -> {
                        toggleScreensaver()
                    }

                    getString(R.string.enable_screensaver) -> {
                        toggleScreensaver()
                    }

                    getString(R.string.speed_check) -> {
                        SupportSpeedtestActivity.start(activity)
                    }

                    getString(R.string.change_language) -> {
                        LanguageChooserActivity.start(activity)
                    }

                    getString(R.string.delete_account) -> {
                        confirmDeleteAccount()
                    }

                    else -> {
                        Toast.makeText(activity,"Unknown", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        dialog.show()
    }

    /**
     * Stores the chosen order under the "order" preference: added_at,desc for sort_by_movie_add,
     * otherwise published_at,desc.
     */
    private fun showSortDialog() {
        val items = arrayOf(
            getString(R.string.sort_by_movie_update),
            getString(R.string.sort_by_movie_add),
        )
        val dialog = AlertDialog.Builder(ContextThemeWrapper(
                requireContext(),
                R.style.AppTrackDialog
        ))
            .setTitle(R.string.my_watchlists_sorting)
            .setItems(items) { _, which ->
                val autoReplace = items[which] == getString(R.string.sort_by_movie_add)
                // Any item other than sort_by_movie_add, which here means sort_by_movie_update,
                // maps to published_at,desc.
                val order = if (autoReplace) "added_at,desc" else "published_at,desc"
                val editor = AppContainer.sharedPreferences.edit()
                editor.putString("order", order)
                editor.apply()
            }
            .setPositiveButton(getString(R.string.cancel), null)
        dialog.show()
    }

    /**
     * Sends the stored pincode, or an empty string when there is none, to the self-destroy
     * endpoint. On success it continues in onAccountDeleted; a failure is only printed and the
     * user sees nothing.
     */
    private fun deleteAccount(dialog: DialogInterface, which: Int) {
        val api = AppContainer.apiService

        val pin = userMe?.data?.pincode
        api.postUserSelfDestroy(pin ?: "").observeOn(AndroidSchedulers.mainThread()).subscribe({
            onAccountDeleted()
        }, {
            logError(it)
        }).addTo(disposables)
    }

    /**
     * After logout completes, posting LoginEvent makes this fragment call loadUser again. The
     * Realm transaction then removes every cached UserMe and Subscription object; it is skipped if
     * getRealm returns null.
     */
    private fun onAccountDeleted() {
        val user = AppContainer.billingRepository

        user.logout(requireContext()) {
            Toast.makeText(activity, getString(R.string.account_successfully_deleted), Toast.LENGTH_SHORT).show();
            EventBus.post(LoginEvent())
            getRealm()?.executeTransaction {
                it.delete(UserMe::class.java);
                it.delete(Subscription::class.java);
            }
        }

    }

    private fun logError(it: Throwable) {
        it.printStackTrace()
    }

    /**
     * The final yes/no step before deletion; only yes reaches the API call.
     */
    private fun showDeleteAccountDialog(){
        val dialog = AlertDialog.Builder(ContextThemeWrapper(
                requireContext(),
                R.style.AppTrackDialog
        ))
        dialog.setTitle(R.string.delete_account)
        dialog.setMessage(getString(R.string.delete_account_desc))
        dialog.setPositiveButton(R.string.yes) { dialog, which ->
            deleteAccount(dialog, which)
        }
        dialog.setNegativeButton(R.string.no, null)
        dialog.show()
    }

    /**
     * Flips the stored flag (default true), applies it asynchronously and posts the new state, so
     * listeners get the value just written, not the previous one.
     */
    private fun toggleScreensaver(){
        val isEnabled = AppContainer.sharedPreferences.getBoolean("screensaver", true)
        val editor = AppContainer.sharedPreferences.edit()
        editor.putBoolean("screensaver", !isEnabled)
        editor.apply()
        EventBus.post(ScreensaverState(!isEnabled))
        Toast.makeText(requireContext(), R.string.success, Toast.LENGTH_SHORT).show()
    }

    /**
     * Prints the error and passes it to ApiError.showError so the user sees an error message.
     */
    private fun onPincodeResetError(it: Throwable) {
        it.printStackTrace()
        ApiError.showError(it, requireContext())
    }

    private fun onPincodeResetSent() {
        Toast.makeText(requireContext(), getString(R.string.pincode_reset_sent), Toast.LENGTH_SHORT).show()
    }



    /**
     * Colors the delete_account row with delete_text_color and every other row white. Each call
     * looks the row up in items by position.
     */
    private inner class SettingsAdapter(context: Context, private val items: ArrayList<String>) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent)
            if (v is TextView) {
                val txt = items[position]
                // Compares against the fragment's localized string, so the highlight follows the
                // current language.
                val color:Int = if (txt == this@ProfileFragment.getString(R.string.delete_account)) {
                    R.color.delete_text_color
                } else {
                    R.color.white
                }
                v.setTextColor(ContextCompat.getColor(context, color))
            }
            return v
        }
    }

    companion object Factory {
        /**
         * Attaches an empty arguments bundle; nothing in this class reads arguments.
         */
        fun create(): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onVerificationCancelled() {
        return
    }




    /**
     * Called after a successful PIN check. SELF_DESTROY still asks for confirmation; DEVICES and
     * PAYMENT open their screens directly. Any other screen value throws.
     */
    override fun onScreenVerified(screen: PinVerifyDialog.PinScreen) {
        when (screen) {
            PinVerifyDialog.PinScreen.SELF_DESTROY -> {
                showDeleteAccountDialog()
            }
            PinVerifyDialog.PinScreen.DEVICES -> {
                DevicesActivity.start(activity);
            }
            PinVerifyDialog.PinScreen.PAYMENT -> {
                SubscriptionsActivity.start(activity)
            }
            else -> throw Exception("Unknown screen type")
        }
    }

    /**
     * Offers change, reset and delete PIN actions. Reset asks for confirmation and then calls the
     * API; on success a toast shows pincode_reset_sent, and on failure onPincodeResetError runs.
     */
    private fun showPincodeOptions() {
        val items = arrayOf(
            getString(R.string.change_pincode),
            getString(R.string.reset_pincode),
            getString(R.string.delete_pincode)
        )
        val dialog = AlertDialog.Builder(ContextThemeWrapper(
            requireContext(),
            R.style.AppTrackDialog
        ))
            .setTitle(getString(R.string.choose_action))
            .setItems(items) { _, which ->
                val selectedItem = items[which]
                when (selectedItem) {
                    getString(R.string.change_pincode) -> {
                        val changePinDialog = ChangePinDialog()
                        changePinDialog.show(parentFragmentManager, "change_pincode_dialog_fragment")
                    }
                    getString(R.string.reset_pincode) -> {
                        val resetDialog = AlertDialog.Builder(ContextThemeWrapper(
                            requireContext(),
                            R.style.AppTrackDialog
                        ))
                        resetDialog.setTitle(R.string.reset_pincode)
                        resetDialog.setMessage(R.string.reset_pincode_confirmation)
                        resetDialog.setPositiveButton(R.string.yes) { dialog, _ ->
                            AppContainer.apiService.postResetPincode().observeOn(AndroidSchedulers.mainThread()).subscribe({
                                onPincodeResetSent()
                            }, { error ->
                                onPincodeResetError(error)
                            }).addTo(disposables)
                        }
                        resetDialog.setNegativeButton(R.string.no, null)
                        resetDialog.show()
                    }
                    getString(R.string.delete_pincode) -> {
                        val deleteDialog = DeletePinCodeDialog()
                        deleteDialog.show(parentFragmentManager, "delete_pincode_dialog_fragment")
                    }
                }
            }
            .setPositiveButton(getString(R.string.cancel), null)
        dialog.show()
    }

}
