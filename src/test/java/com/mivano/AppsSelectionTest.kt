/*
 * Robolectric tests of AppsSelectionActivity over two launchable apps and one system app installed
 * in the test package manager. rows binds every adapter position into a fresh holder, so the
 * checks see the whole list rather than only the attached views. The tests cover filtering, select
 * all and clear all, showing system apps, and saving, which must restart a running tunnel with the
 * new selection.
 */
package com.mivano

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivano.adapters.AppsAdapter
import com.mivano.stubs.vpn.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The per-app VPN selection screen over packages installed in the test's package manager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class AppsSelectionTest {
    private lateinit var host: ScreenTestHost

    @Before
    fun setUp() {
        host = ScreenTestHost()
        host.installApp(MAPS, "Maps")
        host.installApp(NOTES, "Notes")
        // Installed as a system app, so it stays hidden until system apps are shown.
        host.installApp(SYSTEM, "Telephony", system = true)
    }

    @After
    fun tearDown() {
        host.close()
    }

    private fun launch(): AppsSelectionActivity {
        val activity = Robolectric.buildActivity(AppsSelectionActivity::class.java).setup().get()
        // The list fills asynchronously, so launch returns only after the first row exists.
        host.waitUntil("app list") { rows(activity).isNotEmpty() }
        return activity
    }

    /** Every row of the list as the adapter binds it, visible on screen or not. */
    private fun rows(activity: AppsSelectionActivity): List<View> {
        val list = activity.requireViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as AppsAdapter
        // Each position is bound into a new holder of view type 0, so rows off screen are
        // included.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    private fun shown(activity: AppsSelectionActivity): List<String> =
        rows(activity).map { it.requireViewById<TextView>(R.id.tvPackageName).text.toString() }

    private fun ticked(activity: AppsSelectionActivity): List<String> =
        rows(activity).filter { it.requireViewById<CompoundButton>(R.id.switchSelected).isChecked }
            .map { it.requireViewById<TextView>(R.id.tvPackageName).text.toString() }

    private fun AppsSelectionActivity.click(id: Int) {
        requireViewById<View>(id).performClick()
        // Every button rebuilds the list, so reading waits until rows exist again.
        host.waitUntil("list after click") { rows(this).isNotEmpty() }
    }

    @Test
    fun listShowsInstalledAppsAndSearchFilters() {
        val activity = launch()
        // Own package and the non-launchable system app stay out; names sort the rest.
        assertEquals(listOf(MAPS, NOTES), shown(activity))

        // An upper-case query still leaves NOTES, so the filter ignores case.
        activity.requireViewById<EditText>(R.id.searchInput).setText("NOT")
        host.waitUntil("filtered") { shown(activity) == listOf(NOTES) }
    }

    @Test
    fun selectAllClearAllAndSystemAppsChangeTheList() {
        val activity = launch()

        activity.click(R.id.btnSelectAll)
        assertEquals(listOf(MAPS, NOTES), ticked(activity))
        activity.click(R.id.btnClearAll)
        assertEquals(emptyList<String>(), ticked(activity))

        // Showing system apps also switches the button label to the hide text.
        activity.click(R.id.btnToggleSystemApps)
        host.waitUntil("system apps") { SYSTEM in shown(activity) }
        assertEquals(
            activity.getString(R.string.hide_system_apps),
            activity.requireViewById<TextView>(R.id.btnToggleSystemApps).text.toString(),
        )
    }

    @Test
    fun saveStoresSelectionAndReconnectsRunningTunnel() {
        // The tunnel runs before launch, so saving must go through the reconnect path.
        host.startTunnel()
        val activity = launch()
        // Here the attached child views are used, because the click has to reach a holder the
        // adapter really owns.
        val list = activity.requireViewById<RecyclerView>(R.id.recyclerView)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.tvPackageName).text == NOTES }
            .requireViewById<CompoundButton>(R.id.switchSelected).performClick()

        activity.requireViewById<View>(R.id.btnSave).performClick()

        assertTrue(activity.isFinishing)
        // Only the toggled app is saved, since nothing was selected before.
        assertEquals(setOf(NOTES), host.prefs.selectedApps)
        // The tunnel is stopped and, 1.8 s later, started again with the new selection.
        host.waitUntil("reconnect") { host.serviceActions().size == 2 }
        assertEquals(listOf("com.mivano.vpn.STOP", "com.mivano.vpn.START"), host.serviceActions())
        // The two queued service intents are delivered by hand, and the count returned must be 2.
        assertEquals(2, host.deliverServiceIntents())
        // After the START is delivered, the engine must listen again.
        host.waitUntil("tunnel up again") { host.engineListening() }
    }

    private companion object {
        const val MAPS = "org.example.maps"
        const val NOTES = "org.example.notes"
        const val SYSTEM = "org.example.telephony"
    }
}
