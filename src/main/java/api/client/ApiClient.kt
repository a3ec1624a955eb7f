/*
 * Builds a Retrofit instance whose OkHttp client stamps every outgoing request with JSON,
 * language, bearer-token and device headers. The constructor reads the app version and builds a
 * User-Agent string once. createRetrofit copies the supplied OkHttpClient and adds an interceptor
 * that reads the current token from TokenStore at send time. It then attaches the given Gson
 * converter, an asynchronous RxJava2 call adapter and a main-thread callback executor.
 */
package api.client

import android.app.Application
import android.os.Build
import okhttp3.OkHttpClient
import java.util.Locale
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(
    private val account: TokenStore,
    app: Application,
    private val baseUrl: String,
    private val type: String,
    private val language: String
) {
    /**
     * Stays "unknown" when the package info has no versionName. It is overwritten as a side effect
     * while userAgent is built below, so it must be declared before userAgent or its own
     * initializer would reset it.
     */
    private var appVersion = "unknown"
    /**
     * Formatted once per ApiClient with Locale.US so the numbers are not localized. The device
     * language is read at construction, so a later locale change does not reach this string.
     */
    private val userAgent = String.format(
        Locale.US,
        "%s/%s (Android %s; %s; %s %s; %s) %s",
        type,
        app.packageManager.getPackageInfo(app.packageName, 0).versionName.also { appVersion = it ?: appVersion },
        Build.VERSION.RELEASE,
        Build.MODEL,
        Build.BRAND,
        Build.DEVICE,
        Locale.getDefault().language,
        "okhttp/4.9.3"
    )

    /**
     * newBuilder keeps the passed client's settings and interceptors, so any interceptors already
     * on it run before the one added here.
     */
    fun createRetrofit(client: OkHttpClient, gsonConverterFactory: GsonConverterFactory): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                client.newBuilder()
                    .addInterceptor { chain ->
                        val token = account.api

                        // The token is read per request, so a newly stored token is used without
                        // rebuilding Retrofit. header() replaces any same-named header already on
                        // the call. With no token, Authorization is sent with an empty value.
                        val request = chain.request().newBuilder()
                            .header("Accept", "application/json")
                            .header("Accept-Language", getLanguage2())
                            .header("Authorization", if (!token.isNullOrEmpty()) "Bearer $token" else "")
                            .header("User-Agent", userAgent)
                            .header("X-Allplay-App", getClientType())
                            .header("X-Allplay-Version", appVersion)
                            .header("X-Allplay-Brand", Build.BRAND)
                            .header("X-Allplay-Model", Build.MODEL)
                            .header("X-Allplay-Manufacturer", Build.MANUFACTURER)
                            .header("X-Allplay-OS-Version", Build.VERSION.RELEASE)
                            .build()
                        // Only the request is rewritten; the response is returned unchanged.
                        chain.proceed(request)
                    }
                    .build()
            )
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            // Callbacks on the main thread, as Retrofit does on a device (on a JVM host it runs them on OkHttp's threads).
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .build()
    }

    /**
     * Returned exactly as passed to the constructor and sent as Accept-Language.
     */
    fun getLanguage2(): String = language

    /**
     * Sent as the client-type header and used as the leading token of the User-Agent.
     */
    fun getClientType(): String = type

}
