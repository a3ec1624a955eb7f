package remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The receiver is unused; every access returns the default FirebaseRemoteConfig instance.
 */
val f8.a_2.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
