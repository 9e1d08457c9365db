/*
 * Turns a failed API call's Throwable into a user-facing Russian message and decides whether the
 * failure should force re-authentication. For a Retrofit HttpException, fromException reads the
 * error body through parsePayload and picks a text by HTTP status, refined by the payload's code
 * and message, then prefixes the status number. Other throwables are checked for an IOException,
 * either the throwable itself or its cause, whose message starts with "user-config". Those get a
 * message with an optional hint and a SessionRuntimeLog entry, and everything else gets a generic
 * network-error string. isReauthRequired looks only at the status code and is independent of the
 * message path.
 */
package com.mivano.utils

import com.mivano.debug.SessionRuntimeLog
import retrofit2.HttpException
import java.io.IOException
import java.net.HttpURLConnection

object ApiErrorRu {
    /**
     * For HTTP errors the result always begins with the status number, e.g. a 403 with body
     * {"code":"DEVICE_MISMATCH"} yields "403 " followed by the device-mismatch text.
     */
    fun fromException(e: Throwable): String =
        if (e is HttpException) {
            val parsed = parsePayload(e)
            val code = e.code()
            // The code is uppercased so the exact-match branches for 403 and 422 accept any
            // casing. The message is lowercased so the contains checks compare against lowercase
            // literals, and orEmpty lets those checks run when no message was parsed.
            val codeKeyPayload = parsed.code?.uppercase()
            val payloadMessage = parsed.message?.lowercase().orEmpty()
            val text =
                when (code) {
                    HttpURLConnection.HTTP_BAD_REQUEST -> "Проверьте корректность данных запроса."
                    HttpURLConnection.HTTP_UNAUTHORIZED ->
                        when {
                            payloadMessage.contains("invalid master key") || payloadMessage.contains("invalid") ->
                                "Неверный мастер-ключ или user_uuid."
                            else -> "Неверный ключ или UUID, ключ истек либо отозван."
                        }
                    HttpURLConnection.HTTP_FORBIDDEN ->
                        when (codeKeyPayload) {
                            "DEVICE_LIMIT_EXCEEDED" -> "Достигнут лимит устройств на ключ (сейчас 3)."
                            "DEVICE_MISMATCH" -> "Передан device_id, не привязанный к текущему ключу."
                            else -> "Доступ запрещен."
                        }
                    HttpURLConnection.HTTP_NOT_FOUND -> "UUID не найден. Проверьте user_uuid."
                    HttpURLConnection.HTTP_CONFLICT ->
                        when {
                            // The conflict reason may arrive in either the code or the message, so
                            // both are tried before falling back to the generic conflict text.
                            codeKeyPayload?.equals("TRANSPORT_MISMATCH", ignoreCase = true) == true ||
                                payloadMessage.contains("transport_mismatch") ->
                                "Несовпадение транспорта (transport_mismatch). Обновите конфиг или обратитесь в поддержку."
                            codeKeyPayload?.contains("xhttp_reality_unavailable", ignoreCase = true) == true ||
                                payloadMessage.contains("xhttp_reality_unavailable") ->
                                "Конфигурация VPN временно недоступна. Обратитесь в поддержку."
                            else -> "Конфликт данных. Обновите приложение и повторите действие."
                        }
                    // 422 and 429 are written as literals because HttpURLConnection defines no
                    // constants for them.
                    422 ->
                        when (codeKeyPayload) {
                            "ACCOUNT_EMAIL_MISSING" -> "Для ключа отсутствует валидный email."
                            else -> "Некорректные данные для обработки запроса."
                        }
                    429 -> "Слишком много запросов. Повторите позже."
                    in HttpURLConnection.HTTP_INTERNAL_ERROR..599 -> "Временная ошибка сервера. Повторите позже."
                    else -> parsed.message ?: "Ошибка запроса к серверу."
                }
            "$code $text"
        } else {
            // Only one level of cause is searched; an IOException nested deeper is not found.
            val cause = e as? IOException ?: (e.cause as? IOException)
            // The cause's message is preferred; if it is null, e.message is used, and an empty
            // string if both are absent.
            val rawMsg =
                cause?.message?.trim()
                    ?: e.message
                        ?.trim()
                        .orEmpty()
            // This requires an IOException, so a non-IO exception whose message starts with
            // "user-config" still gets the generic network text.
            if (cause != null && rawMsg.startsWith("user-config", ignoreCase = true)) {
                // The bucket is only logged. Its checks run in order, so a message containing both
                // security=reality and vlessXhttpReality lands in validation_reality.
                val hintBucket =
                    when {
                        rawMsg.contains("security=reality", ignoreCase = true) -> "validation_reality"
                        rawMsg.contains("vlessXhttpReality", ignoreCase = true) -> "validation_alt_missing_hint"
                        rawMsg.contains("connect", ignoreCase = true) ||
                            rawMsg.contains("timeout", ignoreCase = true) ||
                            rawMsg.contains("ssl", ignoreCase = true) ||
                            rawMsg.contains("certificate", ignoreCase = true) -> "transport_tls"
                        else -> "other"
                    }
                // Only the message length and the bucket are logged, not the raw message.
                SessionRuntimeLog.log(
                    runId = "pre-fix",
                    hypothesisId = "H_UC",
                    location = "ApiErrorRu.fromException",
                    message = "user_config_aggregate_friendly_copy",
                    data =
                        mapOf(
                            "msgLen" to rawMsg.length.toString(),
                            "hintBucket" to hintBucket,
                        ),
                )
                // A non-empty hint ends with a space so it joins the fixed suffix, and an empty
                // hint leaves the suffix unchanged.
                val hint =
                    when {
                        rawMsg.contains("security=reality", ignoreCase = true) ||
                            rawMsg.contains("Требуется параметр security=reality", ignoreCase = true) ->
                            "Ответ сервера не содержит подходящего VLESS+XHTTP+Reality для этой сборки " +
                                "(или не пришло поле vlessXhttpReality). Обновите ключ на стороне панели или обратитесь в поддержку. "
                        rawMsg.contains("vlessXhttpReality", ignoreCase = true) ||
                            rawMsg.contains("поле vlessXhttpReality", ignoreCase = true) ->
                            "Сервер не вернул дополнительный профиль Reality в API. Обратитесь в поддержку. "
                        else -> ""
                    }
                "${hint}Если ошибка сохраняется: проверьте интернет и блокировку запросов к API. " +
                    "(Технически: не все зеркала смогли отдать валидный user-config.)"
            } else {
                "Ошибка сети: ${e.message ?: "неизвестная ошибка"}"
            }
        }

