/*
 * Hosts the afisha screen by placing a new AfishaFragment straight into the window's content view,
 * with no layout of its own.
 */
package uz.allplay.apptv.section.afisha

import android.os.Bundle
import afisha.AfishaFragment
import app.fragments.BaseScreenSaverActivity

class AfishaActivity : BaseScreenSaverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, AfishaFragment.newInstance())
            .commit()

    }

}
