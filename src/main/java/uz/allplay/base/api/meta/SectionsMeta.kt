/*
 * Serializable holder of version data for two builds, android and androidtv. Each build has a last
 * version number and name, a minimum version and an apk string. Gson fills every field from its
 * snake_case JSON key, and any missing key leaves that field null.
 */
package uz.allplay.base.api.meta

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SectionsMeta : Serializable {
    @SerializedName("android_last_version")
    var androidLastVersion: Int? = null

    @SerializedName("android_last_version_name")
    var androidLastVersionName: String? = null

    @SerializedName("android_apk")
    var androidApk: String? = null

    @SerializedName("android_min_version")
    var androidMinVersion: Int? = null

    @SerializedName("androidtv_last_version")
    var androidTVLastVersion: Int? = null

    @SerializedName("androidtv_last_version_name")
    var androidTVLastVersionName: String? = null

    @SerializedName("androidtv_min_version")
    var androidTVMinVersion: Int? = null

    @SerializedName("androidtv_apk")
    var androidTvApk: String? = null
}
