/*
 * Shows installed apps as a searchable, tickable list and saves the ticked packages as the VPN app
 * selection. onCreate builds the views, sends each search keystroke to adapter.filter, wires the
 * buttons and starts loadAppsSafe, which builds the list on Dispatchers.Default and hands it to
 * the adapter on the main thread. The system-apps toggle flips showSystemApps, which survives
 * recreation through the saved-instance bundle, and reloads the list while keeping the current
 * ticks. Saving stores the mode and packages, asks VpnManager to reconnect, then finishes the
 * activity.
 */
package com.mivano

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.mivano.adapters.AppsAdapter
import com.mivano.databinding.ActivityAppsSelectionBinding
import com.mivano.ui.SystemBarInsets
import com.mivano.utils.OffLog
import com.mivano.utils.PreferencesManager
import com.mivano.vpn.VpnManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppsSelectionActivity : AppCompatActivity() {

    companion object {
        /**
         * Bundle key for showSystemApps, written in onSaveInstanceState and read back in onCreate.
         */
        private const val STATE_SHOW_SYSTEM_APPS = "show_system_apps"

        /** Entry points of [AppsSelectionClickListener]. */
        @JvmStatic fun onClearAllClick(activity: AppsSelectionActivity, view: View?) = activity.adapter.clearAll()
        @JvmStatic fun onSaveClick(activity: AppsSelectionActivity, view: View?) = activity.saveSelectionAndExit(showToast = true)
        @JvmStatic fun onSelectAllClick(activity: AppsSelectionActivity, view: View?) = activity.adapter.selectAll()
        @JvmStatic fun onToggleSystemAppsClick(activity: AppsSelectionActivity, view: View?) = activity.toggleSystemApps()
        @JvmStatic fun onToolbarNavigationClick(activity: AppsSelectionActivity, view: View?) = activity.finish()
    }

    private lateinit var binding: ActivityAppsSelectionBinding
    private lateinit var adapter: AppsAdapter
    private var showSystemApps = false
    /**
     * Becomes true only after a list has been submitted; until then toggleSystemApps passes null
     * so the saved preference supplies the ticks.
     */
    private var appsLoaded = false
    private lateinit var prefs: PreferencesManager
    private lateinit var vpnManager: VpnManager

    private fun loadAppsSafe(preselected: Set<String>? = null) {
        // Loads the app list off the main thread; shows a toast on failure
        val showAll = showSystemApps
        val selected = preselected ?: prefs.selectedApps
        lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.Default) {
                    packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                        .asSequence()
                        .filterNot { it.packageName == packageName }
                        // Unless system apps are shown, keep launchable, non-system or already selected apps
                        .filter { appInfo ->
                            showAll ||
                                packageManager.getLaunchIntentForPackage(appInfo.packageName) != null ||
                                appInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0 ||
                                selected.contains(appInfo.packageName)
                        }
                        .map { appInfo ->
                            AppInfo(
                                packageName = appInfo.packageName,
                                appName = try {
                                    // Any failure here falls back to the package name, so one
                                    // unreadable label never aborts the whole list.
                                    packageManager.getApplicationLabel(appInfo).toString()
                                } catch (_: Exception) {
                                    appInfo.packageName
                                },
                                isSelected = selected.contains(appInfo.packageName)
                            )
                        }
                        .sortedWith(compareByDescending<AppInfo> { it.isSelected }.thenBy { it.appName.lowercase(Locale.ROOT) })
                        .toList()
                }
                // withContext has returned to the lifecycleScope's main dispatcher, so the adapter
                // is updated on the UI thread.
                adapter.submitList(list)
                appsLoaded = true
                // A new list replaces any earlier filtering, so the current search text is applied
                // again; an empty query needs no filter call.
                val query = binding.searchInput.text?.toString() ?: ""
                if (query.isNotEmpty()) {
                    adapter.filter(query)
                }
            } catch (e: Exception) {
                // On failure appsLoaded keeps its old value and the adapter keeps its previous
                // list.
                OffLog.e("AppsSelectionActivity", "loadAppsSafe", e)
                Toast.makeText(this@AppsSelectionActivity, "Не удалось загрузить список приложений", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun saveSelectionAndExit(showToast: Boolean) {
        try {
            val selected = adapter.getSelectedApps()
            // An empty selection is stored as mode "all" rather than as an empty "selected" list.
            val mode = if (selected.isNotEmpty()) "selected" else "all"
            // If the synchronous save reports false, the method returns before reconnecting or
            // finishing, so the screen and its ticks stay as they are.
            if (!prefs.saveVpnSelectionSync(mode, selected)) {
                Toast.makeText(this, "Не удалось сохранить", Toast.LENGTH_SHORT).show()
                return
            }
            OffLog.i("AppsSelectionActivity", "H239: save selection mode=$mode selected=${selected.size}")
            // Called only after the save succeeded, so a reconnect reads the newly stored
            // selection.
            vpnManager.reconnectVpnIfActiveAfterSelectionSave()
            if (showToast) {
                val message = if (selected.isNotEmpty()) {
                    "Сохранено: ${selected.size} приложений."
                } else {
                    "Сохранено: весь трафик."
                }
                Toast.makeText(this, message, if (selected.isNotEmpty()) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            }
            finish()
        } catch (e: Exception) {
            OffLog.e("AppsSelectionActivity", "saveSelectionAndExit", e)
            Toast.makeText(this, "Не удалось сохранить", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener(AppsSelectionClickListener(this, 4))
    }

    private fun updateSystemAppsToggleLabel() {
        binding.btnToggleSystemApps.setText(
            if (showSystemApps) R.string.hide_system_apps else R.string.show_system_apps
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarInsets.enableEdgeToEdge(this)
        binding = ActivityAppsSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(binding.root)

        prefs = PreferencesManager(this)
        vpnManager = VpnManager(this)
        // A fresh start has no bundle and defaults to hiding system apps.
        showSystemApps = savedInstanceState?.getBoolean(STATE_SHOW_SYSTEM_APPS, false) ?: false
        setupToolbar()
        updateSystemAppsToggleLabel()

        adapter = AppsAdapter(this)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        // Filtering runs on every text change; typing before the list arrives filters an empty
        // adapter, and loadAppsSafe reapplies the query once the list is submitted.
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapter.filter(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        loadAppsSafe()

        binding.btnSave.setOnClickListener(AppsSelectionClickListener(this, 1))

        binding.btnSelectAll.setOnClickListener(AppsSelectionClickListener(this, 2))

        binding.btnClearAll.setOnClickListener(AppsSelectionClickListener(this, 0))

        binding.btnToggleSystemApps.setOnClickListener(AppsSelectionClickListener(this, 3))
    }

    private fun toggleSystemApps() {
        // The label changes at once although the reload finishes later; before the first load
        // succeeds, takeIf yields null and loadAppsSafe falls back to prefs.selectedApps.
        showSystemApps = !showSystemApps
        updateSystemAppsToggleLabel()
        // Once a list has loaded, this passes the adapter's current ticks, not the saved ones.
        loadAppsSafe(adapter.getSelectedApps().takeIf { appsLoaded })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_SHOW_SYSTEM_APPS, showSystemApps)
    }

    /**
     * One row of the list; in loadAppsSafe, isSelected sets the starting tick and puts selected
     * apps ahead in the sort.
     */
    data class AppInfo(
        val packageName: String,
        val appName: String,
        val isSelected: Boolean = false
    )
}
