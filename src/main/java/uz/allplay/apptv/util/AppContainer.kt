/*
 * Builds and holds the app's shared preferences, HTTP clients and Retrofit services, mostly
 * created lazily on first read. `application` must be assigned before any member that reads it is
 * first used. All clients are derived from `sharedClient`, so its host-rewrite interceptor runs on
 * every request. `cacheClient` owns a disk cache that `apiClient` and `statClient` also use, and
 * those two add token authentication and refresh. The API services are built by
 * `ApiClient.createRetrofit` with one Gson converter.
 */
package uz.allplay.apptv.util

import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import api.FacebookAuthApi
import api.LegacyApi
import api.PaycomCardsApi
import api.client.ApiClient
import api.client.DateDeserializer
import api.client.TokenRefreshInterceptor
import api.client.TokenStore
import app.fragments.UserSession
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import imagedownload.OkHttp2Downloader
import java.net.Proxy
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import uz.allplay.apptv.AllplayApp
import uz.allplay.apptv.section.account.BillingClientLifecycle
import uz.allplay.base.api.service.ApiService

object AppContainer {
    /**
     * Every lazy member that reads it throws UninitializedPropertyAccessException if it is still
     * unset.
     */
    lateinit var application: AllplayApp
    /** The container itself, for callers that reach it through an instance (either spelling). */
    val instance: AppContainer get() = this
    /**
     * Without this, both getters would compile to `getInstance` and clash on the JVM.
     */
    @get:JvmName("getInstanceCapital")
    val Instance: AppContainer get() = this
    /**
     * `Build.BRAND` must match one of these exactly, including case.
     */
    val tvBrands = listOf("Amlogic", "Formuler-R", "OPENBOX")

    /**
     * Computed once. For example, a touchscreen device without leanback and with an unlisted brand
     * gives false.
     */
    val isTv by lazy {
        application.packageManager.run {
            hasSystemFeature("android.software.leanback") ||
                    !hasSystemFeature("android.hardware.touchscreen") ||
                    tvBrands.contains(Build.BRAND)
        }
    }

    /**
     * Read once, so a later change to "language" is not seen in this process.
     */
    val language by lazy { sharedPreferences.getString("language", "ru")!! }

    // The flavor comparison is fixed at build time
    private val baseUrl: String by lazy {
        // The stored host wins. Otherwise the two literals differ, so "region" decides: "uz", also
        // the default, picks the home-region host.
        hostSetting ?: if ("standard" == "partner") "https://api.partner-tv.example"
        else if (sharedPreferences.getString("region", "uz")!! == "uz") "https://api.home-region.example"
        else "https://api.global.example"
    }

    /**
     * Created eagerly at object init. Its interceptor reads the setting per request, so a changed
     * host needs no rebuild.
     */
    val sharedClient =
        OkHttpClient.Builder().addInterceptor(HostSettingInterceptor()).build()

    /** The "api_host" setting (scheme://host:port), when stored, replaces every fixed host. */
    private val hostSetting: String? get() = sharedPreferences.getString("api_host", null)

    /**
     * 400 × 1024 × 1024 = 419,430,400 bytes. `statClient` and `apiClient` reuse this Cache
     * instance, so all three share one disk cache.
     */
    val cacheClient: OkHttpClient by lazy {
        sharedClient.newBuilder()
            .cache(Cache(application.cacheDir, 400L * 1024 * 1024))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .retryOnConnectionFailure(true)
            .build()
    }

    val sharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(application) }
    val deviceInfo: TokenStore by lazy { TokenStore(sharedPreferences) }
    /**
     * Takes `baseUrl` and `language` as they resolve on first use.
     */
    val requestInfo by lazy {
        ApiClient(
            deviceInfo, application, baseUrl,
            "androidtv",
            language
        )
    }

    val gsonConverterFactory by lazy {
        GsonConverterFactory.create(
            GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateDeserializer())
                .disableHtmlEscaping().create()
        )
    }

    /**
     * Uses `apiClient`. Declaration order does not matter because both are lazy.
     */
    val retrofit by lazy { requestInfo.createRetrofit(apiClient, gsonConverterFactory) }

    val apiService: ApiService by lazy { retrofit.create(ApiService::class.java) }

    /**
     * Same as `apiClient` except for 3 s timeouts and no retry on connection failure.
     */
    val statClient: OkHttpClient by lazy {
        sharedClient.newBuilder()
            .cache(cacheClient.cache)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .authenticator(TokenAuthenticator())
            .addInterceptor(TokenRefreshInterceptor(deviceInfo, baseUrl))
            .retryOnConnectionFailure(false)
            .build()
    }

    val statService by lazy {
        requestInfo.createRetrofit(statClient, gsonConverterFactory).create(ApiService::class.java)
    }

    /**
     * `newBuilder` keeps the host-rewrite interceptor first, so token refresh sees the rewritten
     * URL.
     */
    val apiClient: OkHttpClient by lazy {
        sharedClient.newBuilder()
            .cache(cacheClient.cache)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .authenticator(TokenAuthenticator())
            .addInterceptor(TokenRefreshInterceptor(deviceInfo, baseUrl))
            .retryOnConnectionFailure(true)
            .build()
    }
    private val legacyService: LegacyApi by lazy { retrofit.create(LegacyApi::class.java) }
    /**
     * The fixed host is still rewritten when "api_host" is stored, because the interceptor is
     * inherited.
     */
    val paycomService: PaycomCardsApi by lazy {
        Retrofit.Builder().baseUrl("https://checkout.paycom.uz")
            .client(cacheClient.newBuilder().addInterceptor(AcceptJsonInterceptor()).build())
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()
            .create(PaycomCardsApi::class.java)
    }
    /**
     * sharedClient carries no cache, token authenticator or refresh interceptor.
     */
    val fbService: FacebookAuthApi by lazy {
        Retrofit.Builder().baseUrl("https://graph.facebook.com")
            .client(sharedClient)
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()
            .create(FacebookAuthApi::class.java)
    }
    /**
     * Images use their own cache from `OkHttp2Downloader`, not the 400 MiB one, but still get host
     * rewriting.
     */
    val picasso: Picasso by lazy {
        Picasso.Builder(application)
            .downloader(OkHttp2Downloader(sharedClient.newBuilder().cache(OkHttp2Downloader.createCache(application)).build()))
            .build()
    }

    /**
     * Created once from `apiService` and `deviceInfo`.
     */
    val billingRepository by lazy { UserSession(apiService, deviceInfo) }
    /** The user session, under the name some callers use. */
    val userProvider get() = billingRepository
    /**
     * Has no backing field, so `getInstance` is called on every read.
     */
    val billingLifecycle
        get() = BillingClientLifecycle.getInstance(
            application
        )

    /** Sends requests for a fixed host to the host of the "api_host" setting, when one is stored. */
    private class HostSettingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // A malformed setting makes `toHttpUrl` throw IllegalArgumentException.
            val host = hostSetting?.toHttpUrl() ?: return chain.proceed(chain.request())
            val url = chain.request().url.newBuilder().scheme(host.scheme).host(host.host).port(host.port).build()
            return chain.proceed(chain.request().newBuilder().url(url).build())
        }
    }

    private class AcceptJsonInterceptor : Interceptor {
        /**
         * `header` replaces any Accept value already set.
         */
        override fun intercept(chain: Interceptor.Chain): Response =
            chain.proceed(
                chain.request().newBuilder().header("Accept", "application/json").build()
            )
    }
}
