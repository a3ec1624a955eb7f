/*
 * Hosts the login flow as a guided step built from LoginFragment2 in the window's content view.
 * The companion offers two ways to launch it: a plain start and a startForResult. Both return
 * without doing anything when given a null context or activity.
 */
package uz.allplay.apptv.section.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import app.fragments.GuidedStepFragment
import app.passwordreset.LoginFragment2

class LoginActivity : BaseScreenSaverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        GuidedStepFragment.addGuidedStep(this, LoginFragment2.create(), android.R.id.content)

    }

    companion object {

        /** The companion itself, for callers that name it "launcher". */

        val launcher: Companion get() = this

        fun start(context: Context?) {

            if (context == null) {

                return

            }

            context.startActivity(Intent(context, LoginActivity::class.java))

        }

        fun startForResult(activity: Activity?, requestCode: Int) {

            if (activity == null) {

                return

            }

            // The caller's onActivityResult gets this requestCode back when this activity
            // finishes.
            activity.startActivityForResult(Intent(activity, LoginActivity::class.java), requestCode)

        }

    }

}
