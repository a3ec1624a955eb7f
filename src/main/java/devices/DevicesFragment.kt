package devices

import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.fragment.app.e_2
import androidx.leanback.widget.f1_2
import androidx.leanback.widget.p2_2
import androidx.leanback.widget.q1_2
import androidx.leanback.widget.v1_2
import androidx.leanback.widget.y1_2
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
import logging.Logger

class DevicesFragment : GridBaseFragment(), PinVerifyDialog.PinVerifyListener {

  companion object {
    fun newInstance(token: String, deviceLimit: String): DevicesFragment {
      val args = Bundle()
      // These keys must match the ones read back in Q0.
      args.putString("token", token)
      args.putString("device_limit", deviceLimit)
      val fragment = DevicesFragment()
      fragment.f2(args)
      return fragment
    }
  }

  private var deviceId: Int? = null
  private var pincode: String? = null
  private var token = ""
  private var deviceLimit = ""
  private var deviceAdapter = androidx.leanback.widget.d_2(DeviceProfilePresenter())
  private var buttonAdapter = androidx.leanback.widget.d_2(TextCardPresenter())
  private var selectedBackgroundColor by notNull<Int>()
  private var defaultBackgroundColor by notNull<Int>()
  private val selectedDevices = HashSet<Device>()

  private fun loadDevices() {
    P2().e()

    // A non-empty token selects the token-based device list and removal calls; otherwise the
    // user's own devices are used.
    if (token.isNotEmpty()) {
      I2(k0(R.string.device_limit))
      loadAuthDevices()
    } else {
      I2(k0(R.string.your_devices))
      loadUserDevices()
    }
  }

  private fun loadAuthDevices() {
    if (token.isNotEmpty()) {
      AppContainer.apiService.getAuthDevices(token).enqueue(object : DataCallback<ArrayList<Device>>() {
        override fun onError(apiError: ApiError) {
          super.onError(apiError)
          // The callback may arrive after the fragment is gone; it then returns without touching
          // the UI.
          if (isUnavailable) return
          P2().b()
        }
        override fun onSuccess(apiSuccess: DataResponse<ArrayList<Device>>) {
          if (isUnavailable) return
          apiSuccess.data?.let { arrayList ->
            if (arrayList.size > 0) {
              val devices = ArrayList<DeviceState>()

              if (arrayList.size > 1) {
                arrayList.sortWith(object : Comparator<Device> {
                  override fun compare(a: Device, b: Device) = compareValues(b.activeAt, a.activeAt)
                })
              }

              if (arrayList.size > 1) {
                arrayList.sortWith(object : Comparator<Device> {
                  // Collections sort is stable, so this second pass lifts the current device to
                  // the top while keeping the newest-first order of the rest. compareValues orders
                  // false before true, so if a is the current device, compare(false, true) is
                  // negative and a goes first.
                  override fun compare(a: Device, b: Device): Int {
                    return compareValues(deviceId.toString() == b.id, deviceId.toString() == a.id)
                  }
                })
              }

              arrayList.forEach { devices.add(DeviceState(it, false, false)) }

              deviceAdapter.u(deviceAdapter.p(), devices)
              // This String entry is the remove button; the click listener treats any String item
              // as a request to remove.
              deviceAdapter.s(deviceAdapter.p(), k0(R.string.remove_selected_devices))
            }
          }
          P2().b()
        }
      })
    }
  }

  private fun loadUserDevices() {
    val disposable = AppContainer.apiService.userDevices
        .g(r8.b_2.c())
        .h(::onUserDevicesLoaded, ::onUserDevicesError)
    n9.a_2.a(disposable, disposables)
  }

  @Suppress("UNCHECKED_CAST")
  private fun onUserDevicesLoaded(response: MetaResponse<*, *>) {
    val arrayList = response.data as ArrayList<Device>? ?: return
    val meta = response.meta as UserDevicesMeta? ?: return

    pincode = meta.pincode
    // The dialog opens only for a non-null, all-digit pincode. The same pincode is sent with the
    // removal request, and cancelling the dialog finishes the activity.
    if (pincode != null && TextUtils.isDigitsOnly(pincode)) {
      PinVerifyDialog.newInstance(PinVerifyDialog.PinScreen.DEVICES, pincode)
          .P2(H(), "pin_ver_dialog")
    }

    if (arrayList.size > 0) {
      val devices = ArrayList<DeviceState>()
      // This must be set before sorting and before building states, because both compare
      // deviceId.toString() with each Device id as text.
      meta.device_id?.let { deviceId = it.toInt() }

      // Most recently active first
      if (arrayList.size > 1) {
        arrayList.sortWith(object : Comparator<Device> {
          override fun compare(a: Device, b: Device) = compareValues(b.activeAt, a.activeAt)
        })
      }

      // Current device on top
      if (arrayList.size > 1) {
        // Stable sort: the current device moves first and the others keep the recency order from
        // the previous pass.
        arrayList.sortWith(object : Comparator<Device> {
          override fun compare(a: Device, b: Device): Int {
            return compareValues(deviceId.toString() == b.id, deviceId.toString() == a.id)
          }
        })
      }

      // The third argument is true only for the device whose id matches deviceId.
      arrayList.forEach { devices.add(DeviceState(it, false, deviceId.toString() == it.id)) }

      deviceAdapter.u(deviceAdapter.p(), devices)
      deviceAdapter.s(deviceAdapter.p(), k0(R.string.remove_selected_devices))
    }

    P2().b()
  }

