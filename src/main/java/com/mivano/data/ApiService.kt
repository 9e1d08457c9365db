package com.mivano.data

import com.mivano.data.models.ActivateRequest
import com.mivano.data.models.ActivateResponse
import com.mivano.data.models.ApiHealthResponse
import com.mivano.data.models.ApiMirrorsOnlyResponse
import com.mivano.data.models.AppBroadcastResponse
import com.mivano.data.models.AppUpdateResponse
import com.mivano.data.models.CancelAutoRenewResponse
import com.mivano.data.models.ClientLogIngestRequest
import com.mivano.data.models.ClientLogIngestResponse
import com.mivano.data.models.ConfigResponse
import com.mivano.data.models.CreatePaymentRequest
import com.mivano.data.models.CreatePaymentResponse
import com.mivano.data.models.DeactivateRequest
import com.mivano.data.models.DeactivateResponse
import com.mivano.data.models.Payment
import com.mivano.data.models.PricingResponse
import com.mivano.data.models.Subscription
import com.mivano.data.models.VlessRotateRequest
import com.mivano.data.models.VlessRotateResponse
import com.mivano.data.models.VpnActivateRequest
import com.mivano.data.models.VpnActivateResponse
import com.mivano.data.models.VpnProfileResponse
import com.mivano.data.models.VpnRevokeRequest
import com.mivano.data.models.VpnRevokeResponse
import com.mivano.data.models.VpnStatusResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @GET("api/pricing")
    suspend fun getPricing(): PricingResponse

    /**
     * email and plan travel in the query string while CreatePaymentRequest is the request body;
     * both strings are non-null, so Retrofit always sends them, even when empty.
     */
    @POST("api/create-payment")
   suspend fun createPayment(
        @Query("email") email: String,
        @Query("plan") plan: String,
        @Body body: CreatePaymentRequest
    ): CreatePaymentResponse

    @POST("api/activate")
    suspend fun activate(@Body request: ActivateRequest): ActivateResponse

    /** Activate через V1 API. */
    @POST("api/v1/vpn/activate")
    suspend fun activateVpnV1(@Body request: VpnActivateRequest): VpnActivateResponse

    /**
     * userUuid is required and is sent as user_uuid; a non-2xx status surfaces as HttpException.
     */
    @GET("api/v1/vpn/status")
    suspend fun getVpnStatus(@Query("user_uuid") userUuid: String): VpnStatusResponse

    /** Отзыв текущей конфигурации на бэкенде. */
    @POST("api/v1/vpn/revoke")
    suspend fun revokeVpn(@Body request: VpnRevokeRequest): VpnRevokeResponse

    /** Ротация VLESS-endpoint на сервере. */
    @POST("api/v1/vpn/rotate-vless-endpoint")
    suspend fun rotateVlessEndpointV1(@Body body: VlessRotateRequest): Response<VlessRotateResponse>

    /**
     * This is the same call on the path without the v1 prefix. Because it returns Response, a 4xx
     * or 5xx does not throw: callers must check isSuccessful, and a failover wrapper that only
     * reacts to thrown errors sees such a reply as a normal result.
     */
    @POST("api/rotate-vless-endpoint")
    suspend fun rotateVlessEndpoint(@Body body: VlessRotateRequest): Response<VlessRotateResponse>

    /** Список зеркал pay API. */
    @GET("api/mirrors")
    suspend fun getApiMirrorsOnly(): ApiMirrorsOnlyResponse

    /**
     * Both parameters default to null, and Retrofit omits null query values, so a call with no
     * arguments sends neither master_key nor user_uuid.
     */
    @GET("api/v1/vpn/profile")
    suspend fun getVpnProfile(
        @Query("master_key") masterKey: String? = null,
        @Query("user_uuid") userUuid: String? = null
    ): VpnProfileResponse

    /**
     * transport and outbound_host_hint are also dropped from the URL when null; uuid is
     * substituted into the path segment.
     */
    @GET("api/user-config/{uuid}")
    suspend fun getConfig(
        @Path("uuid") uuid: String,
        @Query("transport") transport: String? = null,
        @Query("outbound_host_hint") outboundHostHint: String? = null,
        /** Номер ревизии xhttp; при `null` параметр не отправляется. */
        @Query("xhttp_rev") xhttpRev: Int? = null
    ): ConfigResponse

    @GET("api/subscription/{uuid}")
    suspend fun getSubscription(@Path("uuid") uuid: String): Subscription

    @GET("api/subscription/{uuid}/payments")
    suspend fun getPayments(@Path("uuid") uuid: String): List<Payment>

    /**
     * deactivate and appExit below take the same DeactivateRequest and return the same
     * DeactivateResponse, and only their paths differ.
     */
    @POST("api/deactivate")
    suspend fun deactivate(@Body body: DeactivateRequest): DeactivateResponse

    @POST("api/app-exit")
    suspend fun appExit(@Body body: DeactivateRequest): DeactivateResponse

    @GET("api/health")
    suspend fun getApiHealth(): ApiHealthResponse

    @GET("api/app/update")
    suspend fun getAppUpdate(): AppUpdateResponse

    @GET("api/app/broadcast")
    suspend fun getAppBroadcast(): AppBroadcastResponse

    @POST("api/v1/client-logs/ingest")
    suspend fun ingestClientLogs(@Body body: ClientLogIngestRequest): ClientLogIngestResponse

    /**
     * There is no request body: the subscription is chosen only by the uuid in the path.
     */
    @POST("api/subscription/{uuid}/cancel-auto-renew")
    suspend fun cancelAutoRenew(@Path("uuid") uuid: String): CancelAutoRenewResponse
}
