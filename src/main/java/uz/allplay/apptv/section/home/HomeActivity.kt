/*
 * Hosts the TV app's main screen: it checks connectivity, loads the section list from the API, and
 * builds a row of tab buttons whose clicks swap fragments into one container. A successful load
 * also compares the build's version code with the server's metadata to offer updates. On non-TV
 * devices it offers the separate mobile app. The update and install flow is a chain: choose a
 * method, get storage permission, download the APK with a progress dialog, get permission to
 * install unknown apps, then hand the file to the system installer. Permission and settings
 * results re-enter that chain with fromDialog = false, so a second refusal ends in a toast instead
 * of another request.
 */
package uz.allplay.apptv.section.home

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import app.binding.HomeBinding
import app.fragments.BaseScreenSaverActivity
import app.live.TvBrowseFragment
import app.movie.details.CategoryFilterFragment
import app.movie.details.SectionFragment as HomeFragment
import app.settings.ProfileFragment
import app.util.UiUtils
import api.client.ApiError
import api.client.MetaResponse
import background.BackgroundLoader
import browse.SearchFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.jakewharton.rxbinding3.view.clicks
import download.FileDownloader
import epg.ChannelsFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import app.util.Logger
import radio.ui.RadioFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.UpdateBackWithRes
import uz.allplay.apptv.util.UpdateBackground
import uz.allplay.base.api.meta.SectionsMeta
import uz.allplay.base.api.model.Section
import java.io.File
import java.util.concurrent.TimeUnit

class HomeActivity : BaseScreenSaverActivity() {

    private lateinit var binding: HomeBinding
    /**
     * Index into binding.tabs of the highlighted tab; tab coloring, focus redirection and back
     * handling all read it, so it must be set before showFragment is called.
     */
    private var selectedTab = 0
    /**
     * Time in milliseconds of the last back press that only showed the "press again" toast.
     */
    private var lastBackPressed = 0L

    /**
     * Set to 9011 before the install-permission settings screen is launched; it stays set
     * afterwards, and onInstallSettingsResult checks it.
     */
    private var pendingRequestCode = 0

    private var updateAvailable = false
    /**
     * Chooses which APK URL downloadAndInstallApk uses: true after the mobile-app dialog is shown
     * or used, false once an update method is picked.
     */
    private var watchingOnMobile = false
    private var tvApkUrl: String? = null
    private var mobileApkUrl: String? = null
    private var latestVersion: String? = null
    /**
     * Stays true unless the server's minimum version is above this build's version code; false
     * forces the non-cancelable update dialog.
     */
    private var tvVersionSupported = true

    lateinit var backgroundHelper: BackgroundLoader

