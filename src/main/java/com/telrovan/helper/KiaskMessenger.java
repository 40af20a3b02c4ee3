/*
 * Provides the app-facing entry points of a messaging SDK through a lazily created singleton. It
 * starts and stops the background KiaskService, registers and logs in users against the REST API,
 * opens the SDK's activities, and holds listener lists that other classes read through the
 * getters. Most methods read the shared context from KiaskIntializer and stored state from
 * KiaskData, so the context must be set before any call. The login flag in KiaskData decides
 * whether registration or the business screen comes next. Registration runs createUser and then
 * loginUser asynchronously through Retrofit, and logout tears down notifications, saved data, the
 * XMPP connection, the database and the service in that order.
 */
package com.telrovan.helper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.j256.ormlite.table.TableUtils;
import com.telrovan.KiaskService;
import com.telrovan.activity.AuthActivity;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.activity.MyMessagesActivity;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.XmppConnectionManager;
import com.telrovan.xmpp.callback.UnreadCountListener;
import com.telrovan.xmpp.callback.XmppConnectionCallback;
import com.telrovan.xmpp.callback.XmppMessageCallback;
import com.telrovan.xmpp.callback.StatusListener;
import com.telrovan.exceptions.KiaskException;
import com.telrovan.models.BroadcastUser;
import com.telrovan.models.BroadcastUserWaiting;
import com.telrovan.models.Conversation;
import com.telrovan.models.KiaskMessage;
import com.telrovan.models.LoginResponse;
import com.telrovan.models.RegistrationResponse;
import com.telrovan.models.UpdateResponse;
import com.telrovan.models.UserData;

import java.util.ArrayList;

