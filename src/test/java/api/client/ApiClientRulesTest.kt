/*
 * Builds HTTP errors from Retrofit's Response.error with a JSON media type and passes them, or
 * plain throwables, to ApiError. It calls DateDeserializer directly with a null context. It also
 * runs TokenRefreshInterceptor on a bare OkHttpClient against a MockWebServer, whose queued
 * replies are served in order and whose recorded requests are taken in order.
 */
package api.client

import org.robolectric.RuntimeEnvironment
import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.JsonPrimitive
import java.util.Date
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** The rules the API layer rests on: error bodies, server dates, the token refresh. */
@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest {

    /**
     * Wraps a body in the HttpException Retrofit raises for a failed call, so ApiError sees the
     * same type as in the app.
     */
    private fun httpError(code: Int, body: String) = HttpException(
        Response.error<Any>(code, body.toResponseBody("application/json".toMediaType()))
    )

    @Test
    fun apiErrorReadsTheServersErrorBodyElseFallsBackToTheMessage() {
        // A readable errors object keeps the 422 code and gives one message list per field, here
        // two for email.
        val parsed = ApiError.fromThrowable(httpError(422, """{"errors":{"email":["taken","invalid"]}}"""))
        assertEquals(422, parsed.code)
        assertEquals(listOf("taken", "invalid"), parsed.data.flatten())

        // An HTML body cannot be parsed, so the code falls to 0 and the single message carries the
        // 500 status instead.
        val unreadable = ApiError.fromThrowable(httpError(500, "<html>oops</html>"))
        assertEquals(0, unreadable.code)
        assertTrue(unreadable.data.flatten().single().contains("500"))

        // A throwable without a response gives its own message as the only entry.
        val offline = ApiError.fromThrowable(java.io.IOException("no route"))
        assertEquals(listOf("no route"), offline.data.flatten())
    }

    @Test
    fun serverDatesAreReadInGmtPlus5AndBadOnesGiveNull() {
        val date = DateDeserializer().deserialize(JsonPrimitive("2024-01-01 12:00:00"), Date::class.java, null)
        // Noon read in GMT+5 becomes the UTC instant five hours earlier.
        assertEquals(1704092400000L, date!!.time) // 2024-01-01 07:00:00 UTC
        // A slash-separated date does not match the server pattern and yields null rather than
        // throwing.
        assertNull(DateDeserializer().deserialize(JsonPrimitive("01/01/2024"), Date::class.java, null))
    }

    @Test
    fun anExpiredTokenIsRefreshedBeforeTheRequestAndA404ClearsIt() {
        val context: Context = RuntimeEnvironment.getApplication()
        val store = TokenStore(PreferenceManager.getDefaultSharedPreferences(context))
        store.api = "old"
        store.refresh = "r1"
        // Date(0) puts the expiry in the past, so the next request must refresh first.
        store.expireDateTime = Date(0)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(
                """{"data":{"api_token":"new","api_refresh_token":"r2","api_token_expire_at":"2030-01-01 13:00:00","now":"2030-01-01 12:00:00"}}"""))
            // The first queued reply answers the refresh and the second answers the original call.
            server.enqueue(MockResponse().setBody("ok"))
            val base = server.url("/").toString().trimEnd('/')
            val client = OkHttpClient.Builder().addInterceptor(TokenRefreshInterceptor(store, base)).build()

            client.newCall(Request.Builder().url("$base/api/v1/me").build()).execute().close()

            // The refresh goes out first, carrying the old refresh token as a query parameter, and
            // only then the original path.
            assertEquals("/api/v1/login/refresh-api-token?api_refresh_token=r1", server.takeRequest().path)
            assertEquals("/api/v1/me", server.takeRequest().path)
            assertEquals("new", store.api)
            assertEquals("r2", store.refresh)
            // the server's one-hour lifetime is put on the device clock
            val left = store.expireDateTime.time - System.currentTimeMillis()
            // Expiry 13:00 less the server's 12:00 gives 3,600,000 ms added to the device clock;
            // the lower bound leaves 100 s for the test's own run.
            assertTrue(left in 3_500_000..3_600_000)

            store.expireDateTime = Date(0)
            // A 404 answer to the refresh clears the stored API token.
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setBody("ok"))
            client.newCall(Request.Builder().url("$base/api/v1/me").build()).execute().close()
            assertEquals("", store.api)
        }
    }
}
