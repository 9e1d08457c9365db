/*
 * Buffers sanitized client log events in memory and uploads them to the server in batches, gated
 * by marker files in the app's storage. log checks the markers, masks secrets and IP octets, drops
 * repeats seen within 60 s, trims the queue to 256 and then calls scheduleFlush. scheduleFlush
 * runs one loop at a time on a single background thread; the loop posts up to 25 events per
 * request through flushSync, waiting 90 s between batches. Each upload outcome is stored in
 * SharedPreferences, where lastIngestSnapshot reads it back.
 */
package com.mivano.utils

import android.content.Context
import com.google.gson.Gson
import com.mivano.BuildConfig
import com.mivano.VpnSecureApp
import com.mivano.data.ApiClient
import com.mivano.data.ApiMirrorRouting
import com.mivano.data.PayApiClearnet
import com.mivano.data.models.ClientLogEventDto
import com.mivano.data.models.ClientLogIngestRequest
import retrofit2.HttpException
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Удалённые клиентские логи: события копятся в очереди и пакетами отправляются на сервер.
 *
 * **Полная секция (INFO / WARN / ERROR / EVENT + batch)** — только если есть маркер
 *   `remote_client_log.enable` в `files` или `externalFiles`.
 *
 * Heartbeat (`remote_client_log.heartbeat.enable`) — **только при включённой полной секции** (`enable`), не самостоятельно.
 *
 * Отключение: `remote_client_log.disable`.
 *
 * **Batch:** события копятся в очереди (не более 256, старые вытесняются); отправка пакетами
 *   до 25 событий, пока очередь не пуста — с паузой **90 с** между пакетами.
 *
 * **Дедупликация:** одно и то же событие не чаще раза в **60 с** (снижает спам).
 *
 * Приватность: значения `data` с ключами, содержащими uuid/token/secret, маскируются;
 *   в тексте маскируются секреты и последний октет IP.
 */
object RemoteClientLog {

    private const val TAG = "RemoteClientLog"
    private const val DISABLE_FILENAME = "remote_client_log.disable"
    private const val ENABLE_HEARTBEAT_FILENAME = "remote_client_log.heartbeat.enable"
    /**
     * SharedPreferences file holding only the result of the most recent upload, written by
     * recordIngestResult and read by lastIngestSnapshot.
     */
    private const val PREFS = "remote_client_log"
    private const val KEY_LAST_INGEST_OK = "last_ingest_ok"
    private const val KEY_LAST_INGEST_HTTP = "last_ingest_http"
    private const val KEY_LAST_INGEST_ERR = "last_ingest_err"
    private const val KEY_LAST_INGEST_MS = "last_ingest_ms"

    /** Интервал между batch-отправками, пока очередь не пуста (мс). */
    private const val FLUSH_INTERVAL_MS = 90_000L

    /** Минимум между двумя flush (защита от микропакетов). */
    private const val MIN_FLUSH_GAP_MS = 8_000L

    /**
     * Upper bound on events polled into a single ingest request by flushSync.
     */
    private const val BATCH_MAX = 25
    /**
     * When the queue already holds this many events, log evicts the oldest from the head before
     * adding the new one.
     */
    private const val MAX_QUEUE = 256
    /**
     * Applied after sanitizeText, so masking runs on the full message before it is cut to 400
     * chars.
     */
    private const val MAX_MSG_LEN = 400
    private const val MAX_DATA_VAL_LEN = 480

    /** Окно дедупликации (мс). */
    private const val DEDUPE_WINDOW_MS = 60_000L

    /**
     * The wire string, not the enum name, goes into the level field of each sent event.
     */
    enum class Level(val wire: String) {
        ERROR("error"),
        WARN("warn"),
        INFO("info"),
        EVENT("event"),
        /** Только `heartbeat.enable`; иначе не ставить в очередь. */
        HEARTBEAT("heartbeat"),
    }

    private val gson = Gson()
    /**
     * Shared by callers of log and the executor thread, so it is a lock-free concurrent queue.
     */
    private val queue = ConcurrentLinkedQueue<QueuedEvent>()
    /**
     * True while a flush loop is submitted or running; the compare-and-set in scheduleFlush keeps
     * at most one loop at a time.
     */
    private val flushScheduled = AtomicBoolean(false)
    /**
     * Set after every upload attempt, successful or not; scheduleFlush measures the 8 s minimum
     * gap from it.
     */
    private val lastFlushMs = AtomicLong(0L)

    /** Ключ дедупликации → время последней постановки в очередь (мс). */
    private val recentDedupe = LinkedHashMap<String, Long>()

