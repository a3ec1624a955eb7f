/*
 * Shows the account's devices as a one-column Leanback grid, lets the user tick devices and then
 * removes the ticked ones from the server. A non-empty token argument selects the token mode,
 * which uses callback-based token endpoints; otherwise user endpoints are called through RxJava
 * and may require a PIN first. In both modes the list ends with a text entry. Clicking that entry
 * posts a RemoveDevicesEvent on the EventBus, which this fragment observes and answers with
 * removeSelectedDevices. A successful removal finishes the host activity. onCreate must read the
 * arguments before loadDevices, since the token decides which endpoints are used.
 */
package devices

import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity as e_2
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener as f1_2
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter as p2_2
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import api.client.MetaResponse
import app.binding.DeviceItemBinding
import app.fragments.GridBaseFragment
import app.settings.PinVerifyDialog
import app.state.DeviceState
import presenters.DeviceProfilePresenter
import presenters.TextCardPresenter
import kotlin.properties.Delegates.notNull
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.RemoveDevicesEvent
import uz.allplay.base.api.meta.UserDevicesMeta
import uz.allplay.base.api.model.Device
import app.util.Logger
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class DevicesFragment : GridBaseFragment(), PinVerifyDialog.PinVerifyListener {

  companion object {
    /**
     * The "token" and "device_limit" keys must match the keys onCreate reads back; if either is
     * missing, onCreate falls back to an empty string.
     */
    fun newInstance(token: String, deviceLimit: String): DevicesFragment {
      val args = Bundle()
      args.putString("token", token)
      args.putString("device_limit", deviceLimit)
      val fragment = DevicesFragment()
      fragment.arguments = args
      return fragment
    }
  }

  /**
   * Only the user-devices response assigns this. In token mode it stays null, so
   * deviceId.toString() yields "null" in every id comparison.
   */
  private var deviceId: Int? = null
  private var pincode: String? = null
  private var token = ""
  private var deviceLimit = ""
  private var deviceAdapter = ArrayObjectAdapter(DeviceProfilePresenter())
  private var buttonAdapter = ArrayObjectAdapter(TextCardPresenter())
  private var selectedBackgroundColor by notNull<Int>()
  private var defaultBackgroundColor by notNull<Int>()
  /**
   * Collects the devices ticked in the grid; removal sends their ids. Add and remove rely on
   * Device equality.
   */
  private val selectedDevices = HashSet<Device>()

  private fun loadDevices() {
    progressBarManager.show()

    if (token.isNotEmpty()) {
      title = getString(R.string.device_limit)
      loadAuthDevices()
    } else {
      title = getString(R.string.your_devices)
      loadUserDevices()
    }
  }

  private fun loadAuthDevices() {
    if (token.isNotEmpty()) {
      AppContainer.apiService.getAuthDevices(token).enqueue(object : DataCallback<ArrayList<Device>>() {
        override fun onError(apiError: ApiError) {
          super.onError(apiError)
          // When isUnavailable() is true, the handler returns before touching the progress bar.
          if (isUnavailable()) return
          progressBarManager.hide()
        }
        override fun onSuccess(apiSuccess: DataResponse<ArrayList<Device>>) {
          if (isUnavailable()) return
          apiSuccess.data?.let { arrayList ->
            if (arrayList.size > 0) {
              val devices = ArrayList<DeviceState>()

              // Puts devices in newest-first order by activeAt; the reversed arguments make the
              // comparison descending.
              if (arrayList.size > 1) {
                arrayList.sortWith(object : Comparator<Device> {
                  override fun compare(a: Device, b: Device) = compareValues(b.activeAt, a.activeAt)
                })
              }

              // ArrayList.sortWith is stable, so this second pass only lifts the device whose id
              // equals deviceId to the top and keeps the recency order of the rest. With a current
              // and b not, compareValues(false, true) is -1, so a sorts first.
              if (arrayList.size > 1) {
                arrayList.sortWith(object : Comparator<Device> {
                  override fun compare(a: Device, b: Device): Int {
                    return compareValues(deviceId.toString() == b.id, deviceId.toString() == a.id)
                  }
                })
              }

              // The third DeviceState argument is false for every item here, whereas the
              // user-devices path passes whether the id matches deviceId.
              arrayList.forEach { devices.add(DeviceState(it, false, false)) }

              deviceAdapter.addAll(deviceAdapter.size(), devices)
              // Appends the string entry after the devices; the click listener treats any String
              // item as the remove command.
              deviceAdapter.add(deviceAdapter.size(), getString(R.string.remove_selected_devices))
            }
          }
          progressBarManager.hide()
        }
      })
    }
  }

  private fun loadUserDevices() {
    val disposable = AppContainer.apiService.getUserDevices()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(::onUserDevicesLoaded, ::onUserDevicesError)
    disposable.addTo(disposables)
  }

  @Suppress("UNCHECKED_CAST")
  private fun onUserDevicesLoaded(response: MetaResponse<*, *>) {
    progressBarManager.hide()
    // Unchecked casts. When data or meta is null, the method returns with the spinner already
    // hidden by the first line.
    val arrayList = response.data as ArrayList<Device>? ?: return
    val meta = response.meta as UserDevicesMeta? ?: return

    pincode = meta.pincode
    // The PIN dialog opens only when the server sent a pincode made of digits. The same value is
    // later sent with the removal request.
    if (pincode != null && TextUtils.isDigitsOnly(pincode)) {
      PinVerifyDialog.newInstance(PinVerifyDialog.PinScreen.DEVICES, pincode)
          .show(childFragmentManager, "pin_ver_dialog")
    }

    if (arrayList.size > 0) {
      val devices = ArrayList<DeviceState>()
      // Must run before both sorts and the DeviceState mapping, because they all compare against
      // deviceId.
      meta.device_id?.let { deviceId = it.toInt() }

      // Most recently active first
      if (arrayList.size > 1) {
        arrayList.sortWith(object : Comparator<Device> {
          override fun compare(a: Device, b: Device) = compareValues(b.activeAt, a.activeAt)
        })
      }

      // Current device on top
      if (arrayList.size > 1) {
        arrayList.sortWith(object : Comparator<Device> {
          override fun compare(a: Device, b: Device): Int {
            return compareValues(deviceId.toString() == b.id, deviceId.toString() == a.id)
          }
        })
      }

      arrayList.forEach { devices.add(DeviceState(it, false, deviceId.toString() == it.id)) }

      deviceAdapter.addAll(deviceAdapter.size(), devices)
      deviceAdapter.add(deviceAdapter.size(), getString(R.string.remove_selected_devices))
    }

    progressBarManager.hide()
  }

  private fun onUserDevicesError(t: Throwable) {
    progressBarManager.hide()
    // Converts the Throwable into an ApiError and shows its data as a toast.
    t.let(ApiError.Companion::fromThrowable).data.toast(context)
  }

  private fun removeSelectedDevices() {
    val activity = activity ?: return
    // With nothing ticked, no request is sent; the user only gets a toast.
    if (selectedDevices.size > 0) {
      if (token.isNotEmpty()) {
        // Token mode sends the ticked ids as strings along with the token. Error messages are
        // flattened and joined with newlines into one toast.
        AppContainer.apiService.postAuthRemoveDevices(token, selectedDevices.map { it.id.toString() }).enqueue(object : DataCallback<Any>() {
          override fun onError(apiError: ApiError) {
            if (isUnavailable()) return
            Toast.makeText(context,
                TextUtils.join("\n", apiError.data.flatten()),
                Toast.LENGTH_SHORT).show()
          }
          override fun onSuccess(apiSuccess: DataResponse<Any>) {
            if (isUnavailable()) return
            Toast.makeText(context,
                "Успешно, попробуйте войти заново",
                Toast.LENGTH_LONG).show()
            // Uses the activity captured at the start of the method to close the screen after the
            // server accepts the removal.
            activity.finish()
          }
        })
      } else {
        // User mode sends the stored pincode, or an empty string when none was received.
        val disposable = AppContainer.apiService
            .postUserRemoveDevices(selectedDevices.map { it.id.toString() }, pincode ?: "")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onRemoveDevicesSuccess(activity) }, ::onRemoveDevicesError)
        disposable.addTo(disposables)
      }
    } else {
      Toast.makeText(context, getString(R.string.devices_not_selected), Toast.LENGTH_SHORT).show()
    }
  }

  private fun onRemoveDevicesError(t: Throwable) {
    t.let(ApiError.Companion::fromThrowable).data.toast(context)
  }

  private fun onRemoveDevicesSuccess(activity: e_2) {
    Toast.makeText(context, getString(R.string.devices_successfully_deleted), Toast.LENGTH_LONG).show()
    activity.finish()
  }

  /**
   * The event carries no data; receiving it only triggers removal.
   */
  @Suppress("UNUSED_PARAMETER")
  private fun onRemoveDevicesEvent(event: RemoveDevicesEvent) {
    removeSelectedDevices()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val activity = activity ?: return
    val arguments = arguments ?: return

    token = arguments.getString("token", "")
    deviceLimit = arguments.getString("device_limit", "")

    defaultBackgroundColor = ContextCompat.getColor(activity, R.color.default_background)
    selectedBackgroundColor = ContextCompat.getColor(activity, R.color.selected_background)

    onItemViewClickedListener = ItemClickListener()
    val gridPresenter = p2_2(4)
    // One column makes the grid a vertical list.
    gridPresenter.numberOfColumns = 1
    setGridPresenter(gridPresenter)

    adapter = deviceAdapter

    // The subscription joins disposables, together with the load and removal subscriptions.
    EventBus.observe(RemoveDevicesEvent::class.java)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(::onRemoveDevicesEvent)
        .let { it.addTo(disposables) }

    loadDevices()
  }

  private inner class ItemClickListener : f1_2 {
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
      if (item is DeviceState) {
        // The current device cannot be ticked. It is matched by string id against deviceId, and
        // clicking it shows a toast instead.
        val isActive = deviceId != null && item.device.id == deviceId.toString()
        if (!isActive) {
          // This flag drives both the checkbox in the bound item view and membership in
          // selectedDevices, so the two stay in step.
          item.isActive = !item.isActive
          itemViewHolder.view.let(DeviceItemBinding::bind).checkbox.setChecked(item.isActive)

          if (item.isActive) {
            selectedDevices.add(item.device)
          } else {
            selectedDevices.remove(item.device)
          }

          Logger.debug("onItemClicked %s", item.isActive)
        } else {
          Toast.makeText(context, getString(R.string.you_cant_current), Toast.LENGTH_SHORT).show()
        }
      }
      if (item is String) {
        EventBus.post(RemoveDevicesEvent())
        Logger.debug("onItemClicked REMOVE_BUTTON_ID")
      }
    }
  }

  /**
   * A successful PIN check needs no action; the list is already loaded.
   */
  override fun onScreenVerified(screen: PinVerifyDialog.PinScreen) {
  }

  /**
   * Cancelling the PIN dialog closes the host activity, so the list cannot be used without the
   * PIN.
   */
  override fun onVerificationCancelled() {
    requireActivity().finish()
  }
}
