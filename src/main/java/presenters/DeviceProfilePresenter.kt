/*
 * Leanback presenter that draws a device list row from either a DeviceState or a plain String. A
 * DeviceState shows as a checkbox with a title and last-seen time; a String shows as a bare
 * checkbox label. Binding fills the row by item type through the shared binding field, and
 * unbinding clears text and checked state. One view can be recycled between both item types, so
 * each DeviceState bind sets visibility and the checkbox drawable again.
 */
package presenters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import app.binding.DeviceItemBinding
import app.state.DeviceState
import app.util.UiUtils
import kotlin.properties.Delegates
import uz.allplay.apptv.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DeviceProfilePresenter : Presenter() {

    /**
     * Delegates.notNull makes any read before onCreateViewHolder assigns these throw
     * IllegalStateException; each new view holder reassigns them.
     */
    private var selectedBackgroundColor by Delegates.notNull<Int>()
    private var defaultBackgroundColor by Delegates.notNull<Int>()
    private var currentDeviceColor by Delegates.notNull<Int>()

    private lateinit var binding: DeviceItemBinding

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        defaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
        selectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
        currentDeviceColor = ContextCompat.getColor(parent.context, R.color.background_gradient_end)

        binding = DeviceItemBinding.inflate(LayoutInflater.from(parent.context))
        binding.root.layoutParams = FrameLayout.LayoutParams(
            UiUtils.dpToPx(parent.context, 420f),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        return ViewHolder(binding.root)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Rebinding to the holder's own view keeps binding on the row being filled rather than the
        // one last inflated.
        binding = DeviceItemBinding.bind(viewHolder.view)
        val checkBox = binding.checkbox

        if (item is DeviceState) {
            checkBox.visibility = View.VISIBLE
            binding.title.visibility = View.VISIBLE
            binding.activeAt.visibility = View.VISIBLE
            checkBox.setButtonDrawable(R.drawable.checkbox_rounded)
            checkBox.isClickable = true

            // A locked device's checkbox cannot be toggled and shows no button, and the isCurrent
            // marker is shown instead.
            if (item.isLocked) {
                checkBox.isClickable = false
                checkBox.buttonDrawable = null
            }

            binding.isCurrent.visibility = if (item.isLocked) View.VISIBLE else View.GONE
            checkBox.isChecked = item.isActive

            // A null activeAt falls back to the current time. The title is brand and model, plus
            // the profile name if there is one; for example, brand B1, model M2 and profile Home
            // give "B1 M2 (Home)".
            val date = item.device.activeAt ?: Date()
            var title = item.device.brand + " " + item.device.model

            val profile = item.device.profile
            if (profile != null) {
                title += " (" + profile.name + ")"
            }

            binding.title.text = title

            val sdf = SimpleDateFormat("dd MMMM yyyy в HH:mm", Locale.getDefault())
            val lastSeen = sdf.format(date)

            binding.activeAt.text = binding.root.context.getString(R.string.last_seen, lastSeen)
        } else {
            // Any item that is not a DeviceState must be a String; otherwise the cast below throws
            // ClassCastException, null included.
            binding.activeAt.visibility = View.GONE
            binding.title.visibility = View.GONE
            binding.isCurrent.visibility = View.GONE
            val params = checkBox.layoutParams as LinearLayout.LayoutParams
            params.setMargins(UiUtils.dpToPx(binding.root.context, 16f), 0, 0, 0)
            checkBox.layoutParams = params
            checkBox.buttonDrawable = null
            checkBox.text = item as String
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Only the activeAt visibility is restored here; title and isCurrent visibility are reset
        // by the next DeviceState bind.
        binding = DeviceItemBinding.bind(viewHolder.view)
        binding.checkbox.isChecked = false
        binding.title.text = ""
        binding.activeAt.text = ""
        binding.activeAt.visibility = View.VISIBLE
        binding.checkbox.text = ""
    }
}
