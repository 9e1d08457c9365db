/*
 * Fills caller-owned state one line at a time; lines without either prefix are ignored.
 */
package com.mivano.vpn

import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/** Parses `mode=` / `pkg=` lines of the per-app selection snapshot ([MivanoVpnService.readPerAppSelectionSnapshot]). */
internal class PerAppSelectionParser(
    private val mode: AtomicReference<String>,
    private val apps: LinkedHashSet<String>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        val line = raw.trim()
        when {
            line.startsWith("mode=") -> {
                // Anything but exactly selected falls back to all, and the last mode= line wins.
                mode.set(if (line.substringAfter("mode=").trim() == "selected") "selected" else "all")
            }
            line.startsWith("pkg=") -> {
                // pkg=Com.A and pkg=com.a add one entry; blank names are skipped.
                line.substringAfter("pkg=").trim().lowercase(Locale.US).let { pkg ->
                    if (pkg.isNotEmpty()) apps.add(pkg)
                }
            }
        }
    }
}
