/*
 * Checks how ApiErrorRu turns failures into Russian user messages and which failures force a new
 * login. HTTP failures are built as Retrofit HttpExceptions with a chosen status and raw body.
 */
package com.mivano.utils

import android.app.Application
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiErrorRuTest {

    /**
     * The body is sent as-is, so both JSON and non-JSON error bodies can be tried.
     */
    private fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))

    @Test
    fun serverErrorCodesGetTheirTexts() {
        assertEquals(
            "403 Достигнут лимит устройств на ключ (сейчас 3).",
            ApiErrorRu.fromException(http(403, """{"error":"device_limit_exceeded"}"""))
        )
        // A body that is not JSON falls back to the text for the status code.
        assertEquals("403 Доступ запрещен.", ApiErrorRu.fromException(http(403, "not json")))
        assertEquals("401 Неверный мастер-ключ или user_uuid.", ApiErrorRu.fromException(http(401, """{"detail":"Invalid key"}""")))
        assertEquals(
            "409 Несовпадение транспорта (transport_mismatch). Обновите конфиг или обратитесь в поддержку.",
            ApiErrorRu.fromException(http(409, """{"message":"TRANSPORT_MISMATCH here"}"""))
        )
        assertEquals("503 Временная ошибка сервера. Повторите позже.", ApiErrorRu.fromException(http(503, "")))
        // For a status with no text of its own, the server's error_description is trimmed and
        // placed after the code.
        assertEquals("418 teapot", ApiErrorRu.fromException(http(418, """{"error_description":" teapot "}""")))
    }

    @Test
    fun networkFailuresAndUserConfigFailuresDiffer() {
        // An IOException with the user-config prefix is still recognised when it is wrapped as the
        // cause of another exception.
        val userConfig = ApiErrorRu.fromException(RuntimeException(IOException("user-config: Требуется параметр security=reality")))
        assertTrue(userConfig.startsWith("Ответ сервера не содержит подходящего VLESS+XHTTP+Reality"))
        assertTrue(userConfig.endsWith("(Технически: не все зеркала смогли отдать валидный user-config.)"))
        // Any other IOException becomes a network error carrying its message.
        assertEquals("Ошибка сети: timeout", ApiErrorRu.fromException(IOException("timeout")))
    }

    @Test
    fun onlyUnauthorizedAndNotFoundForceReauth() {
        assertTrue(ApiErrorRu.isReauthRequired(http(401, "")))
        assertTrue(ApiErrorRu.isReauthRequired(http(404, "")))
        assertFalse(ApiErrorRu.isReauthRequired(http(403, "")))
        // Network failures never force a new login.
        assertFalse(ApiErrorRu.isReauthRequired(IOException("user-config")))
    }
}
