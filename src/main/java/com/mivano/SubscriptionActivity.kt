/*
 * Shows the cached subscription, its auto-renew switch and payment history, keeps them current
 * from the server, and opens browser pages for payment and card management. onCreate draws the
 * subscription stored in PreferencesManager, then either enters guest purchase mode or wires the
 * switch and buttons and collects the view model's payments flow. onResume re-fetches the
 * subscription on the IO dispatcher, stores it in preferences and redraws it, so the stored copy
 * is what the auto-renew handler checks. In guest mode nothing is fetched and only the extend
 * button is wired.
 */
package com.mivano

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.mivano.adapters.PaymentsAdapter
import com.mivano.data.SubscriptionRepository
import com.mivano.data.models.Subscription
import com.mivano.databinding.ActivitySubscriptionBinding
import com.mivano.ui.SubscriptionViewModel
import com.mivano.ui.SystemBarInsets
import com.mivano.utils.OffLog
import com.mivano.utils.PaymentWebLauncher
import com.mivano.utils.PreferencesManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class SubscriptionActivity : Hilt_SubscriptionActivity() {

    private lateinit var binding: ActivitySubscriptionBinding
    private val viewModel: SubscriptionViewModel by viewModels()
    @Inject
    lateinit var repository: SubscriptionRepository
    private lateinit var paymentsAdapter: PaymentsAdapter
    private lateinit var prefs: PreferencesManager

    /**
     * Read once on first access. A null intent and a missing extra both give false, and this value
     * decides whether onCreate and onResume do any server work.
     */
    private val guestPurchase: Boolean by lazy {
        intent?.getBooleanExtra(EXTRA_GUEST_PURCHASE, false) == true
    }

    companion object {
        const val EXTRA_GUEST_PURCHASE = "guest_purchase"

        /** Entry points of [SubscriptionClickListener] and [MainSubscriptionCheckListener]. */
        @JvmStatic fun onToolbarNavigate(activity: SubscriptionActivity, view: View?) = activity.finish()
        @JvmStatic fun onPaymentWebClick(activity: SubscriptionActivity, view: View?) = activity.openPaymentInBrowser()
        @JvmStatic fun onGuestPayClick(activity: SubscriptionActivity, view: View?) = PaymentWebLauncher.open(activity, null)
        @JvmStatic fun onManageCardClick(activity: SubscriptionActivity, view: View?) = activity.onManageCardClick()
        @JvmStatic fun onExtendClick(activity: SubscriptionActivity, view: View?) = activity.openPaymentInBrowser()
        @JvmStatic fun onAutoRenewToggled(activity: SubscriptionActivity, button: CompoundButton, isChecked: Boolean) =
            activity.onAutoRenewToggled(isChecked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarInsets.enableEdgeToEdge(this)
        binding = ActivitySubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(binding.root)

        prefs = PreferencesManager(this)

        setupToolbar()
        setupRecyclerView()
        displaySubscription(prefs.subscription)

        // The early return means guest mode never sets the switch or card listeners and never
        // loads or collects payments, so the history views stay hidden as applyGuestPurchaseMode
        // left them.
        if (guestPurchase) {
            applyGuestPurchaseMode()
            binding.btnExtend.setOnClickListener(SubscriptionClickListener(this, 2))
            return
        }

        // Only switching auto-renew off is handled here, and only while the stored subscription
        // still has it on: a refresh stores server data before setting the switch from it.
        binding.switchAutoRenew.setOnCheckedChangeListener(MainSubscriptionCheckListener(this, 1))

        binding.btnBindCard.setOnClickListener(SubscriptionClickListener(this, 1))

        binding.btnUnlinkCard.setOnClickListener(SubscriptionClickListener(this, 3))

        binding.btnExtend.setOnClickListener(SubscriptionClickListener(this, 4))

        viewModel.loadPayments()
        // Collection runs until the activity's lifecycle scope is cancelled. An empty list only
        // swaps visibility: the adapter keeps its previous items, hidden behind the empty-state
        // text.
        lifecycleScope.launch {
            viewModel.payments.collect { payments ->
                if (payments.isEmpty()) {
                    binding.tvNoPayments.visibility = View.VISIBLE
                    binding.paymentsRecyclerView.visibility = View.GONE
                } else {
                    binding.tvNoPayments.visibility = View.GONE
                    binding.paymentsRecyclerView.visibility = View.VISIBLE
                    paymentsAdapter.submitList(payments)
                }
            }
        }
    }

    private fun onAutoRenewToggled(isChecked: Boolean) {
            // Because of `!= false`, a missing stored subscription also counts as still on. After
            // a successful cancel, the refresh stores autoRenew = false and then unchecks the
            // switch. That second false event fails this test, so cancelAutoRenew is not called
            // twice.
            if (!isChecked && prefs.subscription?.autoRenew != false) {
                lifecycleScope.launch {
                    val success = viewModel.cancelAutoRenew()
                    if (success) {
                        Toast.makeText(this@SubscriptionActivity, "Автопродление отключено", Toast.LENGTH_SHORT).show()
                        refreshSubscriptionFromServer()
                    } else {
                        Toast.makeText(this@SubscriptionActivity, "Ошибка", Toast.LENGTH_SHORT).show()
                        // Re-checking the switch fires the listener again with true, which the
                        // first condition ignores.
                        binding.switchAutoRenew.isChecked = true
                    }
                }
            }
    }

    private fun onManageCardClick() {
            try {
                // A missing user id becomes an empty string, so the page is still opened with an
                // empty query value.
                val uid = prefs.userUuid.orEmpty()
                val base = "https://billing.example/account/subscription".trimEnd('/')
                val encoded = Uri.encode(uid)
                val url = "$base?user_uuid=$encoded"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                OffLog.e("AppLog", "btnUnlinkCard", e)
                Toast.makeText(
                    this,
                    "Не удалось открыть страницу управления подпиской",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    private fun applyGuestPurchaseMode() {
        binding.toolbar.title = "Покупка ключа"
        binding.cardCurrentPlan.visibility = View.GONE
        binding.cardAutoRenew.visibility = View.GONE
        binding.btnExtend.visibility = View.VISIBLE
        binding.btnExtend.setText(getString(R.string.payment_go_to_pay))
        binding.tvPaymentsHeader.visibility = View.GONE
        binding.paymentsRecyclerView.visibility = View.GONE
        binding.tvNoPayments.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Guest mode skips both the subscription refresh and the payments reload on every resume.
        if (guestPurchase) return
        refreshSubscriptionFromServer()
        viewModel.loadPayments()
    }

    private fun refreshSubscriptionFromServer() {
        lifecycleScope.launch {
            try {
                // Without a stored user id nothing is fetched, and the screen keeps the cached
                // subscription.
                val uid = prefs.userUuid ?: return@launch
                val fresh = withContext(Dispatchers.IO) { repository.getSubscription(uid) }
                prefs.subscription = fresh
                displaySubscription(fresh)
            } catch (e: Exception) {
                OffLog.e("AppLog", "refreshSubscriptionFromServer", e)
            }
        }
    }

    private fun displaySubscription(subscription: Subscription?) {
        // A null subscription leaves every detail field and the switch as the layout or the
        // previous call set them.
        subscription?.let {
            binding.tvPlanDetail.text = it.plan
            binding.tvExpiryDateDetail.text = DateFormat.format("dd.MM.yyyy", it.expiresAt)
            // Codes are matched case-insensitively and only for inactive subscriptions. Example:
            // inactive with code "subscription_expired" shows "0" whatever daysLeft holds.
            // Inactive with any other or a null code shows daysLeft as is.
            binding.tvDaysLeftDetail.text = when {
                !it.isActive && it.code?.equals("KEY_DELETED_IN_PANEL", ignoreCase = true) == true ->
                    "Ваш ключ недействителен"
                !it.isActive && it.code?.equals("SUBSCRIPTION_EXPIRED", ignoreCase = true) == true ->
                    "0"
                else -> it.daysLeft.toString()
            }
            // When the value changes, this assignment fires the switch's checked-change listener,
            // which onAutoRenewToggled filters.
            binding.switchAutoRenew.isChecked = it.autoRenew
        }
    }

    private fun openPaymentInBrowser() {
        // The subscription email wins, with userEmail as the fallback. Blank strings count as
        // missing, so two blank values pass null to the launcher.
        val accountEmail = prefs.subscription
            ?.email
            ?.takeIf { it.isNotBlank() }
            ?: prefs.subscription?.userEmail?.takeIf { it.isNotBlank() }
        PaymentWebLauncher.open(this, accountEmail, prefs.userUuid)
    }

    private fun setupRecyclerView() {
        // The adapter must exist before onCreate starts collecting payments, which submits lists
        // to it. onCreate calls this setup first.
        paymentsAdapter = PaymentsAdapter()
        binding.paymentsRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.paymentsRecyclerView.adapter = paymentsAdapter
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow is routed through the same click listener type as the buttons,
        // with its own integer code.
        binding.toolbar.setNavigationOnClickListener(SubscriptionClickListener(this, 0))
    }
}
