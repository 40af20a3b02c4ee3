/*
 * Keeps the signed-in user's session in static fields and in SharedPreferences, and serves it to
 * the rest of the app. onLoginSuccess fills the session from a LoginResponse: the auth token, user
 * id, bank accounts, force action and any device or phone verification request. resolveBankAccount
 * then picks the active program, and through setProgramId that choice also sets the idle timeout
 * that getAuthToken enforces. Transaction history lives in memory and in the private file
 * "history_cache", whose header of user id, program id and activity time is checked before the
 * cached list is used. clearSession drops in-memory state, clearUserData wipes disk caches and
 * stored proofs, and saveAuthInfo with restoreAuthInfo carry a login through a single preference
 * string. Only fetchSalt is synchronized; every other static field is read and written without
 * locking.
 */
package com.meltelix.wibmo.core;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.prefs.PrefsEditorHolder;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.LoginResponse;
import com.meltelix.wibmo.backend.pojo.PCAccount;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.util.AppStatusChecker;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.ExpoBackOffStore;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.UnClaimedFunds;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.core.pojo.UserWibmoAccount;
import com.meltelix.wibmo.core.pojo.VerifyNewDeviceReq;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneReq;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.exmodules.billpay.RechargeAmountActivity;
import com.meltelix.wibmo.exmodules.billpay.pojo.RechargePlans;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.wallet.WalletFundApi;
import com.meltelix.wibmo.wallet.SourceOfFundRepository;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import retrofit2.Call;
import retrofit2.Response;

public final class UserSession {

    /**
     * Program definitions keyed by program id. setProgramMap replaces the whole map, and
     * getProgramById, selectBankAccount, getUserPrograms and getThemeActivityClass read from it.
     */
    private static Map<String, WibmoProgram> programMap;
    private static List<WibmoProgram> programList;

    /**
     * Idle timeout for the auth token in milliseconds, one hour at start. setProgramId replaces it
     * with 20 or 60 minutes, and getAuthToken compares it with the time since the token was last
     * used.
     */
    private static int authIntervalMs = 60 * 60 * 1000;
    /**
     * Maximum age of a cached salt in seconds; only fetchSalt reads it.
     */
    private static int authIntervalDefault = 3 * 60; //180

    /**
     * Shared parser and Gson taken from ServiceApiClient; throwOnFailedJson uses this Gson to read
     * the status fields as strings.
     */
    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();
    private static com.google.gson.Gson gson = ServiceApiClient.getGson();

    // mutable session fields
    private static String appType = null;
    /**
     * setAuthToken writes the token, authTokenTime and lastAuthUsed together. A time of 0 means no
     * token is held, and each successful getAuthToken call moves lastAuthUsed forward.
     */
    private static String authToken = null;
    private static long authTokenTime = 0;
    private static long lastAuthUsed = 0;
    /**
     * Only stored and cleared through its accessors and clearSession; the token expiry check does
     * not read it.
     */
    private static long lastActivity = 0;
    private static String userId  = null;
    private static String lastSelectedProgram = null;

    private static String lastLoginTime = null;
    private static String fullName = null;
    private static String accessDataType = null;
    /**
     * Starts at "0" so that the Long.parseLong comparison in onLoginSuccess has a number before
     * setBankListUpdateTime is ever called.
     */
    private static String bankListUpdateTime = "0";
    /**
     * Number of accounts in the last login response, the parsed accounts, and a map of those
     * accounts by program id that setUserBankAccounts rebuilds.
     */
    private static int userBankAcCount;
    private static List<UserWibmoAccount> userBankAccounts;
    private static Map<String, UserWibmoAccount> bankAccountMap = new HashMap<String, UserWibmoAccount>();
    /**
     * Selected program and its account number, set together by selectBankAccount; setting
     * programId through setProgramId also changes the auth timeout.
     */
    private static String programId;
    private static String pcAccountNumber;
    private static String walletId;
    private static String availableBalance;
    private static String cashBalance;

    /**
     * txnHistory is the list last read from or written to the disk cache. refreshHistory is raised
     * by the cache readers when the cached list is out of date and is lowered only through
     * setRefreshHistory.
     */
    private static List<Credentials> linkedCards = null;
    private static String historyActivityTime;
    private static String historyActivity;
    private static List<WibmoTxn> txnHistory = null;
    private static boolean historyCacheFresh = true;
    private static boolean refreshHistory = false;

    private static String currencyAlfCode;
    /**
     * Salt cached by fetchSalt together with the time it was fetched; clearSalt zeroes both so
     * that the next fetchSalt call goes to the server.
     */
    private static String salt;
    private static long saltTime;

    private static String currencyText;
    private static String numericCurrencyCode;
    private static String inflowUpdateTime;
    private static String outflowUpdateTime;
    private static String userSfLastUpdatedTime;
    private static String userDfLastUpdatedTime;
    private static Map<String, String> params;

    private static boolean gcmRegistered;

    private static long unClaimedFundsCount;
    public static int p2MerchantStatus;
    private static List<UnClaimedFunds> unClaimedFunds;
    /**
     * Force action code from a forced login response. The value 21 makes onLoginSuccess build a
     * VerifyNewDeviceReq, and checkWalletAccount skips its checks for 21 and 22.
     */
    private static long forceAction;
    private static String forceActionMsg;
    private static boolean pendingFlag;
    private static boolean reminderPending = false;

    /**
     * Rebuilt on each onLoginSuccess call; when set, each carries the response's temporary login
     * token.
     */
    private static VerifyNewDeviceReq verifyNewDeviceReq = null;
    private static VerifyNewPhoneReq verifyNewPhoneReq = null;
    private static String appUpdateUrl = null;
    private static boolean deviceTrusted;
    private static String currentTrustedPhone;
    private static String simProofValidationStatus;
    private static boolean simValidationEnabled = true;
    /**
     * Used until a login response supplies its own comma-separated list.
     */
    private static String simValidationPhoneNumbers = "+919220092200,+919243762535";
    private static List<String> usersMobile;
    /**
     * Maps a preference key to the older key it was stored under in "UserData"; migrateSharedPref
     * falls back to it when the new key holds nothing.
     */
    private static Map<String, String> legacyKeyMap = new HashMap<String, String>(4);
    private static boolean hostDown;
    private static LoginResponse loginResponse;
    private static PCAccount pcAccount;
    private static String customerIdSetStatus = "";
    private static String customerId = "";
    /**
     * Raw maps from a code to a display label, filled once by initTxnLabels and read by
     * getTxnLabel.
     */
    private static HashMap txnTypeLabels;
    private static HashMap txnFilterLabels;

    static {
        // "FULL_NAME" maps to itself, so its legacy lookup repeats the first read; only the other
        // three keys have a different older name.
        legacyKeyMap.put("FULL_NAME", "FULL_NAME");
        legacyKeyMap.put("DEFAULT_MOBILE", "default_mobile");
        legacyKeyMap.put("DEFAULT_EMAIL", "default_email");
        legacyKeyMap.put("USER_NAME", "username");
        // Both start empty rather than null, so getProgramById returns null instead of failing
        // before any program list is loaded.
        programMap = new HashMap<String, WibmoProgram>();
        programList = new ArrayList<WibmoProgram>();
    }

    /**
     * This method loads the user bitmap.
     *
     * @param context
     * @return image Uri that can be used to load user image.
     */
    public static Uri getUserPicUri(Context context) {
        // Returns null when the context is null, when nothing is stored, or when reading fails.
        // Failures are logged and reported to Bugsnag, not thrown.
        Uri uri = null;
        if (context != null) {
            try {
                SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
                String userPicPath = sp.getString("userPicUri", null);
                if (userPicPath != null) {
                    uri = Uri.parse(userPicPath);
                }
            } catch (Throwable t) {
                Log.w("UserSession", "Error: " + t);
                com.bugsnag.android.Bugsnag.notify(t);
            }
        }
        return uri;
    }

