/*
 * Routes a click on an app-update dialog button to one of two AppUpdateDialogHelper actions. It
 * passes along the update details, the dialog and the button index it received. type picks the
 * action, and that choice also fixes which class target must be.
 */
package com.mivano.utils;

import android.content.DialogInterface;

import com.mivano.data.models.AppUpdateResponse;

import androidx.appcompat.app.AppCompatActivity;

public final class AppUpdateClickListener implements DialogInterface.OnClickListener {
    // 0: target is the host screen; otherwise target is the PreferencesManager
    public final int type;
    public final Object target;
    public final AppUpdateResponse update;

    public AppUpdateClickListener(Object target, AppUpdateResponse update, int type) {
        this.type = type;
        this.target = target;
        this.update = update;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0:
                // A ClassCastException is thrown here if type is 0 but target is not an
                // AppCompatActivity.
                AppUpdateDialogHelper.openUpdateLink((AppCompatActivity) this.target, this.update, dialog, which);
                return;
            default:
                // Every nonzero type reaches this branch, negative values included, so target must
                // then be a PreferencesManager or the cast throws.
                AppUpdateDialogHelper.dismissUpdateVersion((PreferencesManager) this.target, this.update, dialog, which);
                return;
        }
    }
}
