package com.mivano;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivano";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 193;
  public static final String VERSION_NAME = "1.1.191";
  public static final String API_BASE_URL = "https://pay.vpnservice.example/";
  public static final String FALLBACK_API_BASE_URL = "https://pay.vpnservice.example/";
  public static final String API_MIRROR_TLS_IP_WHITELIST = "203.0.113.10";
  public static final String PAYMENT_WEB_BASE_URL = "https://vpnservice.example";
  public static final String PAYMENT_DEFAULT_PLAN = "monthly";
  public static final boolean APPLY_AGGRESSIVE_TRANSPORT_PATCHES = false;
  public static final boolean AGENT_LOGGING_ENABLED = false;
  public static final boolean TRAFFIC_ERROR_LOG_TELEGRAM_FOCUS = false;
  public static final String VPN_KNOWN_NODE_IPS = "";
  public static final String VPN_REPLACE_VLESS_OUTBOUND_IPV4_FROM = "";
  public static final String VPN_REPLACE_VLESS_OUTBOUND_HOST_TO = "";
  public static final String VPN_SERVER_IP_AUTO_ROTATE_LIST = "";
  public static final boolean VPN_POWER_DIAG = false;
  public static final boolean DEBUG_RUNTIME_HTTP_INGEST = false;
  public static final String VPN_INTERNET_PROBE_URLS = "https://ya.ru,https://rbk.ru,https://pay.vpnservice.example/api/health";
  public static final boolean VPN_EMBEDDED_DOMAIN_ROUTE_POLICY_DEFAULT = true;
  public static final boolean FEATURE_VLESS_XHTTP_REALITY = true;
  public static final boolean REQUIRE_VLESS_XHTTP_REALITY = true;
  public static final boolean VLESS_XHTTP_REALITY_PREFERRED_LANE = false;
  public static final boolean VPN_USERCONFIG_REALITY_EXCLUSIVE = false;
  public static final boolean REQUIRE_VLESS_XHTTP = false;
  public static final boolean VPN_API_USER_CONFIG_TRANSPORT_XHTTP_FIXED = true;
  public static final boolean TRAFFIC_ERROR_LOG_SOAK = false;
  public static final boolean CORE_FORCE_DEBUG_LOGS = false;
  public static final boolean VPN_WEB_TRANSPORT_TCP_REALITY_ONLY = false;
  public static final int MIN_PAYMENT_BYPASS_VERSION_CODE = 34;
  public static final boolean CORE_SUPPORTS_DNS_JSON_TIMEOUT = false;
}
