/*
 * Forwards VPN core traffic errors and lifecycle events to RemoteClientLog instead of writing
 * local files. Marker files in the app's files or external files directory switch it on or off,
 * and disable markers always win. scanBoxLogTick queues a scan on a single IO thread. The scan
 * reads box.log from an offset saved in SharedPreferences, keeps error lines, drops lines older
 * than the session and repeats within two minutes, and forwards at most 40 lines per tick.
 * onCoreStart stamps the session time and moves the offset to the end of file on that same thread,
 * so a scan and a reset never overlap.
 */
package com.mivano.utils

import android.content.Context

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Remote traffic diagnostics sent through RemoteClientLog.
 * No local ndjson files. Disable markers: traffic_error_log.disable or remote_client_log.disable
 */
object TrafficErrorLog {
  private const val TAG = "TrafficErrorLog"

  const val ENABLE_FILENAME = "traffic_error_log.enable"
  const val DISABLE_FILENAME = "traffic_error_log.disable"
  /** Log filename constant; nothing is written locally. */
  const val LOG_FILENAME = "traffic-errors.ndjson"

  private const val KEY_OFFSET = "box_log_offset"
  private const val KEY_BOX_FILE = "box_log_path"
  private const val PREFS = "traffic_error_log"

  /**
   * Two minutes. A line whose hash was forwarded within this window is skipped, and older entries
   * are pruned at each scan.
   */
  private const val DEDUPE_WINDOW_MS = 2 * 60_000L
  /**
   * Forwarded box lines are cut to this many characters so each remote record stays bounded.
   */
  private const val MAX_LINE_LEN = 420
  /** Start time of the current core session; older box.log lines are ignored. */
  @Volatile
  private var sessionCoreStartedAtMs: Long = 0L

  /**
   * One worker thread runs every scan and every offset reset, so recentLineHashes and the saved
   * offset are only touched from that thread.
   */
  private val ioExecutor: ExecutorService by lazy {
    Executors.newSingleThreadExecutor(IoThreadFactory(1))
  }

  @JvmStatic
  fun createDaemonScanThread(r: Runnable): Thread = Thread(r, "traffic-error-scan").apply { isDaemon = true }

  /**
   * Maps lineHash output to the time that line was last forwarded.
   */
  private val recentLineHashes = LinkedHashMap<String, Long>()

  /**
   * A disable marker overrides everything; otherwise either the enable marker or RemoteClientLog's
   * own switch turns event logging on.
   */
  fun isEnabled(context: Context): Boolean {
    if (isDisabled(context)) return false
    if (markerFile(context, ENABLE_FILENAME).isFile) return true
    return RemoteClientLog.isEnabled(context)
  }

  /** True only when the enable marker exists and no disable marker does. */
  fun shouldForceSingboxWarnLevel(context: Context): Boolean {
    if (isDisabled(context)) return false
    return markerFile(context, ENABLE_FILENAME).isFile
  }

  /** Box log scan runs with the enable marker or when remote client logging is enabled. */
  fun isBoxScanEnabled(context: Context): Boolean {
    if (isDisabled(context)) return false
    if (markerFile(context, ENABLE_FILENAME).isFile) return true
    return RemoteClientLog.isEnabled(context)
  }

  fun logEvent(context: Context, message: String, data: Map<String, String> = emptyMap()) {
    if (!isEnabled(context)) return
    append(context, "event", message, data)
  }

  /**
   * Heartbeats depend only on RemoteClientLog.heartbeatsEnabled, so the disable markers checked
   * elsewhere do not stop them.
   */
  fun logHeartbeat(context: Context, data: Map<String, String>) {
    if (!RemoteClientLog.heartbeatsEnabled(context)) return
    append(context, "heartbeat", "vpn_health", data)
  }

  fun logFilePathForAdb(context: Context): String =
    "remote:RemoteClientLog"

