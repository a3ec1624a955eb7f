/*
 * Full-screen host for SubscriptionsFragment2, opened through start, which ignores a null context.
 */
package uz.allplay.apptv.section.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import addcard.SubscriptionsFragment2
import app.fragments.BaseScreenSaverActivity

class BuySubscriptionActivity : BaseScreenSaverActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses replace rather than add, so the content container holds one fragment, and on
        // recreation a new instance replaces the restored one.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SubscriptionsFragment2.create())
            .commit()
    }

    companion object {
        fun start(context: Context?) {
            if (context == null) return
            context.startActivity(Intent(context, BuySubscriptionActivity::class.java))
        }
    }
}