    private fun parsePayload(http: HttpException): ParsedPayload {
        // Any failure while reading the body becomes an empty string. ResponseBody.string()
        // consumes the body, so it can be read only once.
        val raw = runCatching { http.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        if (raw.isBlank()) return ParsedPayload()
        return runCatching {
            val json = org.json.JSONObject(raw)
            // The first non-blank value among "code", "error" and "error_code" wins, e.g.
            // {"code":"","error":"X"} gives "X".
            val code =
                listOfNotNull(
                    json.optString("code", "").takeIf { it.isNotBlank() },
                    json.optString("error", "").takeIf { it.isNotBlank() },
                    json.optString("error_code", "").takeIf { it.isNotBlank() },
                ).firstOrNull()?.trim()
            val message =
                listOfNotNull(
                    json.optString("message", "").takeIf { it.isNotBlank() },
                    json.optString("detail", "").takeIf { it.isNotBlank() },
                    json.optString("error_description", "").takeIf { it.isNotBlank() },
                ).firstOrNull()?.trim()
            ParsedPayload(code, message)
        }.getOrElse { ParsedPayload() }
    }

    /**
     * Returns true only for HTTP 401 or 404, and non-HTTP failures never require reauthentication.
     */
    fun isReauthRequired(e: Throwable): Boolean {
        if (e is HttpException) {
            return e.code() == HttpURLConnection.HTTP_UNAUTHORIZED || e.code() == HttpURLConnection.HTTP_NOT_FOUND
        }
        return false
    }

    /**
     * Both fields are null when the body is blank or unparseable.
     */
    data class ParsedPayload(
        val code: String? = null,
        val message: String? = null,
    )
}
