/*
 * Shows a spinner over an error screen for three seconds, then removes the spinner and tells
 * ErrorFragment to display its error. Both fragments are added to android.R.id.content with the
 * error fragment first, so the spinner is drawn above it.
 */
package uz.allplay.apptv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import app.fragments.BaseScreenSaverActivity
import app.fragments.ErrorFragment

class BrowseErrorActivity : BaseScreenSaverActivity() {

    private lateinit var spinnerFragment: SpinnerFragment
    private lateinit var errorFragment: ErrorFragment

    private fun showFragments() {
        errorFragment = ErrorFragment()
        supportFragmentManager.beginTransaction().add(android.R.id.content, errorFragment).commit()
        spinnerFragment = SpinnerFragment()
        supportFragmentManager.beginTransaction().add(android.R.id.content, spinnerFragment).commit()
        Handler(Looper.getMainLooper()).postDelayed({
            showErrorAfterSpinner()
        }, 3000)
    }

    private fun showErrorAfterSpinner() {
        // The delayed task can fire after the activity is gone, so it returns early in that case;
        // commitAllowingStateLoss lets the removal go through even after state was saved.
        if (isDestroyed) return
        supportFragmentManager.beginTransaction().remove(spinnerFragment).commitAllowingStateLoss()
        errorFragment.showError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showFragments()
    }

    class SpinnerFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val progressBar = ProgressBar(container?.context)
            if (container is FrameLayout) {
                // Inside a FrameLayout the spinner is 100 by 100 pixels and centered.
                val layoutParams = FrameLayout.LayoutParams(100, 100, Gravity.CENTER)
                progressBar.layoutParams = layoutParams
            }
            return progressBar
        }
    }
}
