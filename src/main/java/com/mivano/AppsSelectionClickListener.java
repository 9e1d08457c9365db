/*
 * Dispatches clicks from AppsSelectionActivity's views to its static handlers, with the id fixed
 * at construction choosing which one runs. The activity and the clicked view are passed on
 * unchanged.
 */
package com.mivano;

import android.view.View;

public final class AppsSelectionClickListener implements View.OnClickListener {

    public final int id;

    public final AppsSelectionActivity activity;

    public AppsSelectionClickListener(AppsSelectionActivity appsSelectionActivity, int id) {
        this.id = id;
        this.activity = appsSelectionActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 3 map to clear-all, save, select-all and the system-apps toggle. Any other
        // value, such as 4, reaches the toolbar navigation handler, so an unexpected id acts as
        // navigation and is never ignored.
        switch (this.id) {
            case 0:
                AppsSelectionActivity.onClearAllClick(this.activity, view);
                return;
            case 1:
                AppsSelectionActivity.onSaveClick(this.activity, view);
                return;
            case 2:
                AppsSelectionActivity.onSelectAllClick(this.activity, view);
                return;
            case 3:
                AppsSelectionActivity.onToggleSystemAppsClick(this.activity, view);
                return;
            default:
                AppsSelectionActivity.onToolbarNavigationClick(this.activity, view);
                return;
        }
    }
}
