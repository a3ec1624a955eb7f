package app.fragments

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.h_2
import uz.allplay.apptv.R

class ErrorFragment : h_2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I2(d0().getString(R.string.app_name))
    }

    /**
     * Sets the sad-cloud drawable, the message and a dismiss button whose click runs popBackStack.
     */
    fun showError() {
        val context = I()!!
		Q2(ContextCompat.getDrawable(context, R.drawable.lb_ic_sad_cloud))
        R2(d0().getString(R.string.error_fragment_message))
		P2(true)
        O2(d0().getString(R.string.dismiss_error))
        N2(View.OnClickListener { view -> popBackStack(view) })
    }

	private fun popBackStack(view: View) {
		Q()?.beginTransaction()?.n(this)?.h()
	}
}
