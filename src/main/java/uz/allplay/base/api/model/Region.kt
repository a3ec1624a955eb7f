/*
 * Holds host, IP and region details plus a speed test URL, and Gson maps the snake_case keys to
 * the camelCase fields.
 */
package uz.allplay.base.api.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Region : Serializable {
    var host: String? = null
    var ip: String? = null

    @SerializedName("ip_region")
    var ipRegion: String? = null

    @SerializedName("site_region")
    var siteRegion: String? = null

    @SerializedName("domain_region")
    var domainRegion: String? = null

    @SerializedName("speedtest_url")
    var speedtestUrl: String? = null
}
