package com.mivano;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {

    public final int id;

    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int id) {
        this.id = id;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Case order does not follow handler names: 3 calls the first setup handler, 5 the second,
        // 0 the third, 2 the fourth, 4 the fifth, and 1 handleSetupClick. Ids 6 and 7, and every
        // other value, go to the three announcement-banner handlers.
        switch (this.id) {
            case 0:
                MainActivity.onSetupClickThird(this.activity, view);
                return;
            case 1:
                MainActivity.handleSetupClick(this.activity, view);
                return;
            case 2:
                MainActivity.onSetupClickFourth(this.activity, view);
                return;
            case 3:
                MainActivity.onSetupClickFirst(this.activity, view);
                return;
            case 4:
                MainActivity.onSetupClickFifth(this.activity, view);
                return;
            case 5:
                MainActivity.onSetupClickSecond(this.activity, view);
                return;
            case 6:
                MainActivity.handleAnnouncementBanner(this.activity, view);
                return;
            case 7:
                MainActivity.onAnnouncementBannerClick(this.activity, view);
                return;
            default:
                MainActivity.handleAnnouncementBannerClick(this.activity, view);
                return;
        }
    }
}
