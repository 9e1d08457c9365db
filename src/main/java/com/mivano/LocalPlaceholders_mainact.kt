// LOCAL PLACEHOLDER (branch mainact, not committed): the screens of branches app/screens.
package com.mivano

import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import android.widget.CompoundButton

class ActivationActivity : AppCompatActivity()
class AppsSelectionActivity : AppCompatActivity()
class InfoActivity : AppCompatActivity() {
    companion object { @JvmStatic fun handleVpnPermissionResult(a: InfoActivity, r: ActivityResult) = Unit }
}
class SubscriptionActivity : AppCompatActivity() {
    companion object { @JvmStatic fun onAutoRenewToggled(a: SubscriptionActivity, b: CompoundButton, c: Boolean) = Unit }
}
