package com.mivano;

import e.n_2;

public final class InfoMainResultListener implements b.c_2 {

    public final int id;

    public final n_2 activity;

    public InfoMainResultListener(n_2 activity, int i) {
        this.id = i;
        this.activity = activity;
    }

    @Override // b.c_2
    public final void a(Object obj) {
        // The id fixes the cast: 0 needs an InfoActivity, other ids a MainActivity. A mismatch
        // throws ClassCastException when the result arrives.
        switch (this.id) {
            case 0:
                InfoActivity.handleVpnPermissionResult((InfoActivity) this.activity, (b.b_2) obj);
                return;
            default:
                MainActivity.onVpnPermissionResult((MainActivity) this.activity, (b.b_2) obj);
                return;
        }
    }
}