  /**
   * Returns at once. The scan runs on ioExecutor, and a failing scan is only logged.
   */
  fun scanBoxLogTick(context: Context) {
    if (!isBoxScanEnabled(context)) return
    ioExecutor.execute { scanBoxLogTickSafely(context) }
  }

  /** Runs one scan; failures are logged, never rethrown. */
  private fun scanBoxLogTickSafely(context: Context) {
    try {
      scanBoxLogTickSync(context)
    } catch (e: Throwable) {
      OffLog.w(TAG, "scanBoxLogTick failed: ${e.message?.take(120)}")
    }
  }

  fun onCoreStart(context: Context) {
    if (!isBoxScanEnabled(context)) return
    // Later scans drop lines stamped more than 5 s before this time; while it is zero, no session
    // filter applies.
    sessionCoreStartedAtMs = System.currentTimeMillis()
    // Moves the offset to the current end of file so lines written before this start are never
    // forwarded. It runs on the scan's thread, after any scan already under way.
    ioExecutor.execute { resetBoxLogOffsetToEof(context) }
    // The core_start event is sent as soon as the reset is queued, not after the reset has run.
    if (!isEnabled(context)) return
    append(context, "event", "core_start", mapOf("sink" to "remote"))
  }

  fun onCoreStop(context: Context) {
    if (!isEnabled(context)) return
    append(context, "event", "core_stop", emptyMap())
    // Asks RemoteClientLog to flush right away, so core_stop is pushed out while the core shuts
    // down.
    RemoteClientLog.flushNow(context)
  }

  /**
   * If no box.log resolves, the offset becomes 0 and the stored path empty. The next scan then
   * starts at the beginning of whichever file appears, without reporting a rotation.
   */
  private fun resetBoxLogOffsetToEof(context: Context) {
    val box = VpnInternetProbe.resolveBoxLogFileForRead(context)
    val len = box?.length() ?: 0L
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putLong(KEY_OFFSET, len)
      .putString(KEY_BOX_FILE, box?.absolutePath ?: "")
      .apply()
    // Dedupe state is per session, so the same error can be forwarded again after a restart.
    recentLineHashes.clear()
  }