  private fun onUserDevicesError(t: Throwable) {
    P2().b()
    t.let(ApiError.Companion::fromThrowable).data.toast(I())
  }

  private fun removeSelectedDevices() {
    val activity = B() ?: return
    // With nothing selected, no request is made and only a toast is shown.
    if (selectedDevices.size > 0) {
      if (token.isNotEmpty()) {
        AppContainer.apiService.postAuthRemoveDevices(token, selectedDevices.map { it.id.toString() }).enqueue(object : DataCallback<Any>() {
          override fun onError(apiError: ApiError) {
            if (isUnavailable) return
            Toast.makeText(I(),
                TextUtils.join("\n", apiError.data.flatten()),
                Toast.LENGTH_SHORT).show()
          }
          override fun onSuccess(apiSuccess: DataResponse<Any>) {
            if (isUnavailable) return
            Toast.makeText(I(),
                "Успешно, попробуйте войти заново",
                Toast.LENGTH_LONG).show()
            // After a token-based removal the screen closes, and the message asks the user to log
            // in again.
            activity.finish()
          }
        })
      } else {
        val disposable = AppContainer.apiService
            .postUserRemoveDevices(selectedDevices.map { it.id.toString() }, pincode)
            .f(r8.b_2.c())
            .i({ onRemoveDevicesSuccess(activity) }, ::onRemoveDevicesError)
        n9.a_2.a(disposable, disposables)
      }
    } else {
      Toast.makeText(I(), k0(R.string.devices_not_selected), Toast.LENGTH_SHORT).show()
    }
  }

  private fun onRemoveDevicesError(t: Throwable) {
    t.let(ApiError.Companion::fromThrowable).data.toast(I())
  }

  private fun onRemoveDevicesSuccess(activity: e_2) {
    Toast.makeText(I(), k0(R.string.devices_successfully_deleted), Toast.LENGTH_LONG).show()
    activity.finish()
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onRemoveDevicesEvent(event: RemoveDevicesEvent) {
    removeSelectedDevices()
  }

  override fun Q0(savedInstanceState: Bundle?) {
    super.Q0(savedInstanceState)
    val activity = B() ?: return
    val arguments = G() ?: return

    token = arguments.getString("token", "")
    deviceLimit = arguments.getString("device_limit", "")

    defaultBackgroundColor = androidx.core.content.a_2.c(activity, R.color.default_background)
    selectedBackgroundColor = androidx.core.content.a_2.c(activity, R.color.selected_background)

    b3(ItemClickListener())
    val gridPresenter = p2_2(4)
    gridPresenter.x(1)
    a3(gridPresenter)

    Y2(deviceAdapter)

    EventBus.observe(RemoveDevicesEvent::class.java)
        .observeOn(r8.b_2.c())
        .subscribe(::onRemoveDevicesEvent)
        .let { n9.a_2.a(it, disposables) }

    loadDevices()
  }

  private inner class ItemClickListener : f1_2 {
    override fun a(itemViewHolder: q1_2.a_2, item: Any, rowViewHolder: y1_2.b_2?, row: v1_2?) {
      if (item is DeviceState) {
        // The current device can never be selected, so it can never be sent for removal.
        val isActive = deviceId != null && item.device.id == deviceId.toString()
        if (!isActive) {
          item.isActive = !item.isActive
          itemViewHolder.a.let(DeviceItemBinding::bind).checkbox.setChecked(item.isActive)

          if (item.isActive) {
            // This is a HashSet, so repeated adds of an equal Device keep a single entry.
            selectedDevices.add(item.device)
          } else {
            selectedDevices.remove(item.device)
          }

          Logger.debug("onItemClicked %s", item.isActive)
        } else {
          Toast.makeText(I(), k0(R.string.you_cant_current), Toast.LENGTH_SHORT).show()
        }
      }
      if (item is String) {
        // This goes through the event bus, which leads back to removeSelectedDevices in this
        // fragment through the subscription made in Q0.
        EventBus.post(RemoveDevicesEvent())
        Logger.debug("onItemClicked REMOVE_BUTTON_ID")
      }
    }
  }

  override fun onScreenVerified(screen: PinVerifyDialog.PinScreen) {
  }

  override fun onVerificationCancelled() {
    U1().finish()
  }
}
