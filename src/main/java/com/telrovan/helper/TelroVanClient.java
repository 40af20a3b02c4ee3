/*
 * Builds and holds the single Retrofit API used by the SDK. An OkHttp interceptor adds a bearer
 * token from KiaskData to every request and, on a 401, starts a background re-login using the
 * stored username as both name and password. callRestClient must run after BASE_URL is set and
 * before get(), which returns null until then. The re-login stores the new token and then either
 * pushes a pending profile update or saves the server's profile. An AtomicBoolean keeps
 * overlapping 401s from starting more than one login at a time.
 */
package com.telrovan.helper;

import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.models.LoginResponse;
import com.telrovan.models.UpdateResponse;
import com.telrovan.models.UserData;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A Rest Client for this API
 *
 */
public class TelroVanClient {

    /**
     * Read only when setupRestClient runs, so changing it afterwards has no effect until
     * callRestClient is called again.
     */
    public static String BASE_URL = "";
    private static API api;
    /**
     * True while a re-login request is in flight. Both callbacks clear it.
     */
    private static final AtomicBoolean loginInProgress = new AtomicBoolean(false);

    /**
     * Each call builds a new client and replaces api. Calls already created keep using the old
     * client.
     */
    public static void callRestClient() {
        setupRestClient();
    }

    private TelroVanClient() {
        // prevent instantiation
    }

    private static void setupRestClient() {
        // set up logging interceptor
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // At level NONE, the logging interceptor passes traffic through without writing any of it.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
                // OkHttp will not silently retry after a connection failure, so such errors reach
                // the callers' onFailure.
                builder.retryOnConnectionFailure(false);

        builder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                okhttp3.Response response;

                // The token is read on every request, so a token stored by a re-login applies to
                // the next request. "Connection: close" stops connections from being kept for
                // reuse.
                Request.Builder builder = request.newBuilder()
                        .header("Connection", "close")
                        .header(TelroVanConstants.AUTHORIZATION_HEADER_NAME, TelroVanConstants.AUTHORIZATION_TOKEN_PREFIX
                                + KiaskData.getInstance(KiaskIntializer.getContext()).getToken());

                response = chain.proceed(builder.method(request.method(), request.body()).build());

                // on an expired token, log in again with the stored user name
                if(response.code() == 401) {
                    // The username doubles as the password, matching createUser, which logs in
                    // with the same hash for both.
                    String user = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData().username;
                    loginUser(user,user);
                }

                // The 401 response is still returned unchanged. The request is not retried, and
                // the new token affects only later requests.
                return response;
            }
        });


        // set up client
        final OkHttpClient client = builder
                .addInterceptor(loggingInterceptor)
                .build();


        // set up specific converters
        final GsonConverterFactory converterFactory = GsonConverterFactory.create();


        // set up REST adapter
        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(converterFactory);


        // retrieve the API
        final Retrofit retrofit = retrofitBuilder.build();
        api = retrofit.create(API.class); // retrieve the API
    }

    /**
     * Get the retrofit enabled Rest Client for this API
     * @return - the API instance
     */
    public static API get() {
        // Null until callRestClient has run.
        return api;
    }

    private static void loginUser(final String iUserName, String password){

        // compareAndSet lets exactly one caller through while the flag is false; the rest return
        // at once, so a burst of 401s yields one login.
        if (!loginInProgress.compareAndSet(false, true)) {
            return;
        }
        get().login(iUserName, password)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        // Cleared before the body is handled, so a later 401 can start a new login
                        // even if handling throws.
                        loginInProgress.set(false);
                        try {
                            if (response != null && response.body() != null) {


                                KiaskData.getInstance(KiaskIntializer.getContext()).setLoginStatus(true);
                                KiaskData.getInstance(KiaskIntializer.getContext()).setUserName(iUserName);
                                KiaskData.getInstance(KiaskIntializer.getContext()).setToken(response.body().access_token);

                                // A pending update, set by registerUnidentifiedUser or
                                // registerUserWithUserId, sends the locally stored profile, and
                                // updateProfile later saves the server's copy. Otherwise the
                                // profile from the login response is stored directly.
                                if(KiaskData.getInstance(KiaskIntializer.getContext()).getRequestPendingUpdate()){
                                    UserData userData = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData();
                                    updateProfile(userData.name, userData.phoneNumber, userData.email, userData.profilePic,  userData.latitude, userData.longitude);
                                } else {

                                    KiaskData.getInstance(KiaskIntializer.getContext()).setProfileDetail(response.body().appUser);

                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        loginInProgress.set(false);
                    }
                });
    }

    /**
     * Same as KiaskMessenger's updateProfile, except that success also clears the pending-update
     * flag, so later re-logins store the login response's profile instead.
     */
    private static void updateProfile(final String name, final String phone, final String email, final String imageUrl, final String latitude, final String longitude){

        get().updateProfile(KiaskData.getInstance(KiaskIntializer.getContext()).getAggregatorKey(), KiaskData.getInstance(KiaskIntializer.getContext()).getAggregatorSecret(),
                imageUrl, email, phone, name, latitude, longitude)
                .enqueue(new Callback<UpdateResponse>() {
                    @Override
                    public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {

                        try {

                            if(response != null && response.body() != null ) {
                                if(response.body().status.equals("success")){
                                    KiaskData.getInstance(KiaskIntializer.getContext()).requestProfilePendingUpdate(false);
                                    KiaskData.getInstance(KiaskIntializer.getContext()).setProfileDetail(response.body().appUser);

                                    /**
                                     * Refresh the Notifications
                                     */
                                    NotificationRegistry.getInstance(KiaskIntializer.getContext());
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
}
