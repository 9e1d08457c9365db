// Stand-in for a device with its screen and its user, for the README's start command: the app is
// started under Robolectric as Android starts it from the manifest, with the backend stand-in on
// 127.0.0.1 as its API mirror; the screen is printed and the user's commands are read from stdin.
package com.mivano.stubs.start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.google.zxing.client.android.Intents
import com.mivano.stubs.backend.BackendStandIn
import com.mivano.utils.PreferencesManager
import java.io.BufferedReader
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStart {

    @Test
    fun run() {
        BackendStandIn().use { backend ->
            // The device's only setting: the app's API mirror list points at the stand-in.
            val app = DeviceStart.startApplication { a ->
                PreferencesManager(a).mergeApiMirrorsFromServer(listOf(backend.baseUrl()))
            }
            // The user has allowed the camera; scans are answered with `scan TEXT`.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            println("backend stand-in at ${backend.baseUrl()}")
            println("commands: tap ID | type ID TEXT | back | screen | scan TEXT | quit")
            Device(app).run(DeviceStart.launcherIntent(app), System.`in`.bufferedReader())
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** The activity stack, the screen and the camera of the device. */
private class Device(private val app: Application) {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var toastsShown = 0
    private var pendingScan: Intent? = null

    fun run(launch: Intent, input: BufferedReader) {
        open(launch)
        settle()
        show()
        while (stack.isNotEmpty()) {
            print("> ")
            System.out.flush()
            val line = input.readLine() ?: break
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            // A tap calls performClick directly and typing sets the whole text at once, so no
            // touch or key events reach the views as they would on a device.
            when (words[0]) {
                "" -> continue
                "quit" -> break
                "screen" -> Unit
                "tap" -> find(words.getOrNull(1))?.performClick()
                "type" -> (find(words.getOrNull(1)) as? TextView)?.setText(words.getOrElse(2) { "" })
                "back" -> back()
                "scan" -> answerScan(line.trim().removePrefix("scan").trim())
                else -> println("commands: tap ID | type ID TEXT | back | screen | scan TEXT | quit")
            }
            settle()
            show()
        }
        if (stack.isEmpty()) println("(the app has no activity left)")
    }

    private fun top(): Activity = stack.last().get()

    /** Builds the activity an intent resolves to in the manifest; the camera scan stays pending. */
    private fun open(intent: Intent) {
        // A barcode scan intent opens no scanner here: it is held until a `scan TEXT` command
        // returns that text as an OK result, where a device would show the camera.
        if (intent.action == Intents.Scan.ACTION) {
            pendingScan = intent
            println("(camera open: answer with `scan TEXT`)")
            return
        }
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        // Intents that resolve outside the app's package are only printed, while on a device the
        // other app's activity would open.
        if (info == null || info.packageName != app.packageName) {
            println("(opens outside the app: $intent)")
            return
        }
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent).setup())
    }

    private fun answerScan(text: String) {
        val scan = pendingScan ?: return println("(no scan is waiting)")
        pendingScan = null
        shadowOf(top()).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
    }

    private fun back() {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.cancel()
        else (top() as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: top().finish()
    }

    /**
     * Runs the app until its screen stops changing: the device clock runs a second ahead per step
     * (so the app's own timeouts pass), started activities open, finished ones close.
     */
    private fun settle() {
        var last = ""
        var quiet = 0
        val deadline = System.currentTimeMillis() + 30_000
        while (stack.isNotEmpty() && quiet < 40 && System.currentTimeMillis() < deadline) {
            // Each step moves the main looper's clock a full second, so delayed work fires far
            // sooner than on a device, where time passes in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            while (true) open(shadowOf(app).nextStartedActivity ?: break)
            for (c in stack.toList()) {
                if (!c.get().isFinishing) continue
                val wasTop = c === stack.last()
                stack.remove(c)
                runCatching { if (wasTop) c.pause().stop(); c.destroy() }
                if (wasTop) stack.lastOrNull()?.let { runCatching { it.restart().resume() } }
            }
            val now = if (stack.isEmpty()) "" else screen() + ShadowToast.shownToastCount()
            quiet = if (now == last) quiet + 1 else 0
            last = now
            Thread.sleep(60)
        }
    }

    private fun show() {
        if (stack.isEmpty()) return
        print(screen())
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount()
            println("-- toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun screen(): String = buildString {
        appendLine("== ${top().javaClass.simpleName}")
        walk(top().findViewById(android.R.id.content), 1)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            appendLine("-- dialog")
            dialog.window?.decorView?.let { walk(it, 1) }
        }
    }

    private fun StringBuilder.walk(view: View?, depth: Int) {
        if (view == null || !view.isShown) return
        append("  ".repeat(depth)).append(idName(view)).append(' ').append(view.javaClass.simpleName)
        (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { append(" \"").append(it).append('"') }
        (view as? TextView)?.hint?.takeIf { view.text.isEmpty() }?.let { append(" (hint \"").append(it).append("\")") }
        if (!view.isEnabled) append(" [disabled]")
        appendLine()
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1)
    }

    private fun idName(view: View): String =
        if (view.id == View.NO_ID) "-" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("#${view.id}")

    /** The shown view with this id name, in an open dialog first. */
    private fun find(name: String?): View? {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        val found = listOfNotNull(dialog, top().window.decorView).firstNotNullOfOrNull { findIn(it, name) }
        if (found == null) println("(no shown view with id $name)")
        return found
    }

    private fun findIn(view: View, name: String?): View? {
        if (!view.isShown) return null
        if (view.id != View.NO_ID && idName(view) == name) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findIn(view.getChildAt(i), name)?.let { return it }
        return null
    }
}