    /**
     * Holds values that are already sanitized and truncated; dedupeKey is kept here but is not
     * copied into the request.
     */
    data class QueuedEvent(
        val ts: Long,
        val level: Level,
        val type: String,
        val message: String,
        val location: String?,
        val data: Map<String, String>,
        val dedupeKey: String,
    )

    /**
     * A single thread runs flush loops and flushNow tasks in submission order, so a flushNow
     * submitted during a loop's 90 s sleep waits until that loop ends.
     */
    private val ioExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor(IoThreadFactory(0))
    }

    /**
     * Daemon flag means the thread does not keep the JVM alive on exit.
     */
    @JvmStatic
    fun newDaemonThread(r: Runnable): Thread = Thread(r, "remote-client-log").apply { isDaemon = true }

    /**
     * Returns the filesDir path even when the file exists in neither place, so the caller's isFile
     * check gives false.
     */
    private fun markerFile(context: Context, name: String): File {
        val inFiles = File(context.filesDir, name)
        if (inFiles.isFile) return inFiles
        // Маркер ищется сначала во filesDir, затем во внешнем каталоге приложения.
        val ext = context.getExternalFilesDir(null) ?: return inFiles
        val inExt = File(ext, name)
        return if (inExt.isFile) inExt else inFiles
    }

    /**
     * The disable marker wins: with both markers present, logging is off.
     */
    fun isEnabled(context: Context): Boolean {
        if (markerFile(context, DISABLE_FILENAME).isFile) return false
        return markerFile(context, "remote_client_log.enable").isFile
    }

    fun heartbeatsEnabled(context: Context): Boolean {
        if (!isEnabled(context)) return false
        return markerFile(context, ENABLE_HEARTBEAT_FILENAME).isFile
    }

    /**
     * Снимок последней попытки отправки логов на сервер.
     */
    fun lastIngestSnapshot(context: Context): Map<String, String> {
        // Before any upload has been recorded this gives ok=false, empty http and err, and ms=0.
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return mapOf(
            "ok" to sp.getBoolean(KEY_LAST_INGEST_OK, false).toString(),
            "http" to (sp.getString(KEY_LAST_INGEST_HTTP, "") ?: ""),
            "err" to (sp.getString(KEY_LAST_INGEST_ERR, "") ?: "").take(120),
            "ms" to sp.getLong(KEY_LAST_INGEST_MS, 0L).toString(),
        )
    }

    /**
     * Поставить событие в очередь (batch). `heartbeat` без `heartbeat.enable` — не буферизуется.
     */
    fun log(
        context: Context?,
        level: Level,
        type: String,
        message: String,
        location: String? = null,
        data: Map<String, String> = emptyMap(),
    ) {
        if (level == Level.HEARTBEAT) {
            val ctx = resolveContext(context) ?: return
            if (!heartbeatsEnabled(ctx)) return
        } else {
            val ctx = resolveContext(context) ?: return
            if (!isEnabled(ctx)) return
        }
        // The dedupe key is built from sanitized text, so "token=abc" and "token=xyz" both become
        // "token=***" and count as the same event.
        val msg = sanitizeText(message).take(MAX_MSG_LEN)
        val sanitizedData = sanitizeData(data)
        val loc = location.orEmpty()
        // Map hashCode depends only on entries, not insertion order, so equal data maps in any
        // order give the same key.
        val dedupeKey = "$level|$type|$msg|$loc|${sanitizedData.hashCode()}"

        val now = System.currentTimeMillis()
        // The map is a plain LinkedHashMap, so every read and write goes through this lock.
        synchronized(recentDedupe) {
            pruneDedupe(now)
            val prev = recentDedupe[dedupeKey]
            // Example: an event queued at t=0 is dropped at t=30 s and queued again at t=61 s; a
            // dropped repeat does not refresh the stored time.
            if (prev != null && now - prev < DEDUPE_WINDOW_MS) {
                return
            }
            recentDedupe[dedupeKey] = now
        }

        while (queue.size >= MAX_QUEUE) {
            queue.poll()
        }
        // type is capped at 48 chars and location at 120; a null location stays null here although
        // the key used "".
        val ev = QueuedEvent(
            ts = now,
            level = level,
            type = type.take(48),
            message = msg,
            location = location?.take(120),
            data = sanitizedData,
            dedupeKey = dedupeKey,
        )
        queue.offer(ev)
        scheduleFlush(resolveContext(context))
    }

    /**
     * Collects expired keys before removing them, because removing during iteration of a
     * LinkedHashMap throws ConcurrentModificationException; callers must hold the recentDedupe
     * lock.
     */
    private fun pruneDedupe(now: Long) {
        val dead = ArrayList<String>()
        for ((k, t) in recentDedupe) {
            if (now - t > DEDUPE_WINDOW_MS) dead.add(k)
        }
        for (k in dead) recentDedupe.remove(k)
    }

    fun logError(
        context: Context?,
        type: String,
        message: String,
        location: String? = null,
        data: Map<String, String> = emptyMap(),
    ) = log(context, Level.ERROR, type, message, location, data)

    fun logWarn(
        context: Context?,
        type: String,
        message: String,
        location: String? = null,
        data: Map<String, String> = emptyMap(),
    ) = log(context, Level.WARN, type, message, location, data)

    /**
     * Отправить один пакет из очереди в фоне без ожидания.
     */
    fun flushNow(context: Context?) {
        // Posts at most one batch of 25 and leaves flushScheduled untouched, so it can run
        // alongside a pending loop's schedule.
        val ctx = resolveContext(context) ?: return
        ioExecutor.execute { flushSync(ctx) }
    }

    private fun scheduleFlush(context: Context?) {
        val ctx = resolveContext(context) ?: return
        if (!flushScheduled.compareAndSet(false, true)) return
        ioExecutor.execute {
            try {
                val now = System.currentTimeMillis()
                // Example: last flush at t=0, first new event at t=3 s, so the loop sleeps 5 s
                // before posting.
                val elapsed = now - lastFlushMs.get()
                if (elapsed < MIN_FLUSH_GAP_MS) {
                    Thread.sleep(MIN_FLUSH_GAP_MS - elapsed)
                }
                // Example: 60 queued events are sent as 25, then 25 after 90 s, then 10 after
                // another 90 s. While logging is disabled, flushSync polls nothing, so the loop
                // keeps waking every 90 s.
                while (queue.isNotEmpty()) {
                    flushSync(ctx)
                    if (queue.isEmpty()) break
                    Thread.sleep(FLUSH_INTERVAL_MS)
                }
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that Thread.sleep cleared when it threw.
                Thread.currentThread().interrupt()
            } finally {
                // Events offered after the loop saw an empty queue but before this reset had their
                // own compare-and-set fail; the recheck below starts a new loop for them.
                flushScheduled.set(false)
                if (queue.isNotEmpty()) {
                    scheduleFlush(ctx)
                }
            }
        }
    }

    private fun flushSync(context: Context) {
        // Returns before polling, so events stay queued while the disable marker is present.
        if (!isEnabled(context)) return
        val batch = ArrayList<QueuedEvent>(BATCH_MAX)
        while (batch.size < BATCH_MAX) {
            val e = queue.poll() ?: break
            batch.add(e)
        }
        if (batch.isEmpty()) return
        val prefs = PreferencesManager(context)
        val deviceId = prefs.getOrCreatePayApiBindingDeviceId()
        val maskedUserUuid = maskUuid(prefs.userUuid)
        // A fresh random batchId is generated for each request.
        val batchUuid = UUID.randomUUID().toString()
        val wireEvents = batch.map { e ->
            ClientLogEventDto(
                ts = e.ts,
                level = e.level.wire,
                type = e.type,
                message = e.message,
                location = e.location,
                data = e.data,
            )
        }
        val body = ClientLogIngestRequest(
            deviceId = deviceId,
            userUuidMasked = maskedUserUuid,
            appVersion = BuildConfig.VERSION_NAME,
            appVersionCode = BuildConfig.VERSION_CODE,
            batchId = batchUuid,
            events = wireEvents,
        )
        val ingest =
            postIngestClearnet(context, body)
        // Set only after the blocking POST has returned.
        lastFlushMs.set(System.currentTimeMillis())
        recordIngestResult(context, ingest)
        val marker = if (ingest.ok) "VE986-INGEST-OK" else "VE986-INGEST-FAIL"
        val message = if (ingest.ok) "client_log_ingest_ok" else "client_log_ingest_fail"
        appendDebugSessionNdjson(
            context,
            marker,
            "RemoteClientLog.flushSync",
            message,
            mapOf(
                "batch" to batch.size.toString(),
                "http" to (ingest.httpCode?.toString() ?: "null"),
                "err" to ingest.error.take(120),
            ),
        )
        // The batch was already polled from the queue, so on failure these events are not put
        // back.
        if (!ingest.ok) {
            OffLog.w(
                TAG,
                "VE986: dropped ${batch.size} log event(s) ingest err=${ingest.error.take(120)}",
            )
        }
    }

    /** Заглушка: в этой сборке ничего не записывает. */
    private fun appendDebugSessionNdjson(
        context: Context,
        marker: String,
        location: String,
        message: String,
        data: Map<String, String>,
    ) {
    }

    /**
     * runBlocking blocks the executor thread until the request finishes; every Throwable is turned
     * into an IngestResult, so this never throws.
     */
    private fun postIngestClearnet(
        context: Context,
        body: ClientLogIngestRequest,
    ): IngestResult = runBlocking {
        try {
            PayApiClearnet.withBinding {
                ApiMirrorRouting.withPayApiFailover(
                    PreferencesManager(context),
                    "clientLogIngest",
                ) {
                    val resp = ApiClient.apiService.ingestClientLogs(body)
                    val acc = resp.accepted
                    // Success needs either status "ok" in any case or accepted > 0. Example:
                    // status "partial" with accepted 3 counts as ok, while status "error" with
                    // accepted null fails with the server message or "status=error".
                    val statusOk = resp.status.equals("ok", ignoreCase = true)
                    val anyAccepted = acc != null && acc > 0
                    if (!statusOk && !anyAccepted) {
                        IngestResult(false, httpCode = 200, error = resp.message?.take(120) ?: "status=${resp.status}")
                    } else {
                        IngestResult(true, httpCode = 200)
                    }
                }
            }
        } catch (e: Throwable) {
            IngestResult(
                ok = false,
                httpCode = (e as? HttpException)?.code(),
                error = "${e.javaClass.simpleName}: ${e.message?.take(100).orEmpty()}",
            )
        }
    }

    data class IngestResult(
        val ok: Boolean,
        val httpCode: Int? = null,
        val error: String = "",
    )

    /**
     * apply writes asynchronously, so a snapshot read immediately afterwards may still show the
     * previous attempt.
     */
    private fun recordIngestResult(context: Context, r: IngestResult) {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.edit()
            .putBoolean(KEY_LAST_INGEST_OK, r.ok)
            .putString(KEY_LAST_INGEST_HTTP, r.httpCode?.toString().orEmpty())
            .putString(KEY_LAST_INGEST_ERR, r.error.take(200))
            .putLong(KEY_LAST_INGEST_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * Example: "abcd1234efgh" becomes "abcd…efgh"; a trimmed value shorter than 8 chars or null
     * gives null.
     */
    private fun maskUuid(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.length < 8) return null
        return "${s.take(4)}…${s.takeLast(4)}"
    }

    private fun sanitizeText(raw: String): String {
        var s = raw
        // Keeps the key as written and normalizes the separator: "Token: abc123 next" becomes
        // "Token=*** next", since only the run up to whitespace is replaced.
        s = s.replace(Regex("""(?i)(master_key|user_uuid|token|password|secret)\s*[:=]\s*\S+"""), "$1=***")
        s = s.replace(Regex("""\b\d{1,3}(?:\.\d{1,3}){3}\b""")) { m ->
            val p = m.value.split('.')
            if (p.size == 4) "${p[0]}.${p[1]}.${p[2]}.x" else m.value
        }
        return s
    }

    private fun sanitizeData(extra: Map<String, String>): Map<String, String> {
        val out = LinkedHashMap<String, String>(extra.size)
        for ((key, v) in extra) {
            val kl = key.lowercase()
            // Only key names containing uuid, token or secret are masked whole; all other values
            // go through sanitizeText and the 480-char cap.
            if (kl.contains("uuid") || kl.contains("token") || kl.contains("secret")) {
                out[key] = "***"
            } else {
                out[key] = sanitizeText(v).take(MAX_DATA_VAL_LEN)
            }
        }
        return out
    }

    private fun resolveContext(context: Context?): Context? {
        // Prefers the application context so an Activity passed in is not held by the queue or the
        // executor.
        context?.applicationContext?.let { return it }
        return try {
            // Any Throwable while reading the app instance yields null, and the calling method
            // then returns without logging.
            VpnSecureApp.instance.applicationContext
        } catch (_: Throwable) {
            null
        }
    }

    /** Пинг при запуске, если логирование включено. */
    fun sendBootPing(context: Context) {
        if (!isEnabled(context)) return
        // Goes through log, so the ping is deduplicated like any other event: a second boot within
        // 60 s of the first sends nothing.
        log(
            context,
            Level.EVENT,
            "client_log_ping",
            "boot",
            "RemoteClientLog.sendBootPing",
            data = mapOf("ve986" to "1"),
        )
    }
}
