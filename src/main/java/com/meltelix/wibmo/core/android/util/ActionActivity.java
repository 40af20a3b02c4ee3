package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.os.Bundle;

import com.meltelix.wibmo.core.android.slide.SlideActionHandler;

/**
 * Target of the notification taps (NotificationUtil, SavedNotificationActivity): runs the slide
 * action named by the ACTION_ID and ACTION_DATA extras, then closes.
 */
public class ActionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int actionId = getIntent().getIntExtra("ACTION_ID", 0);
        String actionData = getIntent().getStringExtra("ACTION_DATA");
        if (actionId != 0) {
            SlideActionHandler.handleSlideAction(this, actionId, actionData, null);
        }
        finish();
    }
}
