/*
 * Builds the single Retrofit service for the app's API on one shared OkHttp client. Each request
 * passes three interceptors in the order they are added: one sets the User-Agent, one adds device
 * headers and, for some paths, the same values as query parameters, and one swaps scheme, host and
 * port for ApiUrlState.currentBase. When some configured hosts resolve to IPv4, a hostname
 * verifier checks their certificates against the API host name. evictPayConnectionPool drops idle
 * connections so later requests reconnect.
 */
package com.mivano.data

import android.os.Build
import com.mivano.utils.DeviceTelemetry
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Only the compile-time fallback; the host actually used can be replaced per request by
     * dynamicBaseInterceptor.
     */
    private val baseUrl: String = normalizedBaseUrl("https://api.example/")

    /** User-Agent с моделью устройства (только печатные ASCII-символы). */
    private val userAgentInterceptor = Interceptor { chain ->
        val model = Build.MODEL.filter { it >= ' ' && it < '\u007f' }
        val device = if (model.isBlank()) "device" else model
        val userAgent = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; $device) appclient/1.0"
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build()
        )
    }

    /** Заголовки с данными устройства; для части путей те же данные уходят и query-параметрами. */
    private val deviceTelemetryInterceptor = Interceptor { chain ->
        val snapshot = DeviceTelemetry.snapshot()
        val request = chain.request()
        val builder = request.newBuilder()
            .header("X-VS-Device-Model", snapshot.modelHeader)
            .header("X-VS-Firmware", snapshot.firmwareHeader)
            .header("X-VS-Screen-Resolution", snapshot.screenResolutionHeader)
        val url = request.url
        val path = url.encodedPath
        // Substring match on the encoded path, so any path containing these fragments gets the
        // extra query parameters.
        if (path.contains("/api/activate") || path.contains("/api/user-config/") ||
            path.contains("/api/subscription/") || path.contains("/api/v1/vpn/status") ||
            path.contains("/rotate-vless-endpoint")
        ) {
            val urlBuilder = url.newBuilder()
                .addQueryParameter("device_model", snapshot.model)
                .addQueryParameter("firmware", snapshot.firmware)
                .addQueryParameter("screen_resolution", snapshot.screenResolution)
            builder.url(urlBuilder.build())
        }
        chain.proceed(builder.build())
    }

    /**
     * Подменяет scheme/host/port запроса на актуальный pay-URL перед отправкой.
     * Пустая/невалидная база → исходный запрос без изменений (фоллбэк — сборочный URL).
     */
    private val dynamicBaseInterceptor = Interceptor { chain ->
        val request = chain.request()
        val url = request.url
        val rebased = runCatching {
            ApiUrlState.currentBase.toHttpUrlOrNull()?.let { base ->
                url.newBuilder()
                    .scheme(base.scheme)
                    .host(base.host)
                    .port(base.port)
                    .build()
            }
        }.getOrNull()
        if (rebased == null) {
            chain.proceed(request)
        } else {
            chain.proceed(request.newBuilder().url(rebased).build())
        }
    }

    /**
     * Platform default verifier used as the underlying check for both branches below.
     */
    internal val defaultHostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    /** Имя, по которому проверяется сертификат при обращении по IPv4-адресу. */
    internal val payApiTlsName: String =
        "https://api.example/"
            .toHttpUrlOrNull()
            ?.host
            ?.trim()
            .orEmpty()
            .ifEmpty { "api.example" }

    /** Pay-хост и заданные адреса, которые разрешаются в IPv4. */
    internal val tlsVerifyAsPayIpv4: Set<String> = run {
        // The literal is split on commas and blank pieces are dropped, giving a single-entry list
        // here.
        val ipv4Hosts: List<String> =
            "203.0.113.58".trim().let {
                if (it.isNotEmpty()) it.split(',').mapNotNull { s -> s.trim().ifEmpty { null } } else emptyList()
            }
        val payHost: String? =
            "https://api.example/".toHttpUrlOrNull()?.host?.trim()
        (listOfNotNull(payHost) + ipv4Hosts)
            .filter { hostname ->
                runCatching { InetAddress.getByName(hostname) as Inet4Address }.isSuccess
            }
            .toSet()
    }

    /** Для хостов из [tlsVerifyAsPayIpv4] сертификат проверяется по [payApiTlsName], для остальных — по самому хосту. */
    private val payMirrorIpVerifier: (String, SSLSession) -> Boolean = { hostname, session ->
        when {
            // Connections to these names must present a certificate valid for payApiTlsName rather
            // than for the address itself.
            hostname in tlsVerifyAsPayIpv4 ->
                defaultHostnameVerifier.verify(payApiTlsName, session)
            else -> defaultHostnameVerifier.verify(hostname, session)
        }
    }

    private val client = OkHttpClient.Builder().apply {
        // With an empty set OkHttp's own verifier stays in place.
        if (tlsVerifyAsPayIpv4.isNotEmpty()) {
            hostnameVerifier { hostname, session -> payMirrorIpVerifier(hostname, session) }
        }
        addInterceptor(userAgentInterceptor)
        addInterceptor(deviceTelemetryInterceptor)
        addInterceptor(dynamicBaseInterceptor)
        // Connections use these socket factory and DNS objects instead of OkHttp's defaults.
        socketFactory(PayApiUnderlyingSocketFactory)
        dns(PayApiUnderlyingDns)
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
        // Sends HTTP/2 and WebSocket pings every 30 seconds to keep long-lived connections alive.
        pingInterval(30, TimeUnit.SECONDS)
    }.build()

    private val retrofit: Retrofit = buildRetrofit(baseUrl)

    /**
     * Shared service instance; all calls go through the client and interceptors above.
     */
    val apiService: ApiService = retrofit.create(ApiService::class.java)

    private fun buildRetrofit(base: String): Retrofit =
        Retrofit.Builder()
            .baseUrl(normalizedBaseUrl(base))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(ApiGson.gson))
            .build()

    private fun normalizedBaseUrl(raw: String): String {
        val t = raw.trim()
        return if (t.endsWith("/")) t else "$t/"
    }

    /** Закрывает простаивающие соединения пула, следующие запросы откроют новые. */
    fun evictPayConnectionPool() {
        // Only idle connections are closed; requests already in flight keep theirs.
        client.connectionPool.evictAll()
    }
}
