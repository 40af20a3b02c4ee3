/*
 * Keeps the shared XMPP connection logged in while the service runs. Each start checks the stored
 * user, starts a looper thread that installs a Handler on NotificationRegistry, and, when the
 * connection is down, connects and logs in on a background AsyncTask. onDestroy disconnects the
 * shared connection and then quits that looper. Bound clients reach the running instance through
 * LocalBinder, and setUsers passes a non-empty user list on to NotificationRegistry.
 */
package com.telrovan;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.XmppConnectionManager;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.UserData;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class KiaskService extends Service {

    public static String TAG = "KiaskService";
    private final IBinder binder = new LocalBinder();
    /**
     * Created lazily by connectXmpp and kept for the service's life; onDestroy reads its looper to
     * stop it.
     */
    public ReadQueueThread queueThread;


    @Override
    public void onCreate() {
        super.onCreate();

        TelroVanConstants.logInfo(TAG, "Service Called");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TelroVanConstants.logInfo(TAG, "onStartCommand");
        try {
            // Stored user data with an empty username leaves nothing to log in with, so the
            // service stops itself; null user data does not take this branch and goes on to
            // connect.
            if (KiaskData.getInstance(KiaskIntializer.getContext()).getUserData() != null && TextUtils.isEmpty(KiaskData.getInstance(KiaskIntializer.getContext()).getUserData().username)) {
                Intent intentService = new Intent(KiaskIntializer.getContext(), KiaskService.class);
                stopService(intentService);
                return START_NOT_STICKY;
            }
            connectXmpp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception from the checks or the connection start is printed; the service asks not
        // to be recreated after being killed in either case.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            XmppConnectionManager.getConnection().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The looper is only set once run has reached Looper.myLooper, so it can still be null if
        // the thread has not got that far.
        if (queueThread != null && queueThread.looper != null) {
            queueThread.looper.quit();
        }

        try {
            TelroVanConstants.logInfo(TAG, "OnDestroy()");
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public final void connectXmpp() {
        if (queueThread == null) {
            queueThread = new ReadQueueThread();
        }

        // The thread is started only when it is not already running.
        if (!queueThread.isAlive()) {
            queueThread.start();
        }
        if (!XmppConnectionManager.getConnection().isConnected()) {
            // From Honeycomb on, AsyncTask.execute runs tasks one after another on a single
            // thread, so the thread pool executor keeps the login from waiting behind other tasks.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ConnectTask().execute();
            }
        } else {
            TelroVanConstants.logVerbose("KiaskService Xmpp SMACK", "Already Connected");
        }
    }

    /**
     * Raw AsyncTask whose background result is always null; it only logs when done.
     */
    public final class ConnectTask extends AsyncTask {

        @Override
        protected void onPostExecute(Object aVoid) {
            TelroVanConstants.logInfo("KiaskService Smack", "onPostExecuted()");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return connect();
        }

        private Void connect() {
            try {
                TelroVanConstants.logInfo("KiaskService Smack", "connect()");
                NotificationRegistry mNotificationRegistry = NotificationRegistry.getInstance(getApplicationContext());
                // The listener is attached before connect so the registry sees the connection
                // events from this attempt.
                XmppConnectionManager.getConnection().addConnectionListener(mNotificationRegistry.connectionListener);

                TelroVanConstants.logInfo("ConnectionUtils", "Xmpp connect");
                try {
                    // The registry prepares the connection before connect is called on it.
                    NotificationRegistry.prepareConnection();
                    XmppConnectionManager.getConnection().connect();
                    // The username doubles as the login password
                    mNotificationRegistry.username = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData().username;
                    mNotificationRegistry.password = mNotificationRegistry.username;
                    TelroVanConstants.logInfo("Xmpp Data", "Logging in");
                    // Logs in with the resource "android".
                    XmppConnectionManager.getConnection().login(mNotificationRegistry.username, mNotificationRegistry.password,"android");
                } catch (SmackException.AlreadyConnectedException | SmackException.AlreadyLoggedInException e) {
                    TelroVanConstants.logWarning("ConnectionUtils", "Already Connected or Logged In");
                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (SmackException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception r) {
                r.printStackTrace();
            }

            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * An empty list is ignored. getInstance runs first so the registry exists before the static
     * updateUsers call.
     */
    public static void setUsers(ArrayList<UserData> userDatas) {
        if (userDatas.size() > 0) {
            NotificationRegistry.getInstance(KiaskIntializer.getContext());
            NotificationRegistry.updateUsers(userDatas);
        }
    }

    public final class ReadQueueThread extends Thread {
        /**
         * Volatile because run writes it on the readQueue thread while onDestroy reads it on the
         * main thread.
         */
        private volatile Looper looper;

        @Override
        public final void run() {
            setName("readQueue");
            Looper.prepare();
            looper = Looper.myLooper();

            // Created after Looper.prepare, so this Handler is bound to this thread's looper and
            // messages sent to it run here; it reads msg.obj and does nothing more.
            NotificationRegistry.getInstance(getApplicationContext()).handler = new Handler() {

                @Override
                public final void handleMessage(Message msg) {
                    Object input = msg.obj;
                }
            };

            // Blocks this thread until onDestroy calls quit on the looper.
            Looper.loop();
        }
    }

    public final class LocalBinder extends Binder {

        public KiaskService getService() {
            return KiaskService.this;
        }
    }
}
