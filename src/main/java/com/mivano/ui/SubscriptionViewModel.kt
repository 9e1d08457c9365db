/*
 * Holds the user's payment list and a loading flag as read-only state flows for the UI, fetched
 * through the repository with the user id kept in preferences. A separate suspend call cancels
 * auto-renewal for that same user and reports the outcome as a boolean.
 */
package com.mivano.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mivano.data.SubscriptionRepository
import com.mivano.data.models.Payment
import com.mivano.utils.PreferencesManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SubscriptionViewModel @Inject constructor(
    private val repository: SubscriptionRepository,
    private val prefs: PreferencesManager
) : ViewModel() {

    private val _payments = MutableStateFlow<List<Payment>>(emptyList())
    val payments: StateFlow<List<Payment>> = _payments

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    fun loadPayments() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // A missing user id ends the coroutine early, but the finally block still clears
                // the loading flag, and the payment list keeps its previous value.
                val userUuid = prefs.userUuid ?: return@launch
                _payments.value = repository.getPayments(userUuid)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    suspend fun cancelAutoRenew(): Boolean {
        return try {
            val userUuid = prefs.userUuid ?: return false
            val response = repository.cancelAutoRenew(userUuid)
            response.status == "success"
        } catch (e: Exception) {
            false
        }
    }
}