  private fun scanBoxLogTickSync(context: Context) {
    val box = VpnInternetProbe.resolveBoxLogFileForRead(context) ?: return
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    var offset = prefs.getLong(KEY_OFFSET, 0L)
    val lastPath = prefs.getString(KEY_BOX_FILE, "") ?: ""
    // A path different from the stored one means a new file, so reading restarts at 0. An empty
    // stored path is the first run and is not reported.
    if (lastPath.isNotEmpty() && lastPath != box.absolutePath) {
      append(context, "event", "box_log_rotated", mapOf("prev" to lastPath.takeLast(48), "new" to box.name))
      offset = 0L
    }
    val fileLen = box.length()
    // Example: a saved offset of 10000 with a file now 4000 bytes long means the file was
    // rewritten, so this is reported and reading starts from 0.
    if (fileLen < offset) {
      append(context, "event", "box_log_truncated", mapOf("len" to fileLen.toString()))
      offset = 0L
    }
    // Nothing new to read, but the state is still saved so a reset offset or a new path persists.
    if (fileLen <= offset) {
      prefs.edit().putLong(KEY_OFFSET, offset).putString(KEY_BOX_FILE, box.absolutePath).apply()
      return
    }
    // Reads at most 512 KiB per tick, and the pair's second value is where the next tick resumes.
    // If the read yields null, nothing is saved and the same range is tried again next tick.
    val chunk = VpnInternetProbe.readBoxLogUtf8FromOffset(context, offset, 512 * 1024) ?: return
    val text = chunk.first
    val newOffset = chunk.second
    // The new offset is saved even for empty text, so the reader still moves forward.
    if (text.isEmpty()) {
      prefs.edit().putLong(KEY_OFFSET, newOffset).putString(KEY_BOX_FILE, box.absolutePath).apply()
      return
    }
    val now = System.currentTimeMillis()
    pruneDedupe(now)
    var forwarded = 0
    for (raw in text.lines()) {
      val line = raw.trim()
      if (line.isEmpty()) continue
      if (!VpnInternetProbe.isBoxLogTrafficErrorLine(line)) continue
      // Once a session is stamped, lines without a parsable time are skipped. Example: with the
      // session at 100000 ms, a line at 94000 is dropped and a line at 96000 is kept.
      if (sessionCoreStartedAtMs > 0L) {
        val t = VpnInternetProbe.boxLogLineEpochMs(line) ?: continue
        // Skip lines older than the current core session (5 s grace).
        if (t < sessionCoreStartedAtMs - 5_000L) continue
      }
      val hash = lineHash(line)
      val prev = recentLineHashes[hash]
      // Example: a hash forwarded at 0 and seen again at 90000 ms is skipped; seen at 130000 ms it
      // is forwarded and its time is refreshed.
      if (prev != null && now - prev < DEDUPE_WINDOW_MS) continue
      recentLineHashes[hash] = now
      val lane = VpnInternetProbe.classifyBoxLogTrafficLane(line)
      append(
        context,
        "box_error",
        VpnInternetProbe.classifyBoxLogTrafficError(line),
        mapOf("lane" to lane, "line" to line.take(MAX_LINE_LEN)),
      )
      // After 40 forwards the loop stops, and the lines left in this chunk are never read again,
      // because the offset still jumps to newOffset.
      forwarded++
      if (forwarded >= 40) break
    }
    prefs.edit().putLong(KEY_OFFSET, newOffset).putString(KEY_BOX_FILE, box.absolutePath).apply()
    if (forwarded > 0) {
      OffLog.w(TAG, "VE984: queued $forwarded traffic error(s) from box.log (remote)")
    }
  }

  /**
   * Maps the kind string to a RemoteClientLog level; unknown kinds fall back to INFO.
   */
  private fun append(context: Context, kind: String, message: String, data: Map<String, String>) {
    val level = when (kind) {
      "box_error" -> RemoteClientLog.Level.ERROR
      "heartbeat" -> RemoteClientLog.Level.HEARTBEAT
      "event" -> RemoteClientLog.Level.EVENT
      else -> RemoteClientLog.Level.INFO
    }
    RemoteClientLog.log(context, level, kind, message, TAG, data)
  }

  /**
   * Either this class's disable marker or the remote client log's disable marker turns off events
   * and box scanning.
   */
  private fun isDisabled(context: Context): Boolean {
    if (markerFile(context, DISABLE_FILENAME).isFile) return true
    if (markerFile(context, remoteClientLogDisableFilename()).isFile) return true
    return false
  }

  /**
   * Removes timestamps of the shown form before hashing, so the same error at different times gets
   * the same hash. The hash is String.hashCode in hex, so two different lines can collide.
   */
  private fun lineHash(line: String): String {
    val stripped = line.replace(Regex("""\+0300 \d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}"""), "")
    return stripped.hashCode().toString(16)
  }

  private fun pruneDedupe(now: Long) {
    val it = recentLineHashes.entries.iterator()
    while (it.hasNext()) {
      if (now - it.next().value > DEDUPE_WINDOW_MS) it.remove()
    }
  }

  /**
   * Checks the internal files dir first, then the external one. If neither has the file, it
   * returns the internal path, whose isFile is false.
   */
  private fun markerFile(context: Context, name: String): File {
    val inFiles = File(context.filesDir, name)
    if (inFiles.isFile) return inFiles
    val inExt = context.getExternalFilesDir(null)?.let { File(it, name) }
    if (inExt != null && inExt.isFile) return inExt
    return inFiles
  }

  private fun remoteClientLogDisableFilename(): String = "remote_client_log.disable"
}
