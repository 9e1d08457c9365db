package com.mivano.vpn

import java.io.File

/**
 * Last-known-good mobile_start profile.
 *
 * Persists the profile JSON together with a fingerprint, so that a later start can restore
 * that profile into `config.json` immediately when the fingerprint still matches.
 */
object MobileStartProfileCache {
    const val SCHEMA: Int = 1

    private const val READY_JSON: String = "mobile_start_ready.json"
    private const val READY_META: String = "mobile_start_ready.meta"
    /**
     * Files shorter than this count as incomplete, both when saving and when restoring.
     */
    private const val MIN_READY_BYTES: Long = 200L

    fun disableMarker(filesDir: File): File = File(filesDir, "mobile_start_profile_cache.disable")

    fun invalidate(mivanoDir: File) {
        runCatching { File(mivanoDir, READY_JSON).delete() }
        runCatching { File(mivanoDir, READY_META).delete() }
    }

    /**
     * Does nothing on a blank fingerprint, on a missing or too-small source, or on any I/O
     * failure.
     */
    fun save(mivanoDir: File, sourceJson: File, fingerprint: String) {
        if (fingerprint.isBlank()) return
        if (!sourceJson.isFile || sourceJson.length() < MIN_READY_BYTES) return
        val dest = File(mivanoDir, READY_JSON)
        val meta = File(mivanoDir, READY_META)
        runCatching {
            // Both files are written under the same lock that tryRestore uses when copying into
            // config.json.
            synchronized(com.mivano.utils.Constants.mivanoConfigIoLock) {
                sourceJson.copyTo(dest, overwrite = true)
                // The fingerprint is stored trimmed to match the trimmed comparison in tryRestore.
                meta.writeText(fingerprint.trim())
            }
        }
    }

    /**
     * Restores the cached profile JSON into `config.json` if (and only if) the stored fingerprint
     * matches [fingerprint]. Returns true when a cached `config.json` is ready to use.
     */
    fun tryRestore(mivanoDir: File, fingerprint: String): Boolean {
        if (fingerprint.isBlank()) return false
        val ready = File(mivanoDir, READY_JSON)
        val meta = File(mivanoDir, READY_META)
        if (!ready.isFile || ready.length() < MIN_READY_BYTES) return false
        if (!meta.isFile) return false
        // An unreadable meta file counts as a cache miss.
        val storedFp = runCatching { meta.readText().trim() }.getOrNull() ?: return false
        if (storedFp != fingerprint.trim()) return false
        val config = File(mivanoDir, com.mivano.utils.Constants.MIVANO_CONFIG_JSON)
        return runCatching {
            synchronized(com.mivano.utils.Constants.mivanoConfigIoLock) {
                ready.copyTo(config, overwrite = true)
            }
            // The size is checked after the copy, and any exception during the copy yields false.
            config.isFile && config.length() >= MIN_READY_BYTES
        }.getOrDefault(false)
    }
}
