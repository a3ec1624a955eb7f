/*
 * Shows the devices fragment with a token and a device limit taken from the Intent. start writes
 * both as nullable String extras and returns without launching when the context is null. onCreate
 * turns each missing extra into an empty string before calling DevicesFragment.newInstance.
 */
package uz.allplay.apptv.section.devices

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import devices.DevicesFragment
import app.fragments.BaseScreenSaverActivity

class DevicesActivity : BaseScreenSaverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        supportFragmentManager
            .beginTransaction()
            .replace(
                android.R.id.content,
                DevicesFragment.newInstance(
                    intent.let {
                        // API 33 and above use a typed lookup, and older releases use a cast. A
                        // null token written by start comes back as null and is replaced by an
                        // empty string.
                        Build.VERSION.SDK_INT.let { sdk ->
                            if (sdk >= 33) intent.getSerializableExtra("token", String::class.java)
                            else intent.getSerializableExtra("token") as? String
                        } ?: ""
                    },
                    intent.let {
                        // device_limit travels as a String, not a number. An absent or non-String
                        // value also becomes an empty string.
                        Build.VERSION.SDK_INT.let { sdk ->
                            if (sdk >= 33) intent.getSerializableExtra("device_limit", String::class.java)
                            else intent.getSerializableExtra("device_limit") as? String
                        } ?: ""
                    }
                )
            )
            .commit()
    }

    companion object DevicesLauncher {

        /**
         * Both extras default to null, so start(context) alone opens the screen with an empty
         * token and limit.
         */
        fun start(context: Context?, token: String? = null, deviceLimit: String? = null) {
            if (context == null) return

            val starter =
                Intent(context, DevicesActivity::class.java).apply {
                    putExtra("token", token)
                    putExtra("device_limit", deviceLimit)
                }

            context.startActivity(starter)
        }
    }
}