import org.jivesoftware.smack.ReconnectionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KiaskMessenger {

    /**
     * Filled lazily by getInstance and returned by every later call.
     */
    public static KiaskMessenger mKiaskMessenger = null;
    /**
     * These static lists are shared by all callers. The add methods accept the same listener
     * twice, and ArrayList.remove drops only its first occurrence.
     */
    public static ArrayList<XmppMessageCallback> mCallback = new ArrayList<>();
    /**
     * Only one connection callback is held, and each set replaces the previous one.
     */
    public static XmppConnectionCallback mConnectionCallback;
    public static ArrayList<StatusListener> mStatusCallbacks = new ArrayList<>();
    public static ArrayList<UnreadCountListener> mMessageUnreadCallback = new ArrayList<>();

    public static KiaskMessenger getInstance(){
        if(mKiaskMessenger == null)
            mKiaskMessenger = new KiaskMessenger();
        return mKiaskMessenger;
    }

    /**
     * Saves the user name first, then starts KiaskService. Calling it again while the service runs
     * updates the name and delivers the start intent again.
     */
    public final void connect(String userName){
        KiaskData.getInstance(KiaskIntializer.getContext()).setUserName(userName);
        Intent intent = new Intent(KiaskIntializer.getContext(), KiaskService.class);
        KiaskIntializer.getContext().startService(intent);
    }

    public final void disconnect(){

        // Notifications are switched off before the service is stopped.
        NotificationRegistry.getInstance(KiaskIntializer.getContext()).enabled = false;
        Intent intent = new Intent(KiaskIntializer.getContext(), KiaskService.class);
        KiaskIntializer.getContext().stopService(intent);
    }

    /**
     * Merges only the non-empty arguments into the stored profile, so null or "" keeps the
     * existing value; for example, name "" and phone "555" changes only the phone. The merged
     * profile is saved locally, and only when logged in is it also sent to the server. Note that
     * the raw arguments, not the merged values, are what get sent.
     */
    public final void setUserAttributes(final String name, final String phone, final String email, final String imageUrl, final String latitude, final String longitude){

        if(KiaskIntializer.getContext() == null){
           throw new KiaskException("SDK context not initialized");
        }

        UserData userData = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData();

        // No stored profile yet, so the merge starts from an empty one.
        if(userData == null)
            userData = new UserData();


        if(!TextUtils.isEmpty(name))
            userData.name = name;

        if(!TextUtils.isEmpty(phone))
            userData.phoneNumber = phone;

        if(!TextUtils.isEmpty(email))
            userData.email = email;

        if(!TextUtils.isEmpty(imageUrl))
            userData.profilePic = imageUrl;

        if(!TextUtils.isEmpty(latitude))
            userData.latitude = latitude;

        if(!TextUtils.isEmpty(longitude))
            userData.longitude = longitude;

        KiaskData.getInstance(KiaskIntializer.getContext()).setProfileDetail(userData);

        if(KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus()) {
            updateProfile(name, phone, email, imageUrl, latitude, longitude);
        }
    }

    /**
     * Sends the profile asynchronously. On a "success" status, the server's copy of the user
     * replaces the stored profile and notifications are refreshed. Transport failures and
     * exceptions while handling the body are only logged.
     */
    private void updateProfile(final String name, final String phone, final String email, final String imageUrl, final String latitude, final String longitude){

        TelroVanClient.get().updateProfile(KiaskData.getInstance(KiaskIntializer.getContext()).getAggregatorKey(), KiaskData.getInstance(KiaskIntializer.getContext()).getAggregatorSecret(),
                imageUrl, email, phone, name, latitude, longitude)
                .enqueue(new Callback<UpdateResponse>() {
                    @Override
                    public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {

                        try {

                            if(response != null && response.body() != null ) {
                                // Any status other than exactly "success" leaves the locally
                                // merged profile from setUserAttributes in place.
                                if(response.body().status.equals("success")){
                                    KiaskData.getInstance(KiaskIntializer.getContext()).setProfileDetail(response.body().appUser);

                                    /**
                                     * Refresh the Notifications
                                     */
                                    NotificationRegistry.getInstance(KiaskIntializer.getContext());
                                    // The getInstance call just above discards its result and is
                                    // made only for its effect of obtaining the registry with the
                                    // context before this static refresh.
                                    NotificationRegistry.refresh();
                                }
                            }
                        } catch (Exception e) {
                            TelroVanConstants.logWarning("TelroVan ERROR", e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<UpdateResponse> call, Throwable t) {
                        TelroVanConstants.logWarning("TelroVan ERROR", t.getMessage());
                    }
                });
    }

    /**
     * When logged out, flags a pending profile update and opens AuthActivity; TelroVanClient's
     * re-login reads that flag to push the stored profile. When logged in, it goes straight to the
     * business screen.
     */
    public final void registerUnidentifiedUser(){
        if(!KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus()) {
            KiaskData.getInstance(KiaskIntializer.getContext()).requestProfilePendingUpdate(true);
            Intent mIntent = new Intent(KiaskIntializer.getContext(), AuthActivity.class);
            // Android needs NEW_TASK when an activity is started from a context that is not an
            // Activity.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KiaskIntializer.getContext().startActivity(mIntent);
        } else {
            showBusiness();
        }
    }

    /**
     * Same as registerUnidentifiedUser, but passes the caller's id to AuthActivity as the "userId"
     * extra. When already logged in, the id is ignored and not compared with the stored user.
     */
    public final void registerUserWithUserId(String userId){

        if(!KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus()) {
            KiaskData.getInstance(KiaskIntializer.getContext()).requestProfilePendingUpdate(true);
            Intent mIntent = new Intent(KiaskIntializer.getContext(), AuthActivity.class);
            mIntent.putExtra("userId", userId);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KiaskIntializer.getContext().startActivity(mIntent);
        } else {
            showBusiness();
        }
    }

    /**
     * Throws KiaskException when the context is missing or the user is logged out. loginUser calls
     * it only after setting the login flag, so its check passes there.
     */
    public final void showBusiness(){

        if (KiaskIntializer.getContext() == null) {
            throw new KiaskException("SDK context not initialized");
        }

        if (!KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus()) {
            throw new KiaskException("User not logged in");
        }

        Intent intent = new Intent(KiaskIntializer.getContext(), FindBusinessActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KiaskIntializer.getContext().startActivity(intent);
    }

    /**
     * Same guards as showBusiness, but opens the message list instead.
     */
    public void startMessageScreen() {

        if (KiaskIntializer.getContext() == null) {
            throw new KiaskException("SDK context not initialized");
        }

        if (!KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus()) {
            throw new KiaskException("User not logged in");
        }

        Intent intent = new Intent(KiaskIntializer.getContext(), MyMessagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KiaskIntializer.getContext().startActivity(intent);
    }

    /**
     * Both values are checked before either is stored, so a rejected call changes neither.
     */
    public void setGCMToken(String registrationId, String appId) {

        if (TextUtils.isEmpty(registrationId)) {
            throw new KiaskException("GCM Registration ID cannot be empty or null");
        }

        if (TextUtils.isEmpty(appId)) {
            throw new KiaskException("App ID cannot be empty or null");
        }

        KiaskData.getInstance(KiaskIntializer.getContext()).setDeviceToken(registrationId);
        KiaskData.getInstance(KiaskIntializer.getContext()).setAppId(appId);
    }

    /**
     * The listener stays referenced by the static list until removeXmppMessageCallBack is called
     * with the same object.
     */
    public void setXmppMessageCallBack(XmppMessageCallback callback){
        mCallback.add(callback);
    }

    public void removeXmppMessageCallBack(XmppMessageCallback callback){
        mCallback.remove(callback);
    }

    /**
     * Returns the live list, not a copy, so later adds and removes show up in it.
     */
    public ArrayList<XmppMessageCallback> getXmppMessageCallback(){
        return mCallback;
    }

    public void setXmppConnectionCallBack(XmppConnectionCallback callback){
        mConnectionCallback = callback;
    }

    public XmppConnectionCallback getXmppConnectionCallback(){
        return mConnectionCallback;
    }

    public void setUserStatusCallBack(StatusListener callback){
        mStatusCallbacks.add(callback);
    }

    public ArrayList<StatusListener> getUserStatusCallback(){
        return mStatusCallbacks;
    }

    public void removeUserStatusCallBack(StatusListener callback){
        mStatusCallbacks.remove(callback);
    }

    public void setMessageUnreadCallback(UnreadCountListener callback){
        mMessageUnreadCallback.add(callback);
    }
    public ArrayList<UnreadCountListener> getMessageUnreadCallback(){
        return mMessageUnreadCallback;
    }

    public void removeMessageUnreadCallback(UnreadCountListener callback){
        mMessageUnreadCallback.remove(callback);
    }

    /**
     * The getInstance call is made only for its effect before the static total query.
     */
    public long getUnreadCount(){
        KiaskDatabase.getInstance(KiaskIntializer.getContext());
        return KiaskDatabase.getTotalUnreadCount();
    }

    /**
     * Runs synchronously on the calling thread. logoutAsync performs the same steps on a
     * background thread and then notifies a listener.
     */
    public void logout() {

        try {
            NotificationRegistry.getInstance(KiaskIntializer.getContext()).enabled = false;
            // If clearing data or unregistering throws, the error is printed and the XMPP teardown
            // below still runs.
            try {
                KiaskData.getInstance(KiaskIntializer.getContext()).clearSavedData();
                NotificationRegistry.getInstance(KiaskIntializer.getContext()).unregister();
            } catch (Exception es) {
                es.printStackTrace();
            }
            // Automatic reconnection is turned off first so that Smack's ReconnectionManager does
            // not reopen the connection after the disconnect.
            ReconnectionManager.getInstanceFor(XmppConnectionManager.getConnection()).disableAutomaticReconnection();
            XmppConnectionManager.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The database close and service stop run even if the steps above threw, but only when a
        // database instance is returned.
        if(KiaskDatabase.getInstance(KiaskIntializer.getContext()) != null) {

            KiaskDatabase.getInstance(KiaskIntializer.getContext()).close();
            Intent servIntent = new Intent(KiaskIntializer.getContext(), KiaskService.class);
            KiaskIntializer.getContext().stopService(servIntent);
        }
    }


    /**
     * Result callback for the async registration methods. onSuccess also fires when the user was
     * already logged in.
     */
    public interface LoginStatusListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * Called after Logout finishes its main-thread cleanup, whether or not that cleanup threw.
     */
    public interface LogoutListener {
        public void onLogout();
    }

    /**
     * Splits logout across threads: XMPP and notification teardown run in doInBackground, while
     * the service stop, database close and listener call run on the main thread in onPostExecute.
     */
    public class Logout extends AsyncTask<Void, Void, Void> {

        private LogoutListener mListener;

        public Logout(LogoutListener listener) {
            super();

            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                NotificationRegistry.getInstance(KiaskIntializer.getContext()).enabled = false;

                // If clearSavedData throws, both unregister and the disconnect are skipped. An
                // unregister failure alone does not stop them.
                try {

                    KiaskData.getInstance(KiaskIntializer.getContext()).clearSavedData();
                    try {
                        NotificationRegistry.getInstance(KiaskIntializer.getContext()).unregister();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ReconnectionManager.getInstanceFor(XmppConnectionManager.getConnection()).disableAutomaticReconnection();
                    XmppConnectionManager.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e1) {

                e1.printStackTrace();
            }

            return null;
        }

        /**
         * The listener is told even if stopping the service or closing the database threw.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                KiaskMessenger.getInstance().disconnect();
                KiaskDatabase.getInstance(KiaskIntializer.getContext()).close();
            } catch(Exception e) {
                e.printStackTrace();
            }

            if(mListener != null) {
                mListener.onLogout();
            }

            TelroVanConstants.logInfo(TelroVanConstants.TAG, "******Logged Out********");
        }
    }

    /**
     * A new task is created on each call because an AsyncTask instance can execute only once.
     */
    public void logoutAsync(LogoutListener listener) {

        Logout logout = new Logout(listener);
        logout.execute();
    }

    /**
     * Derives the account id as the MD5 of userId, or of the device id when userId is empty, and
     * passes that value as both of the first two registration fields. Any HTTP response, whatever
     * its status, moves on to loginUser with the same value as name and password. Only a transport
     * failure reports onFailure and shows a toast.
     */
    private void createUser(String userId, final LoginStatusListener iListener) {

        TelephonyManager telephonyManager = (TelephonyManager) KiaskIntializer.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // For example, registerUnidentifiedUserAsync passes "", so the device id is hashed. A
        // non-empty id such as "u1" is hashed instead, giving the same value that
        // registerUserWithUserIdAsync compares against the stored username.
        final String aUserId = (!TextUtils.isEmpty(userId)) ?
                APIHelper.generateMd5(userId) :
                APIHelper.generateMd5(telephonyManager.getDeviceId());

        TelroVanClient.get().registration(KiaskData.getInstance(KiaskIntializer.getContext()).getAggregatorKey(), KiaskData.getInstance(KiaskIntializer.getContext()).getAggregatorSecret(),
                aUserId, aUserId, "", "", "ANDROID")
                .enqueue(new Callback<RegistrationResponse>() {
                    @Override
                    public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                        try {
                            loginUser(aUserId, aUserId, iListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                        try {

                            if (iListener != null) {
                                iListener.onFailure();
                            }

                            new KiaskMessageHandler().showToast("Failed to create user", KiaskIntializer.getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * When the response has a body, the listener hears onSuccess before the login flag, user name,
     * token and profile are stored, so a listener reading KiaskData at that moment still sees the
     * old state. Retrofit leaves the body null for non-2xx codes, so a 401, for example, reaches
     * onFailure through the else branch without a toast.
     */
    private void loginUser(final String iUserName, String password, final LoginStatusListener iListener) {

        TelroVanClient.get().login(iUserName, password)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        try {
                            if (response != null && response.body() != null) {

                                if (iListener != null) {
                                    iListener.onSuccess();
                                }

                                KiaskData.getInstance(KiaskIntializer.getContext()).setLoginStatus(true);
                                KiaskData.getInstance(KiaskIntializer.getContext()).setUserName(iUserName);
                                KiaskData.getInstance(KiaskIntializer.getContext()).setToken(response.body().access_token);
                                KiaskData.getInstance(KiaskIntializer.getContext()).setProfileDetail(response.body().appUser);

                                // The login flag was set just above, so showBusiness's login check
                                // passes.
                                showBusiness();
                            } else if (iListener != null) {
                                iListener.onFailure();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        try {

                            if (iListener != null) {
                                iListener.onFailure();
                            }

                            new KiaskMessageHandler().showToast("Failed to authenticate user", KiaskIntializer.getContext());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A logged-out user is registered with an empty id, so createUser falls back to the device id.
     */
    public final void registerUnidentifiedUserAsync(LoginStatusListener listener) {
        if(!KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus()) {
            createUser("", listener);
        } else {

            if (listener != null) {
                listener.onSuccess();
            }

            showBusiness();
        }
    }

    /**
     * Reuses the session when logged in and either no profile is stored or the stored username
     * equals the hash of userId. For example, being logged in as md5("u1") and calling with "u2"
     * takes the else branch. That branch empties five local tables and the saved data before
     * registering, so the previous user's messages are gone even if registration then fails.
     */
    public final void registerUserWithUserIdAsync(String userId, LoginStatusListener listener){

        String aUserId = APIHelper.generateMd5(userId);

        if(KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus() &&
                (KiaskData.getInstance(KiaskIntializer.getContext()).getUserData() == null ||  KiaskData.getInstance(KiaskIntializer.getContext()).getUserData().username.equals(aUserId))) {

            if (listener != null) {
                listener.onSuccess();
            }

            showBusiness();

        } else {


            // If clearing any table throws, the error is printed, the remaining tables in the try
            // are skipped, and clearSavedData and createUser still run.
            KiaskDatabase kiaskDatabase = KiaskDatabase.getInstance(KiaskIntializer.getContext());

            try {
                TableUtils.clearTable(kiaskDatabase.getConnectionSource(), Conversation.class);
                TableUtils.clearTable(kiaskDatabase.getConnectionSource(), KiaskMessage.class);
                TableUtils.clearTable(kiaskDatabase.getConnectionSource(), UserData.class);

                TableUtils.clearTable(kiaskDatabase.getConnectionSource(), BroadcastUser.class);
                TableUtils.clearTable(kiaskDatabase.getConnectionSource(), BroadcastUserWaiting.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            KiaskData.getInstance(KiaskIntializer.getContext()).clearSavedData();
            // The raw id is passed here, and createUser hashes it again to the same aUserId.
            createUser(userId, listener);
        }
    }
}
