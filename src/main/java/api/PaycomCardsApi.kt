/*
 * Declares Retrofit calls that save a payment card, verify it and request its verification code.
 * All three POST to the same relative path on the Retrofit base URL and send the same X-Auth
 * header, so only the request body type tells the server which operation to run. Each call returns
 * an RxJava Observable of the parsed response.
 */
package api

import io.reactivex.Observable as p_2
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

import uz.allplay.base.api.request.PaycomCardsCreateRequest
import uz.allplay.base.api.request.PaycomCardsGetVerifyCodeRequest
import uz.allplay.base.api.request.PaycomCardsVerifyRequest
import uz.allplay.base.api.response.PaycomCardsCreateResponse
import uz.allplay.base.api.response.PaycomCardsGetVerifyCodeResponse
import uz.allplay.base.api.response.PaycomCardsVerifyResponse

interface PaycomCardsApi {
    @POST("/api")
    fun postCardsCreate(@Header("X-Auth") xAuth: String,
                        @Body request: PaycomCardsCreateRequest): p_2<PaycomCardsCreateResponse>

    @POST("/api")
    fun postCardsVerify(@Header("X-Auth") xAuth: String,
                        @Body request: PaycomCardsVerifyRequest): p_2<PaycomCardsVerifyResponse>

    @POST("/api")
    fun postCardsGetVerifyCode(@Header("X-Auth") xAuth: String,
                               @Body request: PaycomCardsGetVerifyCodeRequest): p_2<PaycomCardsGetVerifyCodeResponse>
}