    private val tabClickListener = View.OnClickListener(this::onTabClicked)

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    private val installLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), this::onInstallSettingsResult
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = HomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        lifecycle.addObserver(AppContainer.billingLifecycle)

        // finish() only schedules closing, so the rest of onCreate still runs for a non-root
        // instance.
        if (!isTaskRoot) {
            finish()
        }

        backgroundHelper = BackgroundLoader(this)
        // build flavor check
        if ("mainbrand" == "partnerbrand") {
            backgroundHelper.setBackground(UiUtils.getDrawable(this, R.drawable.background)!!)
        }

        // The debounce collapses a burst of background URL events into the last one sent within
        // 500 ms, so only that image is loaded.
        EventBus.observe(UpdateBackground::class.java)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onBackgroundUpdated)
            .addTo(disposables)

        EventBus.observe(UpdateBackWithRes::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onResourceChanged)
            .addTo(disposables)

        // Every screen state starts from this call; the reconnect button reruns it.
        checkConnectionAndLoad()

        // The 1 s debounce emits only after clicks stop for a second, so rapid presses trigger one
        // reload rather than many requests.
        binding.reconnectBtn.clicks()
            .debounce(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onReconnectClicked() }
            .addTo(disposables)
    }

    private fun onReconnectClicked() {
        checkConnectionAndLoad()
    }

    private fun onResourceChanged(event: UpdateBackWithRes) {
        backgroundHelper.loadBackgroundResource(event.resId)
    }

    private fun onBackgroundUpdated(event: UpdateBackground) {
        backgroundHelper.loadBackground(event.url)
    }

    /**
     * Shows the error screen with the reconnect button and hides the splash, then shows a toast
     * built from the failed request.
     */
    private fun onSectionsFailed(error: Throwable) {
        binding.contentLayout.visibility = View.GONE
        binding.errorLayout.visibility = View.VISIBLE
        binding.reconnectBtn.visibility = View.VISIBLE
        binding.splash.visibility = View.INVISIBLE

        ApiError.fromThrowable(error).data.toast(this)
    }

    private fun onSectionsLoaded(response: MetaResponse<ArrayList<Section>, SectionsMeta>) {
        // A response without data or meta returns here, leaving the splash on screen and building
        // no tabs.
        val sections = response.data ?: return
        val meta = response.meta ?: return

        binding.contentLayout.visibility = View.VISIBLE
        binding.errorLayout.visibility = View.GONE
        binding.reconnectBtn.visibility = View.INVISIBLE

        // Version fields that are null keep their previous values. For example, with min version
        // 900 and last version 910, 905 >= 900 keeps the build supported and 905 < 910 marks an
        // update available.
        latestVersion = meta.androidTVLastVersionName
        meta.androidApk?.let { mobileApkUrl = it }
        meta.androidTvApk?.let { tvApkUrl = it }
        // 905 is the version code of this build
        if (meta.androidTVMinVersion != null) tvVersionSupported =
            905 >= meta.androidTVMinVersion!!
        Logger.log("androidtv_last_version: %s", meta.androidTVLastVersion)
        if (meta.androidTVLastVersion != null) updateAvailable =
            905 < meta.androidTVLastVersion!!

        // The mandatory dialog takes priority; the optional one is shown only when the build is
        // still supported.
        if (!tvVersionSupported)
            showUpdateDialog(true)
        else if (updateAvailable)
            showUpdateDialog(false)

        // This can open a second dialog on top of an update dialog, and it leaves watchingOnMobile
        // true until an update method is picked.
        if (!AppContainer.isTv)
            showWatchInMobileDialog()

        // Fades the splash out, then removes it from layout.
        binding.splash.animate()
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                    super.onAnimationEnd(animation, isReverse)
                    binding.splash.visibility = View.GONE
                }
                // Both overloads are overridden so the splash is hidden whichever one the
                // framework calls.
                override fun onAnimationEnd(animation: Animator) { binding.splash.visibility = View.GONE }
            })

        // Tabs are built last, after the content layout is visible.
        buildTabs(sections)
    }

    /**
     * Results are observed on the main thread because both handlers change views; the subscription
     * is added to disposables.
     */
    private fun loadSections() {
        AppContainer.apiService
            .getSections(1, 0, 1, 0, 1, 0, 1, 1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onSectionsLoaded, this::onSectionsFailed)
            .addTo(disposables)
    }

    /**
     * Resets the screen to the splash before deciding, so a retry never shows a stale error
     * layout.
     */
    private fun checkConnectionAndLoad() {
        binding.splash.visibility = View.VISIBLE
        binding.reconnectBtn.clearAnimation()
        binding.reconnectBtn.visibility = View.INVISIBLE
        binding.errorLayout.visibility = View.GONE

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager?.activeNetworkInfo?.isConnected == true) {
            loadSections()
        } else {
            Toast.makeText(
                this,
                R.string.network_unavailable,
                Toast.LENGTH_SHORT
            ).show()
            showReconnectState()
        }
    }

    /**
     * Gives the reconnect button focus so a remote's OK key can press it right away; the animation
     * draws attention to it and is cleared on the next check.
     */
    private fun showReconnectState() {
        binding.contentLayout.visibility = View.GONE
        binding.errorLayout.visibility = View.VISIBLE
        binding.splash.visibility = View.INVISIBLE
        binding.reconnectBtn.also {
            it.visibility = View.VISIBLE
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.requestFocus()
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim))
        }
    }

    override fun onResume() {
        super.onResume()

        // The token is requested again on every resume, and the saved has_fb_token flag follows
        // the latest outcome.
        FirebaseMessaging.getInstance().token
            .addOnFailureListener(this::onFcmTokenFailed)
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener(this::markFbTokenSaved)
    }

    private fun markFbTokenSaved(@Suppress("UNUSED_PARAMETER") ignored: String) {
        AppContainer.sharedPreferences.edit {
            putBoolean("has_fb_token", true)
        }
    }

    private fun onFcmTokenFailed(@Suppress("UNUSED_PARAMETER") ignored: Exception) {
        AppContainer.sharedPreferences.edit {
            putBoolean("has_fb_token", false)
        }
    }

    /**
     * Tab order is fixed: main (0), cinema (1), search (2), one tab per iptv/radio/go section in
     * response order, then settings last. For example, sections [radio, iptv] give main, cinema,
     * search, radio(3), iptv(4), settings(5).
     */
    private fun buildTabs(sections: List<Section>) {
        binding.tabs.removeAllViews()
        binding.tabs.addView(createTabButton(getString(R.string.main)))
        binding.tabs.addView(createTabButton(getString(R.string.cinema)))
        binding.tabs.addView(createTabButton(getString(R.string.search)))
        for (section in sections) {
            if (section.type == "iptv")
                binding.tabs.addView(createTabButton(getString(R.string.iptv)))
            if (section.type == "radio")
                binding.tabs.addView(createTabButton(getString(R.string.radio)))
            if (section.type == "go")
                binding.tabs.addView(createTabButton(getString(R.string.go)))
        }

        binding.tabs.addView(createTabButton(getString(R.string.more_settings)))

        // A channel_id extra in the launching intent overrides the saved default screen.
        val channelId = intent.getIntExtra("channel_id", -1)
        if (channelId != -1) {
            showFragment(ChannelsFragment.getInstance(channelId))
        } else {
            // Saved values 3, 4 and 5 fall back to the main tab when their section is absent. Any
            // value not listed shows no fragment and leaves selectedTab unchanged.
            when (AppContainer.sharedPreferences.getLong("default_screen_id", 0L)) {
                0L -> {
                    selectedTab = 0
                    showFragment(HomeFragment.create())
                }
                1L -> {
                    selectedTab = 1
                    showFragment(CategoryFilterFragment.create())
                }
                3L -> {
                    if (sections.firstOrNull { it.type == "iptv" } == null) {
                        selectedTab = 0
                        showFragment(HomeFragment.create())
                    } else {
                        selectedTab = tabIndex(R.string.iptv)
                        showFragment(ChannelsFragment.getInstance(-1))
                    }
                }
                4L -> {
                    if (sections.firstOrNull { it.type == "radio" } == null) {
                        selectedTab = 0
                        showFragment(HomeFragment.create())
                    } else {
                        selectedTab = tabIndex(R.string.radio)
                        showFragment(RadioFragment.create())
                    }
                }
                5L -> {
                    if (sections.firstOrNull { it.type == "go" } == null) {
                        selectedTab = 0
                        showFragment(HomeFragment.create())
                    } else {
                        selectedTab = tabIndex(R.string.go)
                        showFragment(TvBrowseFragment.create())
                    }
                }
            }
        }

        // Focus that lands on the tab container itself is passed on to the selected tab.
        binding.tabs.setOnFocusChangeListener(this::onTabFocusChanged)
    }

    /**
     * Finds a tab by comparing button text with the string resource, returning the first match.
     * first() throws if no button matches, so callers use it only after confirming the section
     * exists.
     */
    private fun tabIndex(title: Int) =
        (0 until binding.tabs.childCount).first { (binding.tabs.getChildAt(it) as Button).text.toString() == getString(title) }

    private fun onTabFocusChanged(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            binding.tabs.getChildAt(selectedTab).requestFocus()
        }
    }

    /**
     * update = true builds the mandatory dialog: it cannot be dismissed and offers only the update
     * button. Otherwise a "later" button is added and the dialog becomes cancelable.
     */
    private fun showUpdateDialog(update: Boolean) {
        val msg =
            if (update) getString(R.string.need_update, latestVersion)
            else getString(R.string.new_version_available, latestVersion)

        val b = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTrackDialog))
            .setMessage(msg)
            .setPositiveButton(R.string.update, this::onUpdateDialogConfirmed)
            .setCancelable(false)

        if (!update) {
            b.setCancelable(true)
            b.setNegativeButton(R.string.later, null)
        }

        b.show()
    }

    private fun onUpdateDialogConfirmed(dialog: DialogInterface, which: Int) {
        showUpdateMethodDialog()
    }

    private fun showUpdateMethodDialog() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTrackDialog))

        builder.setTitle(getString(R.string.update_type))

        // Options are matched by their text in onUpdateMethodSelected, so their order can change
        // without breaking dispatch.
        val options = ArrayList<CharSequence>()
        options.add("Google Play")
        options.addAll(arrayOf(getString(R.string.automatic), getString(R.string.manual)))

        builder.setItems(options.toTypedArray()) { _, which ->
            onUpdateMethodSelected(options, which)
        }

        builder.setCancelable(true)
            .setNegativeButton(R.string.cancel, null)

        builder.show()
    }

    private fun onUpdateMethodSelected(
        options: ArrayList<CharSequence>,
        which: Int
    ) {
        // Clearing this makes an automatic update download the TV APK instead of the mobile one.
        watchingOnMobile = false
        when (options[which]) {
            "Google Play" -> try {
                val pkgName = packageName // get current package name
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$pkgName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    this,
                    getString(R.string.google_play_not_avail),
                    Toast.LENGTH_SHORT
                ).show()
                // When no store app can open the market link, the method dialog is shown again so
                // another option can be picked.
                showUpdateMethodDialog()
            }
            getString(R.string.automatic) -> downloadAndInstallApk(true)
            // The manual option always opens the TV APK URL in a browser, unlike the automatic
            // option, which goes through watchingOnMobile.
            getString(R.string.manual) -> {
                if (tvApkUrl == null) {
                    Toast.makeText(this, getString(R.string.apk_not_found_another_method), Toast.LENGTH_SHORT)
                        .show()
                } else try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(tvApkUrl)
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this,
                        getString(R.string.browser_not_found),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, and that exception is the
     * "not installed" answer.
     */
    private fun isPackageInstalled(pkgName: String): Boolean {
        val pm: PackageManager = packageManager
        return try {
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Builds a dialog offering the mobile app; it sets watchingOnMobile first so a later automatic
     * install downloads the mobile APK.
     */
    private fun showWatchInMobileDialog() {
        watchingOnMobile = true
        val title = getString(R.string.watch_in_mobile)
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTrackDialog))

        val tvTitle = TextView(this)
        val params = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val margin = UiUtils.dpToPx(this, 10f)
        params.setMargins(margin, margin, margin, margin)
        tvTitle.layoutParams = params
        val paddingH = UiUtils.dpToPx(this, 20f)
        val paddingV = UiUtils.dpToPx(this, 10f)
        tvTitle.setPadding(paddingH, paddingV, paddingH, paddingV)
        // The one-argument setTextAppearance exists from API 23; older devices need the overload
        // that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) tvTitle.setTextAppearance(
            android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle
        ) else tvTitle.setTextAppearance(
            this,
            android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle
        )
        tvTitle.text = title

        builder.setCustomTitle(tvTitle)
            .setCancelable(true)
            .setNegativeButton(R.string.close, this::onCloseDialog)

        // Package id of the mobile app, used for the installed check, the launch intent and the
        // store link.
        val pkgName = "uz.allplay.app"
        val options = ArrayList<CharSequence>()
        // The "open" option exists only when the app is installed, which shifts the other options'
        // indexes; dispatch therefore compares labels, not positions.
        if (isPackageInstalled(pkgName))
            options.add(getString(R.string.open_allplay))
        options.add("Google Play")
        options.addAll(arrayOf(getString(R.string.install_automatic), getString(R.string.install_manual)))

        builder.setItems(options.toTypedArray()) { _, j ->
            onMobileInstallOptionSelected(options, pkgName, j)
        }

        builder.show()
    }

    private fun onCloseDialog(dialog: DialogInterface, which: Int) {

    }

    private fun onMobileInstallOptionSelected(
        options: ArrayList<CharSequence>,
        pkgName: String,
        j: Int
    ) {
        // Set again because the update-method dialog may have cleared the flag since this dialog
        // was opened.
        watchingOnMobile = true
        when (options[j]) {
            // Option 1: open
            getString(R.string.open_allplay) -> startActivity(
                packageManager
                    .getLaunchIntentForPackage(pkgName)
            )
            // Option 2: install from google play
            "Google Play" -> try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$pkgName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    this,
                    getString(R.string.google_play_not_avail),
                    Toast.LENGTH_SHORT
                ).show()
                showWatchInMobileDialog()
            }
            // Automatic install downloads mobileApkUrl here because watchingOnMobile is true.
            getString(R.string.install_automatic) -> downloadAndInstallApk(true)
            getString(R.string.install_manual) -> if (mobileApkUrl == null) {
                Toast.makeText(this, getString(R.string.apk_not_found_another_method), Toast.LENGTH_SHORT)
                    .show()
            } else try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(mobileApkUrl)
                    )
                )
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, getString(R.string.browser_not_found), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Inflates without attaching (attachToRoot false); buildTabs adds the button to the row. Every
     * tab shares tabClickListener, which dispatches on the button text.
     */
    private fun createTabButton(title: String): View {
        val inflater = LayoutInflater.from(this)
        val layout: View = inflater.inflate(R.layout.item_button, binding.tabs, false)
        val button = layout as Button
        button.text = title
        layout.setOnClickListener(this.tabClickListener)
        // The height is set in pixels, not dp.
        button.height = 20
        button.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            updateTabFocusColor(layout, v, hasFocus)
        }
        return layout
    }

    /**
     * A focused tab turns white; the selected tab turns back to accent when it loses focus. Other
     * tabs keep the color they already have.
     */
    private fun updateTabFocusColor(layout: View, v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            (layout as Button).setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            if (binding.tabs.getChildAt(selectedTab) == layout) {
                (layout as Button).setTextColor(ContextCompat.getColor(this, R.color.accent))
            }
        }
    }

    /**
     * Before switching, the old selected tab is reset to white; showFragment then colors the new
     * one accent. Fixed tabs use fixed indexes, while section tabs take their real position
     * because that varies with the response.
     */
    private fun onTabClicked(v: View) {
        if (v is Button) {
            val layout = binding.tabs.getChildAt(selectedTab) as Button
            layout.setTextColor(ContextCompat.getColor(this, R.color.white))
            when (v.text) {
                getString(R.string.main) -> {
                    selectedTab = 0
                    showFragment(HomeFragment.create())
                }
                getString(R.string.cinema) -> {
                    selectedTab = 1
                    showFragment(CategoryFilterFragment.create())
                }
                getString(R.string.search) -> {
                    selectedTab = 2
                    showFragment(SearchFragment.newInstance())
                }
                getString(R.string.iptv) -> {
                    selectedTab = binding.tabs.indexOfChild(v)
                    showFragment(ChannelsFragment.getInstance(-1))
                }
                getString(R.string.radio) -> {
                    selectedTab = binding.tabs.indexOfChild(v)
                    showFragment(RadioFragment.create())
                }
                getString(R.string.go) -> {
                    selectedTab = binding.tabs.indexOfChild(v)
                    showFragment(TvBrowseFragment.create())
                }
                getString(R.string.more_settings) -> {
                    selectedTab = binding.tabs.childCount - 1
                    showFragment(ProfileFragment.create())
                }
            }
        }
    }

    /**
     * Replaces whatever fragment is in the container. The nullable cast covers calls made before
     * buildTabs has added any buttons, such as from onNewIntent, when getChildAt returns null.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commit()

        val layout = binding.tabs.getChildAt(selectedTab) as Button?
        layout?.setTextColor(ContextCompat.getColor(this, R.color.accent))
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        val view = binding.tabs.getChildAt(selectedTab)
        // On the cinema tab, back first returns focus to the tab button. Otherwise two presses
        // within 2000 ms are needed to leave: a press at 10000 with lastBackPressed 0 only shows
        // the toast, and a press at 11500 passes because 10000 + 2000 > 11500.
        if (selectedTab == 1 && !view.hasFocus()) {
            view.requestFocus()
        } else if (lastBackPressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            Toast.makeText(this, R.string.click_back_again, Toast.LENGTH_SHORT).show()
            lastBackPressed = System.currentTimeMillis()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the channel is opened; selectedTab is left unchanged, so the previously selected
        // tab stays highlighted.
        val channelId = intent?.getIntExtra("channel_id", -1) ?: -1
        if (channelId != -1) {
            showFragment(ChannelsFragment.getInstance(channelId))
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 9013 is the request code used by checkStoragePermission. The download is retried
        // whatever the grant result, and fromDialog = false makes a refusal end in a toast rather
        // than a new request.
        if (requestCode == 9013) {
            downloadAndInstallApk(false)
        }
    }

    /**
     * Called when the user returns from the unknown-sources settings screen; the install is
     * retried without asking again.
     */
    private fun onInstallSettingsResult(result: ActivityResult) {
        if (pendingRequestCode == 9011) {
            installApk2(false)
        }
    }

    /**
     * Returns whether WRITE_EXTERNAL_STORAGE is granted; when it is missing and requestIfMissing
     * is true, it also starts the system request, whose answer arrives in
     * onRequestPermissionsResult.
     */
    private fun checkStoragePermission(requestIfMissing: Boolean): Boolean {
        // Check for storage permission (used to store update)
        val writeExternalStoragePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (requestIfMissing) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    9013
                )
            }
            return false
        }

        return true
    }

    /**
     * From API 26 install permission is per app and checked with canRequestPackageInstalls; older
     * versions read the global INSTALL_NON_MARKET_APPS setting, where 0 means disallowed. Both
     * paths can open a settings screen through installLauncher.
     */
    private fun canInstallUnknownApps(requestIfMissing: Boolean): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.canRequestPackageInstalls()) return true
            if (requestIfMissing) {
                pendingRequestCode = 9011
                installLauncher.launch(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(
                            Uri.parse(
                                java.lang.String.format(
                                    "package:%s",
                                    packageName
                                )
                            )
                        )
                )
            }
            return false
        }
        // Check for required "install unknown apps" permission
        if (Settings.Secure.getInt(
                contentResolver,
                Settings.Secure.INSTALL_NON_MARKET_APPS
            ) == 0
        ) {
            if (requestIfMissing) {
                pendingRequestCode = 9011
                installLauncher.launch(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
            return false
        }
        return true
    }

    /**
     * Returns early when no URL is known for the current target and falls back to the
     * update-method dialog. It also returns early when storage permission is missing, which either
     * starts the permission request or, on a retry, shows a toast.
     */
    private fun downloadAndInstallApk(fromDialog: Boolean) {
        val updateUrl = if (watchingOnMobile) mobileApkUrl else tvApkUrl
        if (updateUrl == null) {
            Toast.makeText(this, getString(R.string.apk_not_found_another_method), Toast.LENGTH_SHORT).show()
            showUpdateMethodDialog()
            return
        }

        if (!checkStoragePermission(fromDialog)) {
            if (!fromDialog) {
                Toast.makeText(
                    this, getString(R.string.file_access_grant),
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // A determinate bar with max 100 matches the percentage values the download callback
        // passes in.
        val input = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            max = 100
            isIndeterminate = false
        }
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(30, 30, 30, 30)
        input.layoutParams = layoutParams
        val dialog = AlertDialog
            .Builder(ContextThemeWrapper(this, R.style.AppTrackDialog))
            .setTitle(getString(R.string.downloading))
            .setView(input)
            .show()

        // The file name must match the one installApk2 opens, because the installer reads the file
        // from this fixed cache path.
        val file = File(externalCacheDir, "apptv-release.apk")
        FileDownloader
            .download(
                AppContainer.cacheClient,
                updateUrl,
                file,
                { progress ->
                    // setting progress percentage
                    input.progress = progress
                },
                {
                    // runOnUiThread makes dismissing the dialog and starting the installer run on
                    // the main thread, whichever thread calls back.
                    runOnUiThread {
                        dialog.dismiss()

                        installApk2(true)
                    }
                }
            )
    }

    /**
     * Starts the install with fromDialog = true after a download and with false after returning
     * from settings. Once permission is missing on the retry, it shows a toast and stops.
     */
    private fun installApk2(fromDialog: Boolean) {
        if (!canInstallUnknownApps(fromDialog)) {
            if (!fromDialog) {
                Toast.makeText(
                    this, getString(R.string.app_install_access_grant),
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // Opening .apk file with a system default installer activity.
        val file = File(externalCacheDir, "apptv-release.apk")
        val apkUri = file.toUri()
        Logger.log("file.toUri: $apkUri")

        // Starting a new activity
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val contentUri = FileProvider.getUriForFile(
                    this, "$packageName.provider",
                    file
                )
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, packageName)

                // The content URI assigned last is the data the installer receives.
                intent.setData(
                    Uri.parse(
                        java.lang.String.format(
                            "package:%s",
                            packageName
                        )
                    )
                ).data = contentUri

                startActivity(intent)
            } else {
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setDataAndType(
                            file.toUri(),
                            "application/vnd.android.package-archive"
                        )
                )
            }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(
                this,
                getString(R.string.automatic_update_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

}
