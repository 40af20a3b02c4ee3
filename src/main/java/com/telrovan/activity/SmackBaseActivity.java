/*
 * Base activity that ties the XMPP connection to the screen's lifecycle. onCreate connects the
 * messenger for the stored user and sets up a HomeWatcher. Each onResume binds to KiaskService and
 * starts watching; each onPause stops watching and unbinds, so binds and unbinds come in pairs.
 * Once bound, automatic reconnection is turned on and the service connects if needed. Pressing or
 * long-pressing Home, or destroying the task's root activity, marks the connection inactive in
 * NotificationRegistry, disconnects and turns reconnection off.
 */
package com.telrovan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.telrovan.KiaskService;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.XmppConnectionManager;
import com.telrovan.helper.HomeWatcher;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.helper.TelroVanConstants;

import org.jivesoftware.smack.ReconnectionManager;

public class SmackBaseActivity extends AppCompatActivity {

    /**
     * Set once the binding completes, so it is only available after onServiceConnected has run.
     */
    public KiaskService kiaskService;
    public HomeWatcher homeWatcher;
    /**
     * True from onServiceConnected until onServiceDisconnected.
     */
    boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate, because onResume and onPause use homeWatcher
        // without a null check.
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(homePressedListener);

        // Looks up the username in KiaskData's stored user data and passes it to KiaskMessenger.
        KiaskMessenger.getInstance().connect(KiaskData.getInstance(KiaskIntializer.getContext()).getUserData().username);
    }

    /**
     * Home press and long press do the same teardown; the connection stays down until a later bind
     * re-enables reconnection and calls connectXmpp.
     */
    HomeWatcher.OnHomePressedListener homePressedListener = new HomeWatcher.OnHomePressedListener() {
        @Override
        public final void onHomePressed() {
            TelroVanConstants.logVerbose("BaseSmackConnectionActivity", "HomePressed");
            NotificationRegistry.getInstance(KiaskIntializer.getContext()).connectionActive = false;
            XmppConnectionManager.getConnection().disconnect();
            ReconnectionManager.getInstanceFor(XmppConnectionManager.getConnection()).disableAutomaticReconnection();
        }

        @Override
        public final void onHomeLongPressed() {
            TelroVanConstants.logVerbose("BaseSmackConnectionActivity", "HomeLongPressed");
            NotificationRegistry.getInstance(KiaskIntializer.getContext()).connectionActive = false;
            XmppConnectionManager.getConnection().disconnect();
            ReconnectionManager.getInstanceFor(XmppConnectionManager.getConnection()).disableAutomaticReconnection();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the binder is a KiaskService.LocalBinder; any other binder type throws
            // ClassCastException here.
            KiaskService.LocalBinder binder = (KiaskService.LocalBinder) service;
            kiaskService = binder.getService();
            serviceBound = true;

            // Reconnection is turned back on here because the Home handlers and onDestroy turn it
            // off; without this, returning after Home would leave it off.
            ReconnectionManager.getInstanceFor(XmppConnectionManager.getConnection()).enableAutomaticReconnection();

            // The service is asked to connect only when the shared connection is down, so resuming
            // while still connected does not reconnect.
            if (!XmppConnectionManager.getConnection().isConnected()) {
                kiaskService.connectXmpp();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        TelroVanConstants.logVerbose("BaseSmackConnectionActivity", "OnPause");
        homeWatcher.stopWatch();

        // Matches the bindService in onResume; unbinding without a prior bind would throw
        // IllegalArgumentException, which the pause-after-resume order prevents.
        unbindService(serviceConnection);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, KiaskService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        homeWatcher.startWatch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown runs only when this is the task's root activity, so finishing an activity
        // stacked above the root leaves the connection alone.
        if (isTaskRoot()) {
            try {
                TelroVanConstants.logVerbose("BaseSmackConnectionActivity IsTaskRoot", "yes");
                NotificationRegistry.getInstance(KiaskIntializer.getContext()).connectionActive = false;
                XmppConnectionManager.getConnection().disconnect();
                ReconnectionManager.getInstanceFor(XmppConnectionManager.getConnection()).disableAutomaticReconnection();

            } catch (Exception e) {
                // Any failure during teardown is printed, so it does not escape onDestroy.
                e.printStackTrace();
            }
        }

        TelroVanConstants.logVerbose("BaseSmackConnectionActivity", "onDestroy");

    }

}
