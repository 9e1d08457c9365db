package com.mivano.data

import android.net.Uri
import android.os.SystemClock
import com.mivano.utils.OffLog
import com.mivano.utils.PaymentWebBypassConfig
import com.mivano.utils.PreferencesManager
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/**
 * Failover по зеркалам pay API из [PreferencesManager.apiMirrorList]: перебор индексов по кругу,
 * начиная с активного; при [PaymentWebBypassConfig.paymentWebRequiresDirect] — в обход VPN через
 * [PayApiClearnet].
 *
 * ## Многошаговый failover
 * [runPayApiFailoverMirrors] проходит зеркала по одному кругу ([mirrorOrder] покрывает полную длину
 * списка, [MAX_FAILOVER_HOPS] — защитный лимит на случай очень больших списков). Успех на любом
 * зеркале — короткое замыкание; 4xx (кроме 429) — сразу без перебора.
 *
 * Состояние — [PreferencesManager.apiActiveMirrorIndex], [PreferencesManager.failoverPrimaryFailureCount]
 * и [PreferencesManager.failoverPrimaryProbeSuccessCount].
 */
object ApiMirrorRouting {

    /** Порядок: старт с активного индекса, затем остальные по кругу. */
    fun mirrorOrder(size: Int, start: Int): List<Int> {
        // Zero or negative size gives an empty order, so the caller has no mirror to try.
        if (size <= 0) return emptyList()
        val lastIndex = (size - 1).coerceAtLeast(0)
        // An out-of-range start is clamped. For size 4, start 2 gives [2, 3, 0, 1], start 7 gives
        // [3, 0, 1, 2], and start -1 gives [0, 1, 2, 3].
        val first = start.coerceIn(0, lastIndex)
        return (first until size).toList() + (0 until first).toList()
    }

    /**
     * Зафиксировать успешное обращение к зеркалу [index]: обновить активный индекс и сбросить
     * failover-счётчики. Также обнуляет [PreferencesManager.failoverSecondarySinceMs], если
     * работаем на primary (индекс 0), и запоминает момент первого переключения на secondary,
     * если якорь ещё не выставлен.
     */
    fun recordPayApiMirrorSuccess(prefs: PreferencesManager, index: Int) {
        prefs.apiActiveMirrorIndex = index
        prefs.failoverPrimaryFailureCount = 0
        prefs.failoverPrimaryProbeSuccessCount = 0
        // Later successes on a secondary keep the first timestamp. The value counts from device
        // boot, so it has no meaning across a reboot.
        if (index == 0) {
            prefs.failoverSecondarySinceMs = 0L
        } else if (prefs.failoverSecondarySinceMs <= 0L) {
            prefs.failoverSecondarySinceMs = SystemClock.elapsedRealtime()
        }
    }

    /** Синхронно выставить [ApiUrlState] на URL зеркала [index] из списка prefs (без сброса индекса). */
    fun setBaseForMirrorIndex(prefs: PreferencesManager, index: Int) {
        val list = prefs.apiMirrorList
        if (list.isEmpty()) {
            // With no mirrors, the base is reset to the default address.
            ApiUrlState.setBase("https://pay.mirror-host.example/")
            return
        }
        // Clamping lets a stale index still select a valid entry after the list has shrunk.
        val safeIdx = index.coerceIn(0, list.lastIndex)
        ApiUrlState.setBase(list[safeIdx])
    }

    /** Суммарное число попыток по зеркалам (каждое зеркало один раз в цикле, верхняя граница). */
    const val MAX_FAILOVER_HOPS = 12

    /** Если платёжный веб требует прямого соединения — перебор зеркал идёт с привязкой к сети вне VPN. */
    suspend fun <T> withPayApiFailover(
        prefs: PreferencesManager,
        opName: String,
        block: suspend () -> T
    ): T {
        // The whole mirror loop runs inside one binding, so every hop uses the same non-VPN
        // network.
        if (PaymentWebBypassConfig.paymentWebRequiresDirect(prefs)) {
            return PayApiClearnet.withBinding {
                runPayApiFailoverMirrors(prefs, opName, block)
            }
        }
        return runPayApiFailoverMirrors(prefs, opName, block)
    }

    /**
     * Многошаговый failover: перебираем зеркала, начиная с активного индекса и идя по кругу.
     * Пример — 4 зеркала `A B C D`, активный `A` (индекс 0):
     *
     *  1. Пробуем `A` → network-fail
     *  2. Пробуем `B` → network-fail
     *  3. Пробуем `C` → network-fail
     *  4. Пробуем `D` → успех, `recordPayApiMirrorSuccess` на этот индекс; если и `D` упал —
     *     бросается последняя ошибка.
     *
     * HTTP 4xx (кроме 429) не провоцируют переключение и пробрасываются сразу.
     */
    private suspend fun <T> runPayApiFailoverMirrors(
        prefs: PreferencesManager,
        opName: String,
        block: suspend () -> T
    ): T {
        val list = prefs.apiMirrorList
        if (list.isEmpty()) {
            throw IllegalStateException("Нет API-зеркал ($opName)")
        }
        prefs.applyApiActiveIndexBounds()
        val activeIdx = prefs.apiActiveMirrorIndex.coerceIn(0, list.lastIndex)
        val order = mirrorOrder(list.size, activeIdx)
        // With 20 mirrors only the first 12 in the order are tried. With 4 mirrors all four are
        // tried.
        val hops = order.take(minOf(order.size, MAX_FAILOVER_HOPS))
        var lastErr: Exception? = null

        for (idx in hops) {
            // The base is switched before block runs, so block reaches mirror idx only if it reads
            // the current base when called.
            setBaseForMirrorIndex(prefs, idx)
            // This value is only for the log. If the host is null, the full URL string is logged
            // instead.
            val host = runCatching { Uri.parse(list[idx]).host }.getOrNull() ?: list[idx]
            OffLog.i(TAG, "pay_api mirror try op=$opName index=$idx host=$host")
            val out = try {
                block()
            } catch (e: Throwable) {
                // A cancelled caller and client errors other than 429 are rethrown at once without
                // trying other mirrors. A 429, a 5xx or a non-HTTP failure moves on to the next
                // mirror.
                if (e is CancellationException) throw e
                if (e is HttpException &&
                    e.code() in 400..499 &&
                    e.code() != 429
                ) {
                    throw e
                }
                // Non-Exception throwables are wrapped, so the final throw always has the
                // Exception type.
                lastErr = when (e) {
                    is Exception -> e
                    else -> Exception(e.message, e)
                }
                continue
            }
            // Любой успех: зафиксировать индекс и сбросить failover-счётчики. Если мы
            // на primary (idx==0), [recordPayApiMirrorSuccess] обнулит secondary-якорь;
            // если успешно на secondary и якорь не выставлен — запомнит момент перехода.
            recordPayApiMirrorSuccess(prefs, idx)
            return out
        }
        // After total failure the stored active index is unchanged, but ApiUrlState still points
        // at the last mirror tried.
        throw lastErr
            ?: IllegalStateException("$opName: исчерпаны зеркала")
    }

    private const val TAG = "ApiMirrorRouting"
}
