package uz.allplay.apptv

import android.content.Context
import app.util.LocaleManager
import b1.b_2
import io.realm.Realm
import io.realm.y_2
import m9.a_2
import uz.allplay.apptv.util.AppContainer

class AllplayApp : b_2() {

    override fun onCreate() {
        super.onCreate()
        // Set first so the setup that follows can use AppContainer.
        AppContainer.setApplication(this)
        a_2.A { throwable -> logError(throwable) }
        Realm.q0(this)
        val realmConfig = y_2.a_2().b().a()
        Realm.u0(realmConfig)
    }


    private fun logError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * Wraps the base context in the saved language so resources resolve in that locale from the
     * start.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.applySavedLanguage(base))
    }


}
