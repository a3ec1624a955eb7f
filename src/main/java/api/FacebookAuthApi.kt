/*
 * Declares Retrofit calls for the Graph API device login, each a form-encoded POST to an absolute
 * URL that bypasses the Retrofit base URL and returns an RxJava Observable of the parsed response.
 */
package api

import io.reactivex.Observable as p_2
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

import uz.allplay.base.api.response.FbDeviceLoginResponse
import uz.allplay.base.api.response.FbDeviceLoginStatusResponse

interface FacebookAuthApi {
    @POST("https://graph.facebook.com/v2.6/device/login")
    @FormUrlEncoded
    fun postDeviceLogin(@Field("access_token") accessToken: String, @Field("scope") scopes: String): p_2<FbDeviceLoginResponse>

    /**
     * Called after postDeviceLogin, sending back the code that call returned, to learn whether the
     * login has finished.
     */
    @POST("https://graph.facebook.com/v2.6/device/login_status")
    @FormUrlEncoded
    fun postDeviceLoginStatus(@Field("access_token") accessToken: String, @Field("code") verificationCode: String): p_2<FbDeviceLoginStatusResponse>
}
