package com.mivano.vpn

/**
 * Встроенные доменные правила маршрутизации Mivano.
 *
 *  [embeddedForcedProxyDomainSuffixesH128]:
 *    Встроенный список доменных suffixes для forced-proxy.
 *
 *  [embeddedForcedQuicUdp443RejectSuffixesH379]:
 *    Suffixes для отклонения QUIC UDP:443 — forced-proxy список без
 *    [quicUdp443RejectExclusionsFromH128].
 *
 *  [embeddedSniffFirstUdp443UdpOutDomainSuffixesH381]:
 *    Suffixes для sniff первого UDP:443 трафика.
 */
object MivanoQuicDomainRoutePolicy {
    /**
     * Встроенный forced-proxy список для QUIC reject логики.
     */
    val embeddedForcedProxyDomainSuffixesH128: List<String> =
        listOf(
            "2ip.ru", "2ip.io",
            "yandex.ru", "ya.ru", "yandex.com", "yandex.net", "yandex.by", "yandex.kz", "yastatic.net", "ipify.org",
            "example.com", "wikipedia.org", "wikimedia.org",
            "google.com", "gstatic.com", "googleapis.com", "gvt1.com", "googlevideo.com",
            "youtube.com", "ytimg.com",
            "telegram.org", "t.me", "telegra.ph", "telegram.me", "telegram-cdn.org", "telesco.pe", "cdn-telegram.org",
        )

    /**
     * Домены, исключённые из QUIC reject списка.
     */
    val quicUdp443RejectExclusionsFromH128: Set<String> = setOf(
        "google.com", "gstatic.com", "googleapis.com",
        "ytimg.com",
    )

    /**
     * Список доменов для QUIC UDP:443 reject.
     *
     * Вычисляется при первом обращении (ленивая инициализация). Убирает из
     * [embeddedForcedProxyDomainSuffixesH128] домены из [quicUdp443RejectExclusionsFromH128]
     * (сравнение без учёта регистра).
     */
    val embeddedForcedQuicUdp443RejectSuffixesH379: List<String> by lazy {
        // Exclusions are lowercased into a set so matching ignores case and each lookup is a hash
        // check, not a list scan.
        val excluded = quicUdp443RejectExclusionsFromH128.map { it.lowercase() }.toSet()
        // Whole-string match only: excluding "google.com" keeps "googlevideo.com" and
        // "youtube.com". The filter keeps the order of the source list. Of its 27 entries, all 4
        // exclusions are present, so the result has 23. The default lazy mode is synchronized, so
        // this list is built once even under concurrent first access.
        embeddedForcedProxyDomainSuffixesH128.filter { suffix -> suffix.lowercase() !in excluded }
    }

    /**
     * Домены для sniff первого UDP:443 (QUIC) трафика.
     */
    val embeddedSniffFirstUdp443UdpOutDomainSuffixesH381: List<String> =
        listOf(
            // Meta / Facebook
            "instagram.com", "cdninstagram.com",
            "facebook.com", "fbcdn.net", "fb.com",
            "whatsapp.net", "whatsapp.com", "messenger.com", "threads.net",
            // Google
            "google-analytics.com", "googletagmanager.com",
            "google.com", "gstatic.com", "youtube.com", "ytimg.com",
            "googleapis.com", "googlevideo.com",
            // Telegram
            "telegram.org", "t.me", "telegram.me", "telegra.ph", "telegram-cdn.org", "telesco.pe",
            "cdn-telegram.org",
            // AWS
            "amazonaws.com", "compute.amazonaws.com",
        )
}
