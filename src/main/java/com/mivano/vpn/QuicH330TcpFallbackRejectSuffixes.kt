/*
 * Holds one fixed, ordered list of domain suffixes for callers to build rules from.
 */
package com.mivano.vpn

/**
 * Суффиксы доменов для REJECT при TCP-фолбэке QUIC.
 */
object QuicH330TcpFallbackRejectSuffixes {
    /**
     * Entries are bare domains with no leading dot or wildcard, and some overlap, such as
     * browser.yandex.net under yandex.net.
     */
    val SUFFIXES: List<String> =
        listOf(
            "wikipedia.org",
            "wikimedia.org",
            "ipify.org",
            "2ip.ru",
            "2ip.io",
            "ya.ru",
            "yandex.ru",
            "yandex.com",
            "yandex.ua",
            "yandex.net",
            "yandex.by",
            "yandex.kz",
            "yastatic.net",
            "browser.yandex.net",
            "google.com",
            "google.ru",
            "googleapis.com",
            "gstatic.com",
            "yandex-team.ru",
            "vk.com",
            "mail.ru",
            "ok.ru",
            "rambler.ru",
        )
}
