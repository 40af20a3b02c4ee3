package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.main.MainActivity;

/**
 * Target of the notification taps (NotificationUtil, SavedNotificationActivity): runs the slide
 * action named by the ACTION_ID and ACTION_DATA extras (0 opens MainActivity, as in GcmHandler), then
 * closes.
 */
public class ActionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int actionId = getIntent().getIntExtra("ACTION_ID", 0);
        String actionData = getIntent().getStringExtra("ACTION_DATA");
        if (actionId != 0) {
            SlideActionHandler.handleSlideAction(this, actionId, actionData, null);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