    /**
     * This method saves the user bitmap.
     *
     * @param context
     * @param uri image Uri that can be used to load user image.
     */
    public static void setUserPicUri(Context context, Uri uri) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE).edit();
            if (uri != null) {
                editor.putString("userPicUri", uri.toString());
            } else {
                // On Android SharedPreferences a null value in putString works like remove, so
                // clearing the picture deletes the key.
                editor.putString("userPicUri", null);
            }
            editor.commit();
        } catch (Throwable t) {
            Log.w("UserSession", "Error: " + t);
            com.bugsnag.android.Bugsnag.notify(t);
        }
    }

    /**
     * This method loads the flag for card flip and marks it as shown.
     *
     * @param context
     * @return
     */
    public static boolean getCardFlipShownOnce(Context context) {
        // Returns false on the first call and true on every call after, because the first call
        // writes the flag. For example, a fresh install gives false, then true. A null context
        // counts as already shown.
        if (context == null) {
            return true;
        }

        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean cardFlipShown = sp.getBoolean("CARD_FLIP_SHOW", false);
        if (!cardFlipShown) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("CARD_FLIP_SHOW", true);
            edit.commit();
            cardFlipShown = false;
        }

        return cardFlipShown;
    }

    /**
     * Same one-time pattern as getCardFlipShownOnce under its own key, so the two prompts are
     * tracked separately.
     */
    public static boolean getDualSimWarningShownOnce(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean dualSimWarningShown = sp.getBoolean("DualSIMWarningShown", false);
        if (!dualSimWarningShown) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("DualSIMWarningShown", true);
            edit.commit();
            dualSimWarningShown = false;
        }
        return dualSimWarningShown;
    }

    /**
     * Persisted flag that survives restarts, unlike isLoggedIn, which checks the in-memory token.
     * No method in this class sets it back to false.
     */
    public static boolean isLoggedIntoApp(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean loggedInFlag = sp.getBoolean("UserLoggedIntoApp", false);
        return loggedInFlag;
    }

    public static void setLoggedIntoApp(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("UserLoggedIntoApp", true);
        edit.commit();
    }

    /**
     * Gives index 0 when nothing has been stored.
     */
    public static int getDefaultCardForIap(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        int cardIndex = sp.getInt("UserDefaultCardForIAP", 0);
        return cardIndex;
    }

    public static void setDefaultCardForIap(Context context, int cardIndex) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("UserDefaultCardForIAP", cardIndex);
        edit.commit();
    }


    /**
     * Returns null when no default is stored ("" stands for none). It also returns null when the
     * stored id is not in programMap, for example before the program list is loaded.
     */
    public static WibmoProgram getDefaultProgram(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        String defaultProgramId = sp.getString("UserDefaultProgram", "");
        if ("".equals(defaultProgramId)) {
            return null;
        }

        return getProgramById(defaultProgramId);
    }

    /**
     * A null program is stored as "" so that getDefaultProgram reads it back as no default.
     */
    public static void setDefaultProgram(Context context, WibmoProgram program) {
        Log.d("UserSession", "UserDefaultProgram: " + program);
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (program != null) {
            edit.putString("UserDefaultProgram", program.getProgramId());
        } else {
            edit.putString("UserDefaultProgram", "");
        }
        edit.commit();
    }


    /**
     * Same lookup as getDefaultProgram on the "UserSingleProgram" key, which onLoginSuccess sets
     * when the user has exactly one account.
     */
    public static WibmoProgram getSingleProgram(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        String defaultProgramId = sp.getString("UserSingleProgram", "");
        if ("".equals(defaultProgramId)) {
            return null;
        }

        return getProgramById(defaultProgramId);
    }

    public static void setIapItpKnowMoreShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("IAPITPKnowMoreShown", true);
        edit.commit();
    }

    public static boolean isIapItpKnowMoreShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean flag = sp.getBoolean("IAPITPKnowMoreShown", false);
        return flag;
    }

    public static void setIapItpKnowMoreInternalShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("IAPITPKnowMoreInternalShown", true);
        edit.commit();
    }

    public static boolean isIapItpKnowMoreInternalShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean flag = sp.getBoolean("IAPITPKnowMoreInternalShown", false);
        return flag;
    }

    public static void setLmiItpKnowMoreShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("LMITPKnowMoreShown", true);
        edit.commit();
    }

    public static boolean isLmiItpKnowMoreShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean flag = sp.getBoolean("LMITPKnowMoreShown", false);
        return flag;
    }

    public static void setDontVerifyPhone(Context context, boolean flag) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("DontVerifyPhone", flag);
        edit.commit();
    }

    public static boolean isDontVerifyPhone(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean flag = sp.getBoolean("DontVerifyPhone", false);
        return flag;
    }

    public static void setSimSlotIndex(Context context, int index) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("SimSlotIndex", index);
        edit.commit();
    }

    /**
     * Gives -1 when no slot index has been stored.
     */
    public static int getSimSlotIndex(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        int index = sp.getInt("SimSlotIndex", -1);
        return index;
    }

    public static void setSingleProgram(Context context, WibmoProgram program) {
        Log.d("UserSession", "UserSingleProgram: " + program);
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (program != null) {
            edit.putString("UserSingleProgram", program.getProgramId());
        } else {
            edit.putString("UserSingleProgram", "");
        }
        edit.commit();
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    public static boolean isSwitchProgramRemState(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean loggedInFlag = sp.getBoolean("SwitchProgramRemState", true);
        return loggedInFlag;
    }

    public static void setSwitchProgramRemState(Context context, boolean state) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("SwitchProgramRemState", state);
        edit.commit();
    }

    /**
     * Read only; no method in this class writes the "BUMP" flag.
     */
    public static boolean isBumpEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean bumpEnabled = sp.getBoolean("BUMP", false);
        return bumpEnabled;
    }

    public static long getLastActivity() {
        return lastActivity;
    }

    public static void setLastActivity(long lastActivity) {
        UserSession.lastActivity = lastActivity;
    }

    /**
     * historyCacheFresh is set and read only through these accessors; nothing else in this class
     * changes it.
     */
    public static boolean isHistoryCacheFresh() {
        return historyCacheFresh;
    }

    public static void setHistoryCacheFresh(boolean fresh) {
        UserSession.historyCacheFresh = fresh;
    }

    public static boolean isRefreshHistory() {
        return refreshHistory;
    }

    public static void setRefreshHistory(boolean refresh) {
        UserSession.refreshHistory = refresh;
    }

    /**
     * Goes through getAuthToken, so this check has side effects: a valid token has its idle timer
     * restarted and an idle one is cleared. With a 20-minute interval, a call 25 minutes after
     * last use clears the token and returns false. getAuthToken throws rather than return null, so
     * the result is true exactly when it returns.
     */
    public static boolean isLoggedIn() {

        boolean isLoggedIn = false;

        try {
            String authToken = UserSession.getAuthToken();
            if (authToken != null) {
                isLoggedIn = true;
            }

        } catch (WibmoAuthExpiredException e) {
            // ignore
        }

        return isLoggedIn;
    }

    /**
     * Resets the token and its timers, the user identity, balances, the recharge plans held in
     * RechargePlans, and the history in memory. The selected program, bank accounts, program map,
     * force action and verification requests stay as they are. Always returns true.
     */
    public static boolean clearSession() {

        // clear only in memory sessiondata, disk caches will be handled by DiskCacheUtils
        loginResponse = null;
        setAuthToken(null);
        authTokenTime = 0;
        lastAuthUsed = 0;
        lastActivity = 0;
        userId = null;
        lastLoginTime = null;
        fullName = null;
        RechargePlans.plansByCategory = null;
        UserSession.pcAccountNumber = null;
        UserSession.walletId = null;
        UserSession.availableBalance = null;
        UserSession.cashBalance = null;
        UserSession.historyActivityTime = null;
        // The lists are emptied before the fields are dropped, so any caller still holding the
        // same list sees it empty.
        if (linkedCards != null) {
            linkedCards.clear();
            linkedCards = null;
        }
        if (txnHistory != null) {
            txnHistory.clear();
            txnHistory = null;
        }

        return true;
    }

    /**
     * Drops the wallet values, the linked cards and the transaction history but keeps the login
     * response and auth token.
     */
    public static boolean clearHistoryState() {
        // Unlike clearSession, the user identity and historyActivityTime are kept.
        UserSession.pcAccountNumber = null;
        UserSession.walletId = null;
        UserSession.availableBalance = null;
        UserSession.cashBalance = null;
        if (linkedCards != null) {
            linkedCards.clear();
            linkedCards = null;
        }
        if (txnHistory != null) {
            txnHistory.clear();
            txnHistory = null;
        }

        return true;
    }

    /**
     * Does nothing when the context is null.
     */
    public static void setVaultOpen(Context context, boolean opened) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("vault_open", opened);
            editor.commit();
        }
    }

    /**
     * Reads true both when the flag was never written and when the context is null.
     */
    public static boolean isVaultOpen(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
            boolean vaultOpened = sp.getBoolean("vault_open", true);
            return vaultOpened;
        } else {
            return true;
        }
    }

    /**
     * Does nothing when userId already matches the stored user name. Otherwise it clears the
     * ServiceApiClient cache, stores the new name, drops linkedCards, and resets the stored single
     * and default program, email, mobile, phone-verify choice and full name. userId must not be
     * null. The in-memory token is not touched here.
     */
    public static void switchUser(Context context, String userId) {

        if (userId.equals(getUserName(context))) {
            return;
        } else {
            ServiceApiClient.clearCache();
            // The holder is constructed before its static editor() is used; every writer in this
            // class follows that order.
            new PrefsEditorHolder(context);
            PrefsEditorHolder.editor().putString("USER_NAME", userId).commit();
            linkedCards = null;
            setSingleProgram(context, null);
            setDefaultProgram(context, null);
            setDefaultEmail(context, null);
            setDefaultMobile(context, null);
            setDontVerifyPhone(context, false);
            setFullName(context, null);
        }
    }

    /**
     * Saves only when isLoggedIn passes and both the login response and the PC account are held,
     * in the form "programId||loginJson||pcJson". isLoggedIn may clear an idle token here, and
     * then nothing is saved. Errors are logged, not thrown.
     */
    public static void saveAuthInfo(Context context) {
        try {
            if (UserSession.isLoggedIn() && loginResponse !=null && pcAccount != null) {
                String programId = UserSession.programId;
                String loginResponseJson = ServiceApiClient.getGson().toJson(loginResponse);
                String pcResponseJson = ServiceApiClient.getGson().toJson(pcAccount);

                String editjson = programId + "||" + loginResponseJson + "||" +pcResponseJson;

                new PrefsEditorHolder(context);
                PrefsEditorHolder.editor().putString("USER_SAVED_AUTH_INFO", editjson).commit();
            }

        } catch (Exception e) {
            Log.w("UserSession", "Error: " + e);
        }
    }

    /**
     * Reads and removes the saved string before parsing, so it is used at most once even when
     * parsing fails. For "P1||{login}||{pc}", the program id becomes P1, the login JSON goes
     * through onLoginSuccess and the PC account is set. A string with no "||" restores nothing,
     * and any exception is only logged.
     */
    public static void restoreAuthInfo(Context context) {
        try {
            String saveauthinfo = new PrefsEditorHolder(context).getString("USER_SAVED_AUTH_INFO", null);
            PrefsEditorHolder.editor().remove("USER_SAVED_AUTH_INFO").commit();
            if (saveauthinfo != null && !saveauthinfo.isEmpty()) {
                int pos_or;

                String program_id = "";
                pos_or = saveauthinfo.indexOf("||");
                if (pos_or != -1) {
                    program_id = saveauthinfo.substring(0, pos_or);
                    // Set before onLoginSuccess so that the auth interval for this program is in
                    // place when the token is stamped.
                    setProgramId(program_id);
                    saveauthinfo = saveauthinfo.substring(pos_or + 2); //skip ||

                    String loginResponseJsonData = "";
                    String pcResponseJsonData = "";
                    // The first "||" after the program id separates the login JSON from the PC
                    // account JSON.
                    pos_or = saveauthinfo.indexOf("||");
                    loginResponseJsonData = saveauthinfo.substring(0, pos_or);
                    pcResponseJsonData = saveauthinfo.substring(pos_or + 2);

                    LoginResponse loginResponse = ServiceApiClient.getGson().fromJson(loginResponseJsonData, LoginResponse.class);
                    // Zeroing the stored force action means a restored forced login records
                    // forceAction 0 and builds no VerifyNewDeviceReq, instead of repeating the
                    // earlier forced step.
                    loginResponse.setForceAction(0);
                    UserSession.onLoginSuccess(context, loginResponse);

                    // Set only after onLoginSuccess returns, so a failed login leaves the previous
                    // PC account in place.
                    PCAccount pcAccount = ServiceApiClient.getGson().fromJson(pcResponseJsonData, PCAccount.class);
                    UserSession.pcAccount = pcAccount;
                }

            }

        } catch (Exception e) {
            Log.w("UserSession", "Error: " + e);
        }
    }

    /**
     * Migrates the key from the plain "UserData" file the first time it is missing from the
     * preference store. Returns null when neither place holds a name.
     */
    public static String getUserName(Context context) {

        if (!hasSharedPref(context, "USER_NAME")) {
            migrateSharedPref(context, "USER_NAME");
        }

        PrefsEditorHolder sp = new PrefsEditorHolder(context);
        return sp.getString("USER_NAME", null);
    }

    /**
     * A null email removes the key under the same editor rule; switchUser relies on that to clear
     * it.
     */
    public static void setDefaultEmail(Context context, String email) {
        new PrefsEditorHolder(context);
        PrefsEditorHolder.editor().putString("DEFAULT_EMAIL", email).commit();
    }

    public static String getDefaultEmail(Context context) {
        if (!hasSharedPref(context, "DEFAULT_EMAIL")) {
            migrateSharedPref(context, "DEFAULT_EMAIL");
        }

        PrefsEditorHolder sp = new PrefsEditorHolder(context);
        return sp.getString("DEFAULT_EMAIL", null);
    }

    public static void setDefaultMobile(Context context, String mobile) {
        new PrefsEditorHolder(context);
        SharedPreferences.Editor editor = PrefsEditorHolder.editor();
        editor.putString("DEFAULT_MOBILE", mobile).commit();
    }

    /**
     * Same migrate-then-read pattern as getUserName, on "DEFAULT_MOBILE".
     */
    public static String getDefaultMobile(Context context) {

        String mobile = null;

        if (!hasSharedPref(context, "DEFAULT_MOBILE")) {
            migrateSharedPref(context, "DEFAULT_MOBILE");
        }

        mobile = new PrefsEditorHolder(context).getString("DEFAULT_MOBILE", null);

        return mobile;
    }


    /**
     * Stores the lowercase code and the original selection only when the code changes, then clears
     * all disk caches. For example, with "in" stored, "IN" changes nothing, while "US" writes "us"
     * and "US" and clears the caches. countrySelect must not be null.
     */
    public static void setCountryCode(Context context, String countrySelect) {
        String countryCode;
        if (countrySelect.equals("IN")) {
            countryCode = "in";
        } else if (countrySelect.equals("US")) {
            countryCode = "us";
        } else if (countrySelect.equals("CA")) {
            countryCode = "ca";
        } else {
            countryCode = countrySelect.toLowerCase();
        }
        // Comparing first keeps repeated calls with the same country from wiping the disk caches
        // each time.
        String prevCode = getCountryCode(context);
        if (prevCode == null || !prevCode.equals(countryCode)) {
            Log.d("UserSession", "changed CountryCode: " + prevCode + ";" + countryCode);
            SharedPreferences.Editor editor = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE).edit();
            editor.putString("InstanceCountryCode", countryCode);
            editor.putString("InstanceCountrySelect", countrySelect);
            editor.commit();

            DiskCacheUtils.clearAllDiskCacheFiles(context);
        }
    }

    public static String getCountryCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        String countryCode = sp.getString("InstanceCountryCode", null);
        return countryCode;
    }

    /**
     * When nothing is stored, falls back to the network country from DeviceInfo2 without saving
     * it. "us", "ca" and "in" map to their uppercase codes and anything else to "IN", so "gb"
     * gives "IN".
     */
    public static String getCountrySelect(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        String countrySelect = sp.getString("InstanceCountrySelect", null);
        if (countrySelect == null) {
            String countryCode = DeviceInfo2.getDeviceInfo(context).networkCountryIso;
            if (countryCode.equals("us")) {
                countrySelect = "US";
            } else if (countryCode.equals("ca")) {
                countrySelect = "CA";
            } else if (countryCode.equals("in")) {
                countrySelect = "IN";
            } else {
                countrySelect = "IN"; // default
            }
        }
        return countrySelect;
    }

    /**
     * Meant for failed responses only: a "success" status throws IllegalStateException, and every
     * other status reaches throwForResponseCode, which always throws. A missing "status" entry
     * causes a NullPointerException.
     */
    public static void throwOnFailedMap(Context context, Map<String, String> body)
            throws WibmoException, WibmoAuthExpiredException {
        String status;
        String errorCode;
        String errorDesc;
        status = body.get("status");
        if (status.equals("success")) {
            throw new IllegalStateException("We should not call this method if success " + status);
        } else {
            errorCode = body.get("resCode");
            errorDesc = body.get("resDesc");
            throwForResponseCode(context, errorCode, errorDesc);
        }
    }

    /**
     * Same contract as throwOnFailedMap, with "status", "resCode" and "resDesc" read as strings
     * through the shared Gson.
     */
    public static void throwOnFailedJson(Context context, JsonObject json)
            throws WibmoException, WibmoAuthExpiredException {
        String status;
        String errorCode;
        String errorDesc;
        status = gson.fromJson(json.get("status"), String.class);
        if (status.equals("success")) {
            throw new IllegalStateException("We should not call this method if success");
        } else {
            errorCode = gson.fromJson(json.get("resCode"), String.class);
            errorDesc = gson.fromJson(json.get("resDesc"), String.class);
            throwForResponseCode(context, errorCode, errorDesc);
        }
    }

    /**
     * Always throws. A null code or the text "null" gives the generic message, and "063" gives
     * WibmoAuthExpiredException with the server description. "105" and "101" give fixed messages,
     * "051" gives the generic message, and any other code passes the server description through.
     * For example, code "999" with desc "Limit" throws WibmoException("Limit").
     */
    public static void throwForResponseCode(Context context, String errorCode, String errorDesc)
            throws WibmoException, WibmoAuthExpiredException {

        Log.d("UserSession", "resCode: " + errorCode + "; resDesc: " + errorDesc);
        if (errorCode == null || "null".equals(errorCode)) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }

        if ("063".equals(errorCode)) {
            throw new WibmoAuthExpiredException(errorDesc);
        }

        if ("105".equals(errorCode)) {
            throw new WibmoException("Request timed out! Please try again.");
        }

        if ("101".equals(errorCode)) {
            throw new WibmoException("Your account is blocked. Please call customer care.");
        }

        if ("051".equals(errorCode)) {
            throw new WibmoException(context.getString(com.telrovan.R.string.error_generic_try_after_st));
        }

        throw new WibmoException(errorDesc);
    }

    /**
     * Returns null for a null id or for an id missing from the map.
     */
    public static WibmoProgram getProgramById(String programId) {

        if (programId == null || programMap == null) return null;

        return programMap.get(programId);
    }

    public static void clearSalt() {
        salt = null;
        saltTime = 0L;
    }

    /**
     * Returns true only when the user has several accounts and no default program, which means the
     * caller must let them choose. Otherwise it selects an account and returns false, or it
     * throws. A program id stored in BankLogoHelper takes priority over the default and
     * single-account rules. With no accounts at all, it returns false at once.
     */
    public static boolean resolveBankAccount(Context context) throws WibmoException, Exception {

        Log.d("UserSession", "getUserBankAcList: " + userBankAccounts);

        if (userBankAccounts == null || userBankAcCount == 0) {
            return false;
        }

        String selectedProgram = BankLogoHelper.getStoredProgramId();

        // Refreshed before any selection, because selectBankAccount reads the theme of the program
        // it finds in programMap.
        WibmoApi.refreshProgramList(context);
        if (selectedProgram != null) {
            // programId is reset first, so a null after selectBankAccount shows that the stored
            // program matched none of the user's accounts. setProgramId(null) also sets the
            // 20-minute auth interval until a match is made.
            setProgramId(null);
            selectBankAccount(selectedProgram);
            if (programId == null) {
                WibmoProgram program = getProgramById(selectedProgram);
                throw new WibmoException("You do not have account with " + program + " program. Please do register.");
            } else {
                return false;
            }
        }

        // For example, three accounts with a default of P2 select P2 and return false, while with
        // no default true is returned. The selectBankAccount result is not checked here, so a
        // default that matches no account still returns false.
        if (userBankAcCount > 1) {
            WibmoProgram defaultProgram = getDefaultProgram(context);
            if (defaultProgram != null) {
                selectBankAccount(defaultProgram.getProgramId());
                return false;
            } else {
                return true;
            }
        } else if (userBankAcCount > 0) {
            selectBankAccount(userBankAccounts.get(0).getProgramId());
            return false;
        } else {
            Log.d("UserSession", "UserBankAcCount: " + userBankAcCount);
            if (userBankAcCount > 0) {
                return false;
            } else {
                // The user name is attached as Bugsnag metadata before the error is thrown.
                WibmoException we = new WibmoException("Something is not right with your account! Please contact support.");
                MetaData md = new MetaData();
                md.addToTab("data", "data", UserSession.getUserName(context));
                com.bugsnag.android.Bugsnag.notify(we, md);
                throw we;
            }
        }
    }

    /**
     * Takes the first account whose program id equals the argument. It sets programId (and with it
     * the auth interval) and the account number, then applies that program's theme.
     * userBankAccounts must be set, and the program must be in programMap, since its theme is read
     * without a null check.
     */
    private static boolean selectBankAccount(String selectedProgram) {

        boolean selected = false;
        for (int i = 0; i < userBankAccounts.size(); i++) {

            if (userBankAccounts.get(i).getProgramId().equals(selectedProgram)) {
                setProgramId(selectedProgram);
                UserSession.pcAccountNumber = userBankAccounts.get(i).getPcAccountNumber();
                String themeId = UserSession.getProgramById(selectedProgram).getThemeId();
                com.meltelix.wibmo.core.android.image.ThemeHelper.applyTheme(themeId);
                selected = true;
                break;
            }
        }

        return selected;
    }

    /**
     * Loads a login response into the session, and the order of steps matters. The token is set
     * before the non-forced branch calls getAuthToken. SimProofStore is restored before the SIM
     * proof check reads it. Bank accounts are stored before the single-program preference uses
     * them. Throws when a non-forced response lacks a user id.
     */
    public static void onLoginSuccess(Context context, LoginResponse response)
            throws WibmoException, WibmoAuthExpiredException {
        String resDesc = null;
        Log.d("UserSession", "processSucessLogin " + response);

        // The recharge launcher component is enabled only when the resource switch and the user's
        // preference are both on; in every other case it is disabled. DONT_KILL_APP keeps the
        // running process alive across the change.
        String launchClassName = context.getString(R.string.label_recharge_launcher);
        if (context.getResources().getBoolean(R.bool.enable_launcher_for_recharge)) {
            boolean enableLauncher = new PrefsEditorHolder(context).getBoolean(
                    context.getString(R.string.checkbox_enable_launcher_for_recharge_key),
                    context.getResources().getBoolean(R.bool.checkbox_enable_launcher_for_recharge_default));
            if (enableLauncher) {
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, launchClassName),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                );
            } else {
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, launchClassName),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                );
            }
        } else {
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, launchClassName),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
        }

        // Kept whole for saveAuthInfo and getLoginResponse.
        loginResponse = response;

        // Stamping the token here starts its idle timer from this moment.
        setAuthToken(response.getUserToken());
        hostDown = response.isHostDown();
        p2MerchantStatus = response.getP2MerchantStatus();
        // A forced response may come without a user id; a normal login must have one.
        if (!response.isIsForce()) {
            if (response.getUserId() == null || response.getUserId().isEmpty()) {
                throw new WibmoException("Something not right! Contact customer care!");
            }
        }
        userId = response.getUserId();
        lastLoginTime = UiUtils.formatDate(response.getLastLoginTime());

        customerIdSetStatus = response.getCustomerIdSetStatus();
        customerId = response.getCustomerId();

        // Joins the first, middle and last names with single spaces and trims, so "A ", null and
        // "B" give "A B". With no first name, the stored full name and the Bugsnag user are left
        // unchanged.
        String name = response.getFirstName();
        if (name != null) {
            if (response.getMiddleName() != null) {
                name = name.trim() + " " + response.getMiddleName();
            }
            if (response.getLastName() != null) {
                name = name.trim() + " " + response.getLastName();
            }
            setFullName(context, name.trim());
            com.bugsnag.android.Bugsnag.setUser("userId", UserSession.getUserName(context), UserSession.getFullName(context));
        }
        // Concatenating with "" turns the value into its string form.
        accessDataType = "" + response.getUserAccessDataType();
        inflowUpdateTime = response.getInflowUpdateTime();
        outflowUpdateTime = response.getOutflowUpdateTime();
        userSfLastUpdatedTime = response.getUserSfLastUpdatedTime();
        userDfLastUpdatedTime = response.getUserDfLastUpdatedTime();
        UserProfile.setUserPicKey(response.getProfilePicAuthKey());

        // Queues a forced program download when the server's bank-list time is longer than 12
        // characters or numerically newer than bankListUpdateTime. For example, stored "0" and
        // received "1700" give 1700 > 0 and a download. A non-numeric value makes Long.parseLong
        // throw out of this method. bankListUpdateTime itself is not updated here.
        String availableBankListUpdateTime = response.getAvailableBankListUpdateTime();
        if (availableBankListUpdateTime != null) {
            long preTime = Long.parseLong(bankListUpdateTime);
            long currTime = Long.parseLong(availableBankListUpdateTime);
            if (availableBankListUpdateTime.length() > 12 || currTime > preTime) {
                CacheService.enqueueDownload(context, "DownloadProgramsForce");
            }
        }
        Log.d("UserSession", "inflowUpdateTime: " + inflowUpdateTime);
        Log.d("UserSession", "outflowUpdateTime: " + outflowUpdateTime);
        Log.d("UserSession", "userSfLastUpdatedTime: " + userSfLastUpdatedTime);
        Log.d("UserSession", "userDfLastUpdatedTime: " + userDfLastUpdatedTime);

        gcmRegistered = response.isGcmRegistered();

        // Restored before the SIM proof check below calls SimProofStore.getInstance.
        SimProofStore.restoreFromPrefs(context);

        verifyNewDeviceReq = null;
        // For a forced response, the action, message and update URL come from the server, and only
        // action 21 builds a VerifyNewDeviceReq. appUpdateUrl keeps its old value after a normal
        // login.
        if (response.isIsForce()) {
            forceAction = response.getForceAction();
            forceActionMsg = response.getForceActionMsg();
            if (forceAction == 21) {
                verifyNewDeviceReq = new VerifyNewDeviceReq();
                verifyNewDeviceReq.setTempLoginToken(response.getTempToken());
            } else {
                verifyNewDeviceReq = null;
            }
            appUpdateUrl = response.getAppUpdateUrl();
        } else {
            forceAction = 0;
            // If the response carried no token, getAuthToken throws WibmoAuthExpiredException
            // itself. When it succeeds, it also moves lastAuthUsed to now.
            if (getAuthToken() == null) {
                throw new IllegalStateException("Auth token not got!");
            }
        }
        Log.d("UserSession", "getForceAction: " + response.getForceAction());

        // The phone request is rebuilt from scratch on each login by the two checks below.
        verifyNewPhoneReq = null;

        simProofValidationStatus = response.getSimProofValidationStatus();

        Log.d("UserSession", "getSimProofValidationStatus: " + response.getSimProofValidationStatus());
        simValidationEnabled = response.getSimValidationEnabled();
        Log.d("UserSession", "getSimValidationEnabled: " + response.getSimValidationEnabled());
        // The phone numbers are replaced only when the response has them; otherwise the earlier or
        // default list stays.
        if (response.getSimValidationToPhoneNumbers() != null) {
            simValidationPhoneNumbers = response.getSimValidationToPhoneNumbers();
        }

        // Copies the response's mobile numbers into a new list, or sets null when there are none.
        if (response.getUsersMobile() != null) {
            usersMobile = new ArrayList<String>(response.getUsersMobile().length);
        }

        if (response.getUsersMobile() != null) {
            for (int index = 0; index < response.getUsersMobile().length; index++) {
                usersMobile.add(response.getUsersMobile()[index]);

                Log.d("UserSession", "User mobile: " + resDesc);
            }
        } else {
            usersMobile = null;
        }

        // A phone verification request is built when the server reports the SIM proof as "false",
        // or when the device reports a SIM id but no SIM proof is stored. Either way it gets the
        // temporary login token.
        if (simProofValidationStatus != null && "false".equals(simProofValidationStatus)) {
            verifyNewPhoneReq = new VerifyNewPhoneReq();
        }

        if (DeviceInfo2.getDeviceInfo(context).getSimId(context, false) != null
                && SimProofStore.getInstance(context) == null) {
            verifyNewPhoneReq = new VerifyNewPhoneReq();
        }
        if (verifyNewPhoneReq != null) {
            verifyNewPhoneReq.setTempLoginToken(response.getTempToken());
        }

        deviceTrusted = response.isDeviceTrusted();
        Log.d("UserSession", "deviceTrusted: " + deviceTrusted);
        currentTrustedPhone = response.getCurrentTrustedPhone();
        // The trusted phone is masked before it is logged.
        Log.d("UserSession", "currentTrustedPhone: " + ServiceApiClient.maskByTemplate(currentTrustedPhone, "XZXXXXZXXZ"));

        Log.d("UserSession", "userID: " + userId);
        // With no accounts in the response, the count becomes 0, but userBankAccounts and
        // bankAccountMap keep their previous contents.
        if (response.getUserBankAc() != null) {
            userBankAcCount = response.getUserBankAc().length;
            UserSession.setUserBankAccounts(UserWibmoAccount.parse(response.getUserBankAc()));
            Log.d("UserSession", "UserBankAcList: " + userBankAccounts);
        } else {
            userBankAcCount = 0;
        }
        Log.d("UserSession", "userBankAcCount: " + userBankAcCount);

        // With exactly one account, its program is saved as the single program; it is stored as ""
        // if the program is not in programMap. With more accounts the value is cleared, and with
        // none it is left alone.
        if (userBankAcCount != 0) {
            if (userBankAcCount == 1) {
                UserSession.setSingleProgram(context, getProgramById(UserSession.userBankAccounts.get(0).getProgramId()));
            } else {
                UserSession.setSingleProgram(context, null);
            }
        }

        // Unclaimed funds are replaced only when the response carries them.
        if (response.getUnClaimedFunds() != null) {
            unClaimedFundsCount = response.getUnClaimedFunds().length;
            unClaimedFunds = UnClaimedFunds.parse(response.getUnClaimedFunds());
        }

        String publicKeyForDevice = response.getPublicKeyForDevice();
        String aesKeyForDevice = response.getAesKeyForDevice();

        // Device proof keys are stored only when both are present. The cached keys are cleared
        // between store and load so that the load reads the new values.
        if (publicKeyForDevice != null && aesKeyForDevice != null) {
            DeviceProof.storeDeviceProof(context, publicKeyForDevice, aesKeyForDevice);
            DeviceProof.clearCachedKeys();
            DeviceProof.loadDeviceProof(context);
        }

        // Contact sync is scheduled only when both the resource switch and the user's setting
        // allow it. Scheduling errors are logged and do not fail the login.
        if (context.getResources().getBoolean(R.bool.enable_contact_sync_service)) {
            if (AppPreferenceUtils.isSyncContactsForRechargeEnabled(context)) {
                try {
                    UiUtils.scheduleContactSync(context);
                } catch (Exception e) {
                    // ignore
                    Log.w("UserSession", "Error: " + e);
                }
            }
        }
    }

    /**
     * Skipped for force actions 21 and 22 and for non-wallet apps. Otherwise at least one bank
     * account is required before the balance is fetched through WibmoApi.
     */
    public static void checkWalletAccount(WaitView waitView) throws Exception {
        if (!(forceAction == 21 || forceAction == 22) && UserSession.isWalletApp(waitView.getActivity())) {
            if (UserSession.userBankAcCount <= 0) {
                throw new WibmoException("Something is not right with your account! Please contact support.");
            } else {
                WibmoApi.fetchAccountBalance(waitView.getActivity());
            }
        }
    }


    public static String getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * Loads the name lazily from the preference store, migrating it first if needed, and caches
     * it. Returns "" instead of null, including for a null context with nothing cached.
     */
    public static String getFullName(Context context) {

        if (fullName == null && context != null) {

            if (!hasSharedPref(context, "FULL_NAME")) {
                migrateSharedPref(context, "FULL_NAME");
            }

            fullName = new PrefsEditorHolder(context).getString("FULL_NAME", null);
        }

        return fullName == null ? "" : fullName;
    }


    /**
     * Returns the text before the first space, so "A B C" gives "A". A name without spaces, or "",
     * is returned whole.
     */
    public static String getFirstName(Context context) {
        int i = getFullName(context).indexOf(" ");
        if (i == -1) {
            return getFullName(context);
        } else {
            return getFullName(context).substring(0, i);
        }
    }

    public static String getAccessDataType() {
        return accessDataType;
    }

    /**
     * Persists only when a context is given but always updates the in-memory value; null removes
     * the stored name.
     */
    private static void setFullName(Context context, String fullName) {
        if (context != null) {
            new PrefsEditorHolder(context);
            PrefsEditorHolder.editor().putString("FULL_NAME", fullName).commit();
        }
        UserSession.fullName = fullName;
    }


    /**
     * Account number chosen by selectBankAccount; it is null after clearSession or
     * clearHistoryState.
     */
    public static String getPcAccountNumber2() {
        return pcAccountNumber;
    }

    public static String getWalletIdValue() {
        return walletId;
    }

    public static String getAvailableBalance() {
        return availableBalance;
    }

    public static void setAvailableBalance(String availableBalance) {
        UserSession.availableBalance = availableBalance;
    }

    public static void setCashBalance(String cashBalance) {
        UserSession.cashBalance = cashBalance;
    }

    public static String getHistoryActivityTime() {
        return UserSession.historyActivityTime;
    }

    public static void setHistoryActivityTime(String historyActivityTime) {
        UserSession.historyActivityTime = historyActivityTime;
    }

    /** The transaction history last loaded into the session. */
    public static List<WibmoTxn> getTxnHistory(Activity activity) {
        return txnHistory;
    }

    /**
     * Replaces only the in-memory list; writeHistoryCache is what also rewrites the disk cache.
     */
    public static void setTxnHistory(Activity activity, List<WibmoTxn> history) {
        txnHistory = history;
    }

    /** The wallet's currency; the app serves Indian programs only. */
    public static String getCurrencyCode() {
        return "INR";
    }

    public static List<Credentials> getLinkedCards() {
        return linkedCards;
    }

    public static void setLinkedCards(List<Credentials> linkedCards) {
        UserSession.linkedCards = linkedCards;
    }

    public static String getCurrencyAlfCode() {
        return currencyAlfCode;
    }

    public static void setCurrencyAlfCode(String currencyAlfCode) {
        UserSession.currencyAlfCode = currencyAlfCode;
    }

    /**
     * A plain read: it returns null when the cached activity time differs from
     * historyActivityTime.
     */
    public static List<WibmoTxn> loadHistoryCache(Context context) {
        return readHistoryCache(context, false, null, null);
    }

    /**
     * Checks the disk history cache against the current user, program and last activity time.
     *
     * @param context
     * @return true if the history needs to be refreshed
     */
    @SuppressWarnings("unchecked")
    public static boolean isHistoryCacheStale(Context context) {
        // A null context is reported as not stale.
        if (context == null) {
            new Exception("i am here");
            return false;
        }

        ObjectInputStream ois = null;

        try {
            // The header is read in the order writeHistoryCache writes it. Any failure, including
            // a missing file or a null userId or programId, lands in the catch and gives true
            // without raising refreshHistory.
            ois = new ObjectInputStream(context.openFileInput("history_cache"));

            String cachedUserId = ois.readUTF();
            // A different user, a different program or a different activity time raises
            // refreshHistory before true is returned.
            if (!UserSession.userId.equals(cachedUserId)) {
                Log.d("UserSession", "Got other user's (" + cachedUserId + ") history from disk cache.. will setRefreshHistory true");
                UserSession.refreshHistory = true;
                return true;
            }

            String cachedProgramId = ois.readUTF();
            if (!UserSession.programId.equals(cachedProgramId)) {
                Log.d("UserSession", "Got other program's (" + cachedProgramId + ") history from disk cache.. will setRefreshHistory true");
                UserSession.refreshHistory = true;
                return true;
            }

            String lastActivityFromDisk = ois.readUTF();
            Log.d("UserSession", "checkIfHistoryNeedsUpdate:" + historyActivityTime + "lastActivityFromDisk:" + lastActivityFromDisk);

            // A null historyActivityTime leaves nothing to compare against, so the cache counts as
            // current. For example, disk "T1" against memory "T2" is stale.
            if (historyActivityTime == null || lastActivityFromDisk.equals(historyActivityTime)) {
                return false;
            } else {
                UserSession.refreshHistory = true;
                return true;
            }

        } catch (Exception e) {
            Log.w("UserSession", "Error h[ignore]: " + e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    Log.w("UserSession", "Error: " + ex);
                }
            }
        }
        return true;
    }

    /**
     * readHistoryCache: reads the history from the disk cache and filters it by type and filter.
     *
     * @param context
     * @param updateSession
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<WibmoTxn> readHistoryCache(Context context, boolean updateSession, String type, ArrayList filter) {
        // A null context gives null without reading.
        if (context == null) {
            new Exception("i am here");
            return null;
        }

        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(context.openFileInput("history_cache"));

            String cachedUserId = ois.readUTF();

            // A cache written for another user or program is never returned; the result is null.
            if (!UserSession.userId.equals(cachedUserId)) {
                Log.d("UserSession", "Got other user's (" + cachedUserId + ") history from disk cache.. will return null");
                return null;
            }

            String cachedProgramId = ois.readUTF();
            if (!UserSession.programId.equals(cachedProgramId)) {
                Log.d("UserSession", "Got other program's (" + cachedProgramId + ") history from disk cache.. will return null");
                return null;
            }

            String lastActivityFromDisk = ois.readUTF();
            // When the activity time differs, a plain read returns null. An updating read such as
            // loadHistoryFresh raises refreshHistory and still returns the cached list.
            if (historyActivityTime != null && !lastActivityFromDisk.equals(historyActivityTime)) {
                if (!updateSession) {
                    return null;
                }
                UserSession.refreshHistory = true;
            }
            UserSession.historyActivity = lastActivityFromDisk;

            // The object must be the list that writeHistoryCache stored; anything else fails the
            // cast and goes to the catch.
            List<WibmoTxn> cachedTxns = (List<WibmoTxn>) ois.readObject();

            // here filter based on input parameter
            String optype = "A";

            // The first filter entry decides whether the filter applies: a null or empty filter,
            // or one starting with "A", means all bank codes.
            if (filter != null) {
                if ((filter.size() > 0)) {
                    optype = filter.get(0).toString();
                }
            }

            // The result replaces txnHistory, so the session history becomes the filtered view.
            // type is matched against remarks and the filter entries against bankCode, both
            // ignoring case. For example, "I" with ["C","W"] keeps entries whose remarks are "I"
            // and whose bankCode is "C" or "W". A bank code listed twice in the filter adds a
            // matching entry twice.
            if (type == null && filter == null) {
                UserSession.txnHistory = cachedTxns;
            } else if (type.equalsIgnoreCase("A") && optype.equalsIgnoreCase("A")) {
                UserSession.txnHistory = cachedTxns;
            } else {
                txnHistory = new ArrayList<WibmoTxn>(cachedTxns.size());
                if (!type.equalsIgnoreCase("A") && !optype.equalsIgnoreCase("A")) {
                    for (int i = 0; i < cachedTxns.size(); i++) {
                        if (cachedTxns.get(i).remarks.equalsIgnoreCase(type)) {
                            for (int j = 0; j < filter.size(); j++) {
                                if (cachedTxns.get(i).bankCode.equalsIgnoreCase(filter.get(j).toString())) {
                                    txnHistory.add(cachedTxns.get(i));
                                    Log.d("UserSession", "Inside if:" + cachedTxns.get(i).bankCode + "/" + cachedTxns.get(i).remarks);
                                }
                            }
                        }
                    }
                } else if (!type.equalsIgnoreCase("A") && optype.equalsIgnoreCase("A")) {
                    for (int i = 0; i < cachedTxns.size(); i++) {
                        if (cachedTxns.get(i).remarks.equalsIgnoreCase(type)) {
                            txnHistory.add(cachedTxns.get(i));
                            Log.d("UserSession", "Inside if1:" + cachedTxns.get(i).bankCode + "/" + cachedTxns.get(i).remarks);
                        }
                    }
                } else if (type.equalsIgnoreCase("A") && !optype.equalsIgnoreCase("A")) {
                    for (int i = 0; i < cachedTxns.size(); i++) {
                        for (int j = 0; j < filter.size(); j++) {
                            if (cachedTxns.get(i).bankCode.equalsIgnoreCase(filter.get(j).toString())) {
                                txnHistory.add(cachedTxns.get(i));
                                Log.d("UserSession", "Inside if2:" + cachedTxns.get(i).bankCode + "/" + cachedTxns.get(i).remarks);
                            }
                        }
                    }
                }
            }
            // A list whose first entry has null remarks is treated as unusable and gives null; an
            // empty list is returned as is.
            if (txnHistory == null || txnHistory.isEmpty() || txnHistory.get(0).remarks != null) {
                return txnHistory;
            } else {

                return null;
            }
        } catch (Exception e) {
            // On any failure, the current txnHistory is returned, which may be an earlier list or
            // null.
            Log.w("UserSession", "Error h[ignore]: " + e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    Log.w("UserSession", "Error: " + ex);
                }
            }
        }
        return txnHistory;
    }

    /**
     * Same read with updateSession true, so a changed activity time raises refreshHistory instead
     * of hiding the cache.
     */
    public static List<WibmoTxn> loadHistoryFresh(Context context) {
        return readHistoryCache(context, true, null, null);
    }

    public static void writeHistoryCache(Context context, List<WibmoTxn> txnList) {
        // With a null context nothing is written and txnHistory stays unchanged; otherwise memory
        // is updated before the file.
        if (context == null) {
            return;
        }

        txnHistory = txnList;

        ObjectOutputStream oos = null;

        try {
            // MODE_PRIVATE replaces the file's contents. writeUTF rejects null, so userId,
            // programId and historyActivityTime must all be set before a non-null list is saved.
            oos = new ObjectOutputStream(context.openFileOutput("history_cache", Context.MODE_PRIVATE));
            if(txnHistory!=null) {
                Log.d("UserSession", "Updating history to disk cache " + txnHistory.size());
                oos.writeUTF(userId);
                oos.writeUTF(programId);
                oos.writeUTF(historyActivityTime);
                oos.writeObject(txnHistory);
            }else
            {
                // For a null list, the "N/A" marker and a null object are written, so readers find
                // no user match and treat the cache as stale or empty.
                oos.writeUTF("N/A");
                oos.writeObject(null);
            }

        } catch (IOException ex) {
            Log.w("UserSession", "Error writing history: " + ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                    Log.w("UserSession", "Error: " + ex);
                }
            }
        }
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * A sliding idle timeout. It returns the token only when authTokenTime is set, authIntervalMs
     * is not -1, and less than authIntervalMs has passed since last use; each success restarts
     * that clock. For example, with an interval of 1,200,000 ms, last use 600,000 ms ago returns
     * the token, while 1,500,000 ms ago clears it and throws. Never returns null.
     */
    public static String getAuthToken() throws WibmoAuthExpiredException {

        if (authToken == null) {
            throw new WibmoAuthExpiredException("Your session has expired! Please login again.");
        }

        if (authTokenTime > 0) {

            if (authIntervalMs != -1) {
                long sinceLastUsed = System.currentTimeMillis() - lastAuthUsed;

                if (authIntervalMs <= sinceLastUsed) {
                    Log.d("UserSession", "Auth token has expired! LastAuthUsedMaxIntervalForProgram " + authIntervalMs + "; " + sinceLastUsed);
                    setAuthToken(null);
                    throw new WibmoAuthExpiredException("Your session has expired! Please login again.");
                }

                // else auth is good!
                lastAuthUsed = System.currentTimeMillis();
                return authToken;
            }

        } else {
            // A token held without a timestamp is dropped and rejected.
            if (authToken != null) {
                setAuthToken(null);
                throw new WibmoAuthExpiredException("Your session has expired! Please login again.");
            }
        }

        throw new WibmoAuthExpiredException("Your session has expired! Please login again.");
    }

    /**
     * Keeps the token and its timestamps consistent: a new token starts both at the current time,
     * and null sets both to 0.
     */
    private static void setAuthToken(String at) {

        authToken = at;
        if (at != null) {
            authTokenTime = System.currentTimeMillis();
        } else {
            authTokenTime = 0;
        }
        lastAuthUsed = authTokenTime;
    }

    public static String getCurrencyText() {
        return currencyText;
    }

    public static void setCurrencyText(String currencyText) {
        UserSession.currencyText = currencyText;
    }

    public static boolean isGcmRegistered() {
        return gcmRegistered;
    }

    public static void markGcmRegistered() {
        gcmRegistered = true;
    }

    public static String getInflowUpdateTime() {
        return inflowUpdateTime;
    }

    public static String getOutflowUpdateTime() {
        return outflowUpdateTime;
    }

    public static String getLastSelectedProgram() {
        return lastSelectedProgram;
    }

    public static void setLastSelectedProgram(String program) {
        UserSession.lastSelectedProgram = program;
    }

    /**
     * True only for an exact "Wallet" match on getAppType.
     */
    public static boolean isWalletApp(Context context) {
        String appType = getAppType(context);
        return "Wallet".equals(appType);
    }

    /**
     * Cached after the first non-null read, so the context is only used until then; a stored null
     * is read again on every call.
     */
    public static String getAppType(Context context) {

        if (appType == null) {
            SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
            appType = sp.getString("appType", null);
        }
        return appType;
    }

    /**
     * Updates both the in-memory cache and the stored value, so getAppType never returns an older
     * value.
     */
    public static void setAppType(Context context, String appType) {
        UserSession.appType = appType;

        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("appType", appType);
        edit.commit();
    }

    public static long getUnClaimedFundsCount() {
        return unClaimedFundsCount;
    }

    public static List<UnClaimedFunds> getUnClaimedFunds() {
        return unClaimedFunds;
    }

    public static void setUnClaimedFunds(List<UnClaimedFunds> list) {
        UserSession.unClaimedFunds = list;
    }

    public static long getForceAction() {
        return forceAction;
    }

    /**
     * Resets only the in-memory code; the stored login response is unchanged.
     */
    public static void clearForceAction() {
        UserSession.forceAction = 0L;
    }

    public static String getForceActionMsg() {
        return forceActionMsg;
    }

    public static boolean isPendingFlag() {
        return pendingFlag;
    }

    public static VerifyNewDeviceReq getVerifyNewDeviceReq() {
        return verifyNewDeviceReq;
    }

    public static String getAppUpdateUrl() {
        return appUpdateUrl;
    }

    public static long getAuthTokenTime() {
        return authTokenTime;
    }

    public static boolean isReminderPending() {
        return reminderPending;
    }

    public static void setReminderPending(boolean pending) {
        UserSession.reminderPending = pending;
    }

    public static List<WibmoProgram> getProgramList() {
        return programList;
    }

    public static void setProgramList(List<WibmoProgram> programList) {
        UserSession.programList = programList;
    }

    /**
     * Names come back in list order; a null list gives null.
     */
    public static List<String> getProgramNames(List<WibmoProgram> programList) {
        if (programList == null) {
            return null;
        }
        List<String> programNames = new ArrayList<String>(programList.size());
        for (int i = 0; i < programList.size(); i++) {
            programNames.add(programList.get(i).getProgramName());
        }
        return programNames;
    }

    public static int getUserBankAcCount() {
        return userBankAcCount;
    }

    /**
     * bankAccountMap is keyed by program id (see setUserBankAccounts), so the argument is compared
     * against program ids; an unknown id gives null.
     */
    public static UserWibmoAccount getBankAccount(String bankId) {
        return bankAccountMap.get(bankId);
    }

    /**
     * The programs of the user's accounts in account order, skipping any missing from programMap.
     * Null when no accounts are loaded, and empty when none match.
     */
    public static List<WibmoProgram> getUserPrograms() {
        if (userBankAccounts == null) {
            return null;
        }

        List<WibmoProgram> userPrograms = new ArrayList<WibmoProgram>(userBankAccounts.size());

        for (int i = 0; i < userBankAccounts.size(); i++) {
            WibmoProgram program = getProgramById(userBankAccounts.get(i).getProgramId());
            if (program != null) {
                userPrograms.add(program);
            }
        }

        return userPrograms;
    }

    /**
     * The map is replaced even for a null or empty list. With duplicate program ids, the map keeps
     * the last account while the list keeps them all.
     */
    private static void setUserBankAccounts(List<UserWibmoAccount> accounts) {

        userBankAccounts = accounts;
        bankAccountMap = new HashMap<String, UserWibmoAccount>();

        if (accounts == null || accounts.size() <= 0) {
            return;
        }

        for (int i = 0; i < accounts.size(); i++) {
            UserWibmoAccount account = accounts.get(i);
            bankAccountMap.put(account.getProgramId(), account);
            Log.d("UserSession", "BankID: " + account.getProgramId() + "; " + account.getPcAccountNumber());
        }
    }

    public static String getProgramIdValue() {
        return programId;
    }

    /**
     * Chooses the idle interval: 20 minutes for null, "6019" and "6005", and one hour otherwise.
     * For example, "6019" gives 1,200,000 ms. The token timestamps are not touched, so the new
     * interval applies to the running token.
     */
    public static void setProgramId(String programId) {
        UserSession.programId = programId;
        if (programId == null || "6019".equals(UserSession.programId) || "6005".equals(UserSession.programId)) {
            UserSession.setAuthIntervalMs(20 * 60 * 1000);
        } else {
            UserSession.setAuthIntervalMs(3600000);
        }

    }

    public static void setBankListUpdateTime(String bankListUpdateTime) {
        UserSession.bankListUpdateTime = bankListUpdateTime;
    }

    public static VerifyNewPhoneReq getVerifyNewPhoneReq() {
        return verifyNewPhoneReq;
    }

    public static String getSimProofValidationStatus() {
        return simProofValidationStatus;
    }

    public static boolean isDeviceTrusted() {
        return deviceTrusted;
    }

    public static String getCurrentTrustedPhone() {
        return currentTrustedPhone;
    }

    public static void setProgramMap(Map<String, WibmoProgram> programMap) {
        UserSession.programMap = programMap;
    }


    /**
     * Synchronized so that concurrent callers see one cached salt. A salt younger than 180 seconds
     * is reused: one fetched 100 s ago is returned, while one 200 s old is cleared and fetched
     * again. An unsuccessful response returns null. A certificate failure becomes a
     * WibmoException, and other IO errors propagate. A country code must already be stored, since
     * it is lowercased.
     */
    public static synchronized String fetchSalt(Context context) throws Exception {

        if (salt != null) {
            int age = (int) (System.currentTimeMillis() - saltTime) / 1000;
            if (age < authIntervalDefault) {
                return salt;
            }

            clearSalt();
        }

        Map<String, String> body = new HashMap<String, String>(1);
        body.put("username", UserSession.getUserName(context));
        String programId = BankLogoHelper.resolveProgramId(context);
        Call<Map<String, Object>> call = ServiceProvider.authService().getSalt(UserSession.getCountryCode(context).toLowerCase(), programId, body);

        try {
            Response<Map<String, Object>> response = call.execute();
            if (response.isSuccessful()) {
                salt = (String) response.body().get("salt");
                saltTime = System.currentTimeMillis();
            }
        } catch (SSLPeerUnverifiedException e) {
            throw new WibmoException(context.getString(R.string.error_bad_cert_path));
        }

        return salt;
    }

    /**
     * Starts from WalletActivityV2 and changes only when the selected program has one of the five
     * listed theme ids. For those, the stored home screen preference decides: "sendmoney" for the
     * first theme, or "wallet" for the other four, keeps WalletActivityV2. Any other value picks
     * UiUtils.getHomeActivityClass(). No program, an unknown program or an unlisted theme gives
     * WalletActivityV2.
     */
    public static Class getThemeActivityClass(Context context) {
        Class themeActicity = WalletActivityV2.class;
        if (UserSession.programId != null) {
            WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.programId);
            if (wibmoProgram != null && wibmoProgram.getThemeId() != null) {
                String theme = wibmoProgram.getThemeId();
                String default_screen_ = null;
                if (theme != null) {
                    if (theme.equals("HDFC")) {
                        default_screen_ = AppPreferenceUtils.getHomeScreen(context);
                        if ("sendmoney".equals(default_screen_)) {
                            themeActicity = WalletActivityV2.class;
                        } else {
                            themeActicity = UiUtils.getHomeActivityClass();
                        }
                    } else if (theme.equals("IDBI")) {
                        default_screen_ = AppPreferenceUtils.getHomeScreen(context);
                        if ("wallet".equals(default_screen_)) {
                            themeActicity = WalletActivityV2.class;
                        } else {
                            themeActicity = UiUtils.getHomeActivityClass();
                        }
                    } else if (theme.equals("KOTAK")) {
                        default_screen_ = AppPreferenceUtils.getHomeScreen(context);
                        if ("wallet".equals(default_screen_)) {
                            themeActicity = WalletActivityV2.class;
                        } else {
                            themeActicity = UiUtils.getHomeActivityClass();
                        }
                    } else if (theme.equals("BOB")) {
                        default_screen_ = AppPreferenceUtils.getHomeScreen(context);
                        if ("wallet".equals(default_screen_)) {
                            themeActicity = WalletActivityV2.class;
                        } else {
                            themeActicity = UiUtils.getHomeActivityClass();
                        }
                    } else if (theme.equals("FEDERAL")) {
                        default_screen_ = AppPreferenceUtils.getHomeScreen(context);
                        if ("wallet".equals(default_screen_)) {
                            themeActicity = WalletActivityV2.class;
                        } else {
                            themeActicity = UiUtils.getHomeActivityClass();
                        }
                    } else {

                        themeActicity = WalletActivityV2.class;
                    }
                } else {
                    themeActicity = WalletActivityV2.class;
                }

            } else {
                themeActicity = WalletActivityV2.class;
            }
        } else {
            themeActicity = WalletActivityV2.class;
        }
        return themeActicity;
    }

    public static String getUserSfLastUpdatedTime() {
        return userSfLastUpdatedTime;
    }

    public static void clearUserSfLastUpdatedTime() {
        userSfLastUpdatedTime = null;
    }

    public static String getUserDfLastUpdatedTime() {
        return userDfLastUpdatedTime;
    }

    public static Map<String, String> getParams() {
        return params;
    }

    /**
     * Stores the map first, then queues a forced params download only when AppStatusChecker
     * reports that a refresh is due.
     */
    public static void setParams(Context context, Map<String, String> params) {
        UserSession.params = params;

        if (AppStatusChecker.isRefreshDue()) {
            CacheService.enqueueDownload(context, "DownloadParamsForce");
        }
    }

    /**
     * Only setProgramId calls this, so the interval always follows the selected program.
     */
    private static void setAuthIntervalMs(int authIntervalMs) {
        UserSession.authIntervalMs = authIntervalMs;
        Log.d("UserSession", "LastAuthUsedMaxInterval 4 program: " + UserSession.authIntervalMs);
    }

    /**
     * SIM and device proofs are cleared only when READ_PHONE_STATE is granted, otherwise they
     * stay stored. The login count goes back to 0.
     */
    public static void clearUserData(Context context) {
        // clear only disk caches, in memory userdata will be handled by clearSession
        clearSalt();
        DiskCacheUtils.clearAllDiskCacheFiles(context);
        // Clears the picture and full name in both the preferences and memory.
        setUserPicUri(context, null);
        setFullName(context, null);
        WalletFundApi.clearCaches();
        SourceOfFundRepository.clearCache();
        ExpoBackOffStore.clearBackOff(context, "Sim Verification Reminder");
        RechargeAmountActivity.clearOperatorPrefs(context);

        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Removing the key makes hasAddedCardsFlag report false again, not merely getAddedCards.
        edit.remove("AddedCards");
        edit.commit();

        com.meltelix.wibmo.core.android.ui.OverlayHelper.clearOverlayPrefs(context);

        SharedPreferences sp1 = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit1 = sp1.edit();
        // Removing the key makes isDeleteCustomContact read false again.
        edit1.remove("DeleteCustomContact");
        edit1.commit();

        SharedPreferences sp4 = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit4 = sp4.edit();
        edit4.putInt("USER_LOGIN_COUNT", 0);
        edit4.commit();

        if (PermissionUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SimProofStore.clearCache();
            // The in-memory copies are cleared along with the stored ones, so neither still holds
            // the old proof.
            SimProofStore.saveSimProof(context, null, null);
            DeviceProof.clearCachedKeys();
            DeviceProof.storeDeviceProof(context, null, null);
        }
    }

    public static void setAddedCards(Context context, boolean addedCards) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("AddedCards", addedCards);
        edit.commit();
    }

    /**
     * Tells "never set" apart from false, which getAddedCards cannot do because both read as false
     * there.
     */
    public static boolean hasAddedCardsFlag(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        return sp.contains("AddedCards");
    }

    public static boolean getAddedCards(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        boolean addedCards = sp.getBoolean("AddedCards", false);
        return addedCards;
    }

    /**
     * Counts up from 0, so the first call stores 1; clearUserData resets it to 0.
     */
    public static void incrementLoginCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        int count = sp.getInt("USER_LOGIN_COUNT", 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("USER_LOGIN_COUNT", count + 1);
        edit.commit();
    }

    public static int getLoginCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        int count = sp.getInt("USER_LOGIN_COUNT", 0);
        return count;
    }

    public static boolean isSimValidationEnabled() {
        return simValidationEnabled;
    }

    public static String getSimValidationPhoneNumbers() {
        return simValidationPhoneNumbers;
    }

    public static List<String> getUsersMobile() {
        return usersMobile;
    }

    public static void setUsersMobile(List<String> usersMobile) {
        UserSession.usersMobile = usersMobile;
    }

    public static void setSimValidationFlag(Context context, boolean flag) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("UserSimValidationFlag", flag);
        edit.commit();
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    public static boolean getSimValidationFlag(Context context) {
        SharedPreferences sp = context.getSharedPreferences("USER_PREF", Activity.MODE_PRIVATE);
        boolean flag = sp.getBoolean("UserSimValidationFlag", true);
        return flag;
    }

    public static boolean isHostDown() {
        return hostDown;
    }

    public static String getNumericCurrencyCode() {
        return numericCurrencyCode;
    }

    public static void setNumericCurrencyCode(String numericCurrencyCode) {
        UserSession.numericCurrencyCode = numericCurrencyCode;
    }

    public static LoginResponse getLoginResponse() {
        return loginResponse;
    }

    /**
     * Checks the PrefsEditorHolder store, not the plain "UserData" file.
     */
    private static boolean hasSharedPref(Context context, String key) {

        return new PrefsEditorHolder(context).contains(key);
    }

    // moves a value from the plain "UserData" prefs (new or legacy key) into the preference store under the new key
    private static void migrateSharedPref(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        String value = sp.getString(key, null);
        Log.d("UserSession", "SharedPrefData for " + key + "=" + value);
        new PrefsEditorHolder(context);
        // A value under the new key in "UserData" takes priority over the legacy key. Each value
        // found is copied, and then the old entry is removed, so migration runs at most once per
        // key. For example, a value only under "default_mobile" is copied to "DEFAULT_MOBILE" and
        // "default_mobile" is removed. If nothing is found, nothing is written and the check
        // repeats on the next call.
        if (value != null) {
            PrefsEditorHolder.editor().putString(key, value).commit();
            sp.edit().remove(key).commit();
        } else {
            String oldKey = legacyKeyMap.get(key);
            if (oldKey != null) {
                value = sp.getString(oldKey, null);
                Log.d("UserSession", "SharedPrefData for old key " + key + "=" + value);
                if (value != null) {
                    PrefsEditorHolder.editor().putString(key, value).commit();
                    sp.edit().remove(oldKey).commit();
                }
            }
        }
    }

    public static void setPcAccount(PCAccount obj) {
        pcAccount = obj;
    }

    public static void setSyncContact(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("SyncContact", true);
        edit.commit();
    }

    public static boolean isSyncContact(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        boolean flag = sp.getBoolean("SyncContact", false);
        return flag;
    }

    public static void setDeleteCustomContact(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("DeleteCustomContact", true);
        edit.commit();
    }

    public static boolean isDeleteCustomContact(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserData", Activity.MODE_PRIVATE);
        boolean flag = sp.getBoolean("DeleteCustomContact", false);
        return flag;
    }


    public static String getCustomerIdSetStatus() {
        return customerIdSetStatus;
    }

    public static String getCustomerId() {
        return customerId;
    }

    /**
     * Each map is filled once from this activity's resources; later calls keep the strings already
     * loaded.
     */
    public static void initTxnLabels(Activity activity) {

        if (txnTypeLabels == null) {
            txnTypeLabels = new HashMap(3);
            txnTypeLabels.put("I", activity.getString(R.string.label_credit));
            txnTypeLabels.put("O", activity.getString(R.string.label_debit));
            txnTypeLabels.put("A", activity.getString(R.string.label_all));
        }
        if (txnFilterLabels == null) {
            txnFilterLabels = new HashMap(4);
            txnFilterLabels.put("C", activity.getString(R.string.label_card));
            txnFilterLabels.put("W", activity.getString(R.string.label_wallet));
            txnFilterLabels.put("I", activity.getString(R.string.label_txn_iap));
            txnFilterLabels.put("MVISA", activity.getString(R.string.label_mvisa_txn_filter));
            txnFilterLabels.put("MasterPass Qr", activity.getString(R.string.label_masterpass_qr));
            txnFilterLabels.put("Rupay Qr", activity.getString(R.string.label_rupayqr));
            txnFilterLabels.put("A", activity.getString(R.string.label_all));

        }
    }

    /**
     * initTxnLabels must have run, and the key must be present in the chosen map. A missing key
     * makes toString fail with a NullPointerException.
     */
    public static String getTxnLabel(String key, boolean forType) {

        if (forType) {
            return txnTypeLabels.get(key).toString();
        } else {
            return txnFilterLabels.get(key).toString();
        }
    }
}
