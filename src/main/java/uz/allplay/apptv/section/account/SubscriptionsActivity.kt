/*
 * Opens the subscriptions screen. The companion start method launches this activity and passes an
 * optional list of service ids under the "required_services" extra. onCreate then fills the whole
 * window content with one of two subscription fragments.
 */
package uz.allplay.apptv.section.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import addcard.SubscriptionsFragment
import addcard.SubscriptionsFragment3
import app.fragments.BaseScreenSaverActivity

class SubscriptionsActivity : BaseScreenSaverActivity() {

    companion object {

        fun start(context: Context?, service: ArrayList<Int>? = null) {

            // A null context makes start a silent no-op rather than a crash.
            if(context == null) {

                return

            }

            val intent = Intent(context, SubscriptionsActivity::class.java)

            intent.putExtra("required_services", service)

            context.startActivity(intent)

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Brand-specific subscriptions screen
        val fragment = when("allplay" == "mobiuz") {

            true -> SubscriptionsFragment.newInstance()
            else -> SubscriptionsFragment3.newInstance()

        }

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .commit()

    }

}
