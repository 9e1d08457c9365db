package com.mivano.utils

object Constants {
    const val WEB_PAYMENT_LANDING = "https://payments.example/"
    const val WEB_SUBSCRIPTION_MANAGE = "https://payments.example/account/subscription"
    const val VPN_SERVICE_REQUEST_CODE = 1000
    const val GRPC_PORT = 17079

    /**
     * Loopback `external_controller` in sing-box (Clash API-compatible).
     */
    const val SINGBOX_CLASH_API_LOOPBACK_PORT = 16756
    const val NOTIFICATION_ID = 1001
    const val NOTIFICATION_CHANNEL_ID = "vpn_channel"

    const val VPN_TUN_NOTIFICATION_ID = 1002
    /** Интент от VPN notification → главен интерфейс. */
    const val NOTIFICATION_OPEN_APP_REQUEST_CODE = 1003
    /** Интент от VPN notification за прекъсване на VPN. */
    const val NOTIFICATION_DISCONNECT_REQUEST_CODE = 1004

    const val KEY_VPN_CONFIG = "vpn_config"

    const val KEY_VPN_MODE = "vpn_mode"
    const val KEY_SELECTED_APPS = "selected_apps"
    const val KEY_SUBSCRIPTION = "subscription"

    const val KEY_USER_UUID = "user_uuid"

    /**
     * The default equals the maximum. Allowed values run from 1100 to 1280.
     */
    const val VPN_TUN_MTU_CLIENT_DEFAULT = 1280
    const val VPN_TUN_MTU_MIN = 1100
    const val VPN_TUN_MTU_MAX = 1280

    /** Минимален интервал между две смени на IP. */
    const val CHANGE_IP_MIN_INTERVAL_MS = 45_000L

    /** Минимален интервал между проверките при resume. */
    const val VPN_ON_RESUME_PROBE_MIN_INTERVAL_MS = 600_000L

    const val MIVANO_CONFIG_JSON = "config.json"
    const val MIVANO_CONFIG_RAW = "config.in"

    /** Пауза след старт на VPN преди проверката на интернет. */
    const val VPN_INTERNET_TUN_READY_DELAY_MS = 4500L

    /** Период на периодичната проверка на интернет през VPN. */
    const val VPN_INTERNET_PERIODIC_INTERVAL_MS = 30 * 60 * 1000L

    const val VPN_INTERNET_FAILS_BEFORE_OFFER = 2
    const val VPN_INTERNET_SINGLE_REQUEST_TIMEOUT_SEC = 5

    /**
     * 5 * 60 * 1000 = 300_000 ms.
     */
    const val VPN_CLASH_DELAY_FRESH_MAX_AGE_MS = 5 * 60 * 1000L

    const val VPN_INTERNET_UI_PROBE_TIMEOUT_MS = 22_000L

    const val VPN_INTERNET_PROBE_RECONNECT_GRACE_MS = 90_000L

    const val VPN_INTERNET_UI_FAIL_STREAK_BEFORE_FAIL_TEXT = 3

    /** Максимум автоматични ротации за една сесия. */
    const val VPN_INTERNET_AUTO_ROTATE_MAX_PER_SESSION = 2

    /** Лок за четене и запис на конфигурационните файлове. */
    val mivanoConfigIoLock = Any()
}
