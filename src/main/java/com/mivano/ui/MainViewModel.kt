/*
 * Holds the subscription, a loading flag and an announcement banner as state flows for the UI. On
 * creation it shows the cached subscription from preferences, and loadSubscription then fetches a
 * fresh one. If the server reports the subscription inactive while the cache is still active, the
 * cache is kept. Otherwise a known account email is merged in, the result is stored and a banner
 * is chosen. Any banner whose id matches the last dismissed id stays hidden.
 */
package com.mivano.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mivano.data.SubscriptionRepository
import com.mivano.data.models.AppAnnouncement
import com.mivano.data.models.Subscription
import com.mivano.utils.PreferencesManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    private val repository: SubscriptionRepository,
    private val prefs: PreferencesManager,
) : ViewModel() {

    private val _subscription = MutableStateFlow<Subscription?>(null)
    val subscription: StateFlow<Subscription?> = _subscription

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _announcementBanner = MutableStateFlow<AppAnnouncement?>(null)
    val announcementBanner: StateFlow<AppAnnouncement?> = _announcementBanner.asStateFlow()

    init {
        // Показываем сохранённые данные мгновенно
        prefs.subscription?.let { _subscription.value = it }
    }

    private fun accountEmailOrNull(sub: Subscription): String? {
        // Tries email, then userEmail, each trimmed; blank or missing values fall through, giving
        // null when both fail.
        val candidate = sub.email?.trim()?.takeIf { it.isNotEmpty() }
            ?: sub.userEmail?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        val lower = candidate.lowercase(Locale.ROOT)
        // Placeholder addresses count as no email, so userEmail, then a real cached address, wins
        // in the merge below.
        if (lower == "example" || lower == "user@example.com" ||
            lower.endsWith("@example.com") || lower.endsWith("@example.org")
        ) {
            return if (sub.email != null) accountEmailOrNull(sub.copy(email = null)) else null
        }
        return candidate
    }

    private fun applyMergedAnnouncement(announcement: AppAnnouncement?) {
        if (announcement == null) {
            _announcementBanner.value = null
            return
        }
        // A dismissed banner stays hidden until an announcement with a different id arrives.
        if (announcement.id == prefs.lastDismissedAnnouncementId) {
            _announcementBanner.value = null
            return
        }
        _announcementBanner.value = announcement
    }

    /**
     * Если пришёл ответ без аккаунтного email — не затираем уже известный email из кэша.
     */
    private fun mergeSubscriptionPreserveAccountEmail(fresh: Subscription, cached: Subscription?): Subscription {
        if (accountEmailOrNull(fresh) != null) return fresh
        // Fresh is kept unchanged when there is no cache or the cache has no usable email.
        val fallback = cached?.let { accountEmailOrNull(it) } ?: return fresh
        return fresh.copy(
            email = fallback,
            userEmail = cached.userEmail ?: cached.email,
        )
    }

    fun dismissAnnouncementBanner() {
        val announcement = _announcementBanner.value ?: return
        prefs.lastDismissedAnnouncementId = announcement.id
        _announcementBanner.value = null
    }

    fun loadSubscription() {
        // Read before launching, so the catch falls back to the cache as it stood before this
        // fetch.
        val cached = prefs.subscription
        viewModelScope.launch {
            _isLoading.value = true
            try {
                fetchSubscription(cached)
            } catch (e: Exception) {
                e.printStackTrace()
                if (cached != null) _subscription.value = cached
                runCatching { repository.getAppBroadcast() }.onSuccess { b ->
                    applyMergedAnnouncement(b.announcement)
                }
            } finally {
                // Runs after a normal return, an early return or an exception.
                _isLoading.value = false
            }
        }
    }

    private suspend fun fetchSubscription(cached: Subscription?) {
        // With no stored user id nothing is fetched, and the banner and cache stay unchanged.
        val uuid = prefs.userUuid ?: return
        val fresh = repository.getSubscription(uuid)
        val now = System.currentTimeMillis()

        // Если API сообщает, что доступ неактивен, но кэш ещё локально действителен,
        // оставляем локально активную подписку до её фактического срока.
        if (!fresh.isEffectivelyActive(now) && cached != null &&
            cached.isEffectivelyActive(now) &&
            fresh.expiresAt.time > now
        ) {
            // This path neither stores anything nor updates the banner.
            _subscription.value = cached
            return
        }

        val sub = mergeSubscriptionPreserveAccountEmail(fresh, cached)
        _subscription.value = sub
        prefs.subscription = sub

        // Синхронизация состояния ротации VLESS; ошибки игнорируются.
        runCatching {
            repository.syncVlessRotationState()
        }

        val b = runCatching { repository.getAppBroadcast() }.getOrNull()
        // The subscription's own announcement wins; a failed broadcast call counts as none and
        // clears the banner.
        applyMergedAnnouncement(sub.announcement ?: b?.announcement)
    }

    fun logout() {
        // Only preferences are cleared; the flows keep their current values.
        prefs.clear()
    }
}
