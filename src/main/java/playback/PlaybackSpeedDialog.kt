/*
 * Shows a single-choice dialog of eight playback speeds from 0.25 to 2, with the speed passed to
 * newInstance preselected. Each pick is reported at once to the parent fragment's listener and
 * saved to shared preferences under "playback_speed". The dialog stays open until Close is pressed
 * or it is cancelled. speedToIndex and indexToSpeed must mirror the order of the item array, where
 * position 3 is the localized normal label for 1x. The listener is attached in onStart, so the
 * dialog must be shown as a child of a fragment that implements SpeedSelectedListener.
 */
package playback

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import app.fragments.DisposableFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer

class PlaybackSpeedDialog : DisposableFragment() {
    interface SpeedSelectedListener {
        fun onSpeedSelected(speed: Float)
    }

    private var speedListener: SpeedSelectedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing or null argument, which newInstance(null) produces, falls back to 1f. API 33
        // and above use the typed lookup, and older levels use a safe cast.
        val speed: Float = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getSerializable(
                "playback_speed",
                Float::class.javaObjectType
            ) ?: 1f
        } else {
            requireArguments().getSerializable("playback_speed") as? Float ?: 1f
        }
        val speedItems =
            arrayOf<CharSequence>(
                "0.25",
                "0.5",
                "0.75",
                getString(
                    R.string.normal
                ),
                "1.25",
                "1.5",
                "1.75",
                "2"
            )
        val builder =
            AlertDialog.Builder(androidx.appcompat.view.ContextThemeWrapper(requireContext(), R.style.AppTrackDialog))
        builder.setTitle(
            getString(R.string.speed)
        )
        // Choosing an item does not dismiss the dialog, so several picks in a row each notify and
        // save. The preference write uses apply and runs asynchronously.
        builder.setSingleChoiceItems(speedItems, speedToIndex(speed)) { di, i ->
            val selectedSpeed = indexToSpeed(i)
            speedListener?.onSpeedSelected(selectedSpeed)
            val preferences =
                AppContainer.sharedPreferences
            val editor = preferences.edit()
            editor.putFloat("playback_speed", selectedSpeed)
            editor.apply()
        }
        builder.setCancelable(true)
        builder.setPositiveButton(
            R.string.close, null
        )

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Throws if there is no parent fragment or if it does not implement SpeedSelectedListener.
        speedListener = parentFragment as SpeedSelectedListener
    }

    private fun speedToIndex(speed: Float): Int {
        // Matching uses exact float equality, so a value off the list, such as 1.1f, preselects
        // index 3 (normal speed).
        return when (speed) {
            0.25f -> {
                0
            }

            0.5f -> {
                1
            }

            0.75f -> {
                2
            }

            1f -> {
                3
            }

            1.25f -> {
                4
            }

            1.5f -> {
                5
            }

            1.75f -> {
                6
            }

            2f -> {
                7
            }

            else -> {
                3
            }
        }
    }

    private fun indexToSpeed(index: Int): Float {
        // Any index outside 0..7 maps to 1f.
        return when (index) {
            0 -> {
                0.25f
            }

            1 -> {
                0.5f
            }

            2 -> {
                0.75f
            }

            3 -> {
                1f
            }

            4 -> {
                1.25f
            }

            5 -> {
                1.5f
            }

            6 -> {
                1.75f
            }

            7 -> {
                2f
            }

            else -> {
                1f
            }
        }
    }

    companion object {
        fun newInstance(speed: Float?): PlaybackSpeedDialog {
            val dialog = PlaybackSpeedDialog()
            val args = Bundle()
            args.putSerializable("playback_speed", speed)
            dialog.arguments = args
            return dialog
        }
    }
}
