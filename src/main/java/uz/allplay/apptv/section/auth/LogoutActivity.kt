/*
 * Hosts the logout flow as a guided step built from LogoutFragment, and start launches it and
 * ignores a null context.
 */
package uz.allplay.apptv.section.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import app.fragments.GuidedStepFragment
import app.passwordreset.LogoutFragment

class LogoutActivity : BaseScreenSaverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The step is attached to android.R.id.content, so the activity needs no layout file.
        GuidedStepFragment.addGuidedStep(this, LogoutFragment.create(), android.R.id.content)

    }

    companion object {

        fun start(context: Context?) {

            if (context == null) {

                return

            }

            context.startActivity(Intent(context, LogoutActivity::class.java))

        }

    }

}
