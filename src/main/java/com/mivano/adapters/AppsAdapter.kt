/*
 * Shows installed apps as switchable rows and tracks which package names are selected. The full
 * list lives in allItems, and each change to the data, the filter or a switch goes through
 * applyVisibleList. That method re-sorts the full list, derives the visible items list from the
 * current query and refreshes the whole RecyclerView. Row switches map a visible position back to
 * the full list by package name, so selections survive filtering. getSelectedApps reads the full
 * list, so apps hidden by the filter still count.
 */
package com.mivano.adapters

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mivano.AppsSelectionActivity
import com.mivano.databinding.ItemAppBinding

class AppsAdapter(
    private val context: Context
) : RecyclerView.Adapter<AppsAdapter.ViewHolder>() {
    
    /**
     * Master list that holds all selection state; entries are replaced with copies, never changed
     * in place.
     */
    private var allItems = mutableListOf<AppsSelectionActivity.AppInfo>()
    /**
     * Visible snapshot used for binding and positions; rebuilt by every applyVisibleList call.
     */
    private var items = listOf<AppsSelectionActivity.AppInfo>()
    /**
     * Kept lowercased by filter(); an empty value shows everything.
     */
    private var filterQuery = ""

    /** Выбранные в первую очередь, внутри секций — по имени (без учёта регистра). */
    private val selectionFirstOrder = compareByDescending<AppsSelectionActivity.AppInfo> { it.isSelected }
        .thenBy { it.appName.lowercase() }

    /**
     * Selected apps go first, then by name, so toggling a switch moves its row into the other
     * section on the next refresh.
     */
    private fun applyVisibleList() {
        allItems.sortWith(selectionFirstOrder)
        items = if (filterQuery.isEmpty()) {
            allItems.toMutableList()
        } else {
            allItems.filter {
                // Matching is a case-insensitive substring test on name or package; for example,
                // the query "map" matches the package "com.x.maps".
                it.appName.lowercase().contains(filterQuery) ||
                        it.packageName.lowercase().contains(filterQuery)
            }.sortedWith(selectionFirstOrder).toMutableList()
        }
        notifyDataSetChanged()
    }

    fun submitList(list: List<AppsSelectionActivity.AppInfo>) {
        allItems = list.toMutableList()
        applyVisibleList()
    }

    fun filter(query: String) {
        filterQuery = query.lowercase()
        applyVisibleList()
    }

    /**
     * Keeps the current query, so a filtered view stays filtered after the reset.
     */
    fun clearAll() {
        for (i in allItems.indices) {
            allItems[i] = allItems[i].copy(isSelected = false)
        }
        applyVisibleList()
    }

    fun selectAll() {
        for (i in allItems.indices) {
            allItems[i] = allItems[i].copy(isSelected = true)
        }
        applyVisibleList()
    }
    
    /**
     * Taken from allItems, not the filtered view; a package listed twice yields one entry.
     */
    fun getSelectedApps(): Set<String> {
        return allItems.filter { it.isSelected }.map { it.packageName }.toSet()
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
    
    override fun getItemCount(): Int = items.size
    
    inner class ViewHolder(private val binding: ItemAppBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: AppsSelectionActivity.AppInfo) {
            binding.tvAppName.text = item.appName
            binding.tvPackageName.text = item.packageName

            val pm = context.packageManager
            try {
                // Uses the default system icon when the package is not installed.
                val icon = pm.getApplicationIcon(item.packageName)
                binding.ivAppIcon.setImageDrawable(icon)
            } catch (e: PackageManager.NameNotFoundException) {
                binding.ivAppIcon.setImageResource(android.R.drawable.sym_def_app_icon)
            }

            // Detach the old listener first, or setting isChecked on a recycled row would fire it
            // for the previous item.
            binding.switchSelected.setOnCheckedChangeListener(null)
            binding.switchSelected.isChecked = item.isSelected
            binding.switchSelected.setOnCheckedChangeListener { _, isChecked ->
                val pos = layoutPosition
                // Skip events whose position is not yet laid out or no longer inside the current
                // visible list.
                if (pos == RecyclerView.NO_POSITION || pos < 0 || pos >= items.size) return@setOnCheckedChangeListener
                val pkg = items[pos].packageName
                val idx = allItems.indexOfFirst { it.packageName == pkg }
                if (idx >= 0) allItems[idx] = allItems[idx].copy(isSelected = isChecked)
                applyVisibleList()
            }
        }
    }
}
