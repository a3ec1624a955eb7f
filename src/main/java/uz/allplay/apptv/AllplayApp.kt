/*
 * Sets up process-wide state at startup: AppContainer gets the application, Realm gets a default
 * configuration, and LocaleManager wraps the base context with the saved language.
 */
package uz.allplay.apptv

import android.content.Context
import app.util.LocaleManager
import androidx.multidex.MultiDexApplication
import io.realm.Realm
import io.realm.RealmConfiguration
import io.reactivex.plugins.RxJavaPlugins
import uz.allplay.apptv.util.AppContainer

class AllplayApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        AppContainer.application = this
        // RxJava errors that no subscriber can receive are printed instead of being thrown.
        RxJavaPlugins.setErrorHandler { throwable -> logError(throwable) }
        Realm.init(this)
        val realmConfig = RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build()
        Realm.setDefaultConfiguration(realmConfig)
    }


    private fun logError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.applySavedLanguage(base))
    }


}
