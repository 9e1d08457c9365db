/*
 * Chooses device-specific VPN keep-alive behaviour from the manufacturer and brand strings, the
 * SDK level and whether the app is exempt from battery optimizations. The family checks feed
 * needsAggressiveVpnKeepAlive and keepAliveIntervalMs. Those two and preferLightForegroundRefresh
 * take the screen state, which callers can read with isScreenInteractive, and a freshness flag
 * that the caller supplies. Power-manager queries fall back to true when the service is missing or
 * the call throws. The battery-exemption prompt is shown at most once, and that fact is remembered
 * in a private SharedPreferences file.
 */
package com.mivano.utils

import androidx.core.content.ContextCompat
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Huawei/Honor, Xiaomi и др.:
 * батарея, экран выкл + Clash API «fresh», интервал keep-alive.
 */
object OemVpnCompatVe977 {
    /**
     * A private preferences file that holds only the one-shot prompt flag below.
     */
    private const val PREFS = "oem_vpn_compat_ve977"
    private const val KEY_BATTERY_PROMPT_DONE = "battery_prompt_done"

    /** Агрессивный keep-alive: Xiaomi, Honor/Huawei или Android 11 и ниже. */
    fun needsAggressiveVpnKeepAlive(): Boolean =
        isXiaomiFamilyOem() || isHonorHuaweiFamilyOem() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R

    /**
     * A null manufacturer becomes an empty string, so every contains check returns false instead
     * of throwing.
     */
    fun manufacturerLower(): String = (Build.MANUFACTURER ?: "").lowercase()

    fun isHonorHuaweiFamilyOem(): Boolean {
        val m = manufacturerLower()
        val b = (Build.BRAND ?: "").lowercase()
        // Checks both manufacturer and brand, so a device whose brand alone matches still counts.
        return m.contains("honor") || m.contains("huawei") ||
            b.contains("honor") || b.contains("huawei")
    }

    /** Xiaomi, Redmi, POCO, Blackshark. */
    fun isXiaomiFamilyOem(): Boolean {
        val m = manufacturerLower()
        // Unlike the other family check, this one reads only the manufacturer, never the brand.
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") || m.contains("blackshark")
    }

    fun isScreenInteractive(context: Context): Boolean {
        // If the service is missing or the call fails, the screen is reported as on, so paths that
        // need screen-off are not taken.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return runCatching { pm.isInteractive }.getOrElse { true }
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Both fallbacks report the app as exempt, which skips the prompt and selects the longer
        // whitelisted intervals when the state cannot be read.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return runCatching { pm.isIgnoringBatteryOptimizations(context.packageName) }.getOrElse { true }
    }

    /** Не для Xiaomi; только при выключенном экране, свежем Clash API и снятых ограничениях батареи. */
    fun preferLightForegroundRefresh(context: Context, screenOff: Boolean, clashFresh: Boolean): Boolean {
        if (isXiaomiFamilyOem()) return false
        if (!screenOff || !clashFresh) return false
        return isIgnoringBatteryOptimizations(context)
    }

    fun keepAliveIntervalMs(context: Context? = null, screenOff: Boolean = false, clashFresh: Boolean = false): Long {
        // A null context counts as not exempt, so the shorter base is used and the screen-off
        // stretch never applies.
        val whitelisted = context?.let { isIgnoringBatteryOptimizations(it) } ?: false
        val baseMs = when {
            isXiaomiFamilyOem() && whitelisted -> 420_000L
            isXiaomiFamilyOem() -> 300_000L
            isHonorHuaweiFamilyOem() && whitelisted -> 360_000L
            isHonorHuaweiFamilyOem() -> 240_000L
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && whitelisted -> 480_000L
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.R -> 360_000L
            else -> 600_000L
        }
        // The first matching branch sets the base. All three conditions must hold for the stretch.
        if (!screenOff || !clashFresh || !whitelisted) return baseMs
        // Stretches the base by half, capped at 900000. For example, an exempt device in the
        // second family goes from 360000 to 540000, and the default 600000 reaches exactly the
        // cap.
        return (baseMs * 1.5).toLong().coerceAtMost(900_000L)
    }

    fun clashDelayFreshMaxAgeMs(): Long = Constants.VPN_CLASH_DELAY_FRESH_MAX_AGE_MS

    /** Один раз открывает системный запрос на снятие ограничений батареи. */
    fun maybeRequestIgnoreBatteryOptimizations(activity: Activity): Boolean {
        // The cheap checks come first, so the preferences file is read only for devices that still
        // need the prompt.
        if (isIgnoringBatteryOptimizations(activity)) return false
        if (!needsAggressiveVpnKeepAlive()) return false
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_BATTERY_PROMPT_DONE, false)) return false
        return runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                },
            )
            // The flag is saved only after startActivity returns. If launching throws, the result
            // is false and the prompt can be tried again on a later call.
            prefs.edit().putBoolean(KEY_BATTERY_PROMPT_DONE, true).apply()
            true
        }.getOrDefault(false)
    }

    /**
     * Any failure to open the app-details screen is swallowed. NEW_TASK lets a non-activity
     * context start it.
     */
    fun openAppBatterySettings(context: Context, packageName: String) {
        runCatching {
            ContextCompat.startActivity(
                context,
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                null,
            )
        }
    }

    /**
     * A fixed list of four package names; nothing in this object reads it.
     */
    val TELEGRAM_VPN_PACKAGES: List<String> = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.telegram.plus",
        "org.thunderdog.challegram",
    )
}
