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
    /** Intent from the VPN notification to the main screen. */
    const val NOTIFICATION_OPEN_APP_REQUEST_CODE = 1003
    /** Intent from the VPN notification that disconnects the VPN. */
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

    /** Minimum interval between two IP changes. */
    const val CHANGE_IP_MIN_INTERVAL_MS = 45_000L

    /** Minimum interval between the checks on resume. */
    const val VPN_ON_RESUME_PROBE_MIN_INTERVAL_MS = 600_000L

    const val MIVANO_CONFIG_JSON = "config.json"
    const val MIVANO_CONFIG_RAW = "config.in"

    /** Pause after the VPN starts, before the internet check. */
    const val VPN_INTERNET_TUN_READY_DELAY_MS = 4500L

    /** Period of the periodic internet check through the VPN. */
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

    /** Maximum number of automatic rotations in one session. */
    const val VPN_INTERNET_AUTO_ROTATE_MAX_PER_SESSION = 2

    /** Lock for reading and writing the config files. */
    val mivanoConfigIoLock = Any()
}
