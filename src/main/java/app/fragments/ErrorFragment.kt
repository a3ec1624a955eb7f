/*
 * Leanback error screen titled with the app name; showError fills in a sad-cloud image, message,
 * default background and a dismiss button. showError needs an attached fragment, because it reads
 * context with a non-null assertion.
 */
package app.fragments

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.ErrorSupportFragment
import uz.allplay.apptv.R

class ErrorFragment : ErrorSupportFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(resources.getString(R.string.app_name))
    }

    fun showError() {
        val context = context!!
		setImageDrawable(ContextCompat.getDrawable(context, R.drawable.lb_ic_sad_cloud))
        setMessage(resources.getString(R.string.error_fragment_message))
		setDefaultBackground(true)
        setButtonText(resources.getString(R.string.dismiss_error))
        setButtonClickListener(View.OnClickListener { view -> popBackStack(view) })
    }

	private fun popBackStack(view: View) {
		// Removes this fragment in a new transaction instead of popping the back stack.
		fragmentManager?.beginTransaction()?.remove(this)?.commit()
	}
}
