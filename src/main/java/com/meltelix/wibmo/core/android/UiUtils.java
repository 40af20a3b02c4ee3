/*
 * Static helpers for the app's Android screens: toasts, alerts and progress dialogs, navigation to
 * the app's activities, logout, QR and card views, dynamic form rows for FundInput fields, contact
 * lookups, and transaction icons and text. Toasts are posted to a Handler bound to the thread that
 * runs initUiHandler, so that method must be looping before any toast call. Form rows built by
 * addFundInputRow give each view an id derived from a base id, and collectFundInputValue finds the
 * same views again by position*50+1000, so both sides must agree on that scheme. Logout runs the
 * server call off the main thread and then clears the session and restarts at the welcome or login
 * screen. Pixel and dp conversions share a lazily computed density.
 */
package com.meltelix.wibmo.core.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.alihafizji.library.CreditCardEditText;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.meltelix.wibmo.backend.pojo.MerchantSignupDetails;
import com.meltelix.wibmo.contacts.ContactSynService;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.LuhnValidator;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.android.animation.AnimationFactory;
import com.meltelix.wibmo.core.android.login.LoginActivity;
import com.meltelix.wibmo.core.android.login.LoginActivityA2;
import com.meltelix.wibmo.core.android.qco.QCOCheckoutReq;
import com.meltelix.wibmo.core.android.qco.QCOCheckoutRes;
import com.meltelix.wibmo.core.android.qco.QCOFinalActivity;
import com.meltelix.wibmo.core.android.qco.QCOHomeActivity;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.OtpSmsReader;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.KeyValue;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.core.pojo.MPosTxnReq;
import com.meltelix.wibmo.core.pojo.SendMoneyReq;
import com.meltelix.wibmo.core.pojo.UnClaimedFunds;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.exmodules.billpay.BillpayActivity;
import com.meltelix.wibmo.exmodules.billpay.BillpayActivityV1A3;
import com.meltelix.wibmo.exmodules.billpay.BillpayActivityV1A4;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;
import com.meltelix.wibmo.setting.AccountQRActivity;
import com.meltelix.wibmo.setting.ManageCardLimitsActivity;
import com.meltelix.wibmo.setting.PromoCodeActivity;
import com.meltelix.wibmo.setting.PromoReferralCodeActivity;
import com.meltelix.wibmo.setting.ReferralCodeActivity;
import com.meltelix.wibmo.setting.SettingActivity;
import com.meltelix.wibmo.setting.SettingActivityA2;
import com.meltelix.wibmo.setting.merchant.MerchantDetailActivity;
import com.meltelix.wibmo.setting.merchant.MerchantSignupActivity;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.Base64;
import com.meltelix.wibmo.util.ComingSoonActivity;
import com.meltelix.wibmo.wallet.CardDetails;
import com.meltelix.wibmo.wallet.ClaimFundsActivity;
import com.meltelix.wibmo.wallet.ShowQRCodeActivity;
import com.meltelix.wibmo.wallet.TryLaterActivity;
import com.meltelix.wibmo.wallet.account.AccountCardActivity;
import com.meltelix.wibmo.wallet.account.AccountHistoryActivity;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.cards.ManageCardsActivityV2;
import com.meltelix.wibmo.wallet.cards.ManageCardsActivityV2A2;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyListSourceActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyMPosAmtActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyMPosBillActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyMPosCardActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyMPosSignActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyMakeQRCodeActivity;
import com.meltelix.wibmo.wallet.mvisa.MVisaMerchantHomeV2Activity;
import com.meltelix.wibmo.wallet.notification.SavedNotificationActivity;
import com.meltelix.wibmo.wallet.other.club.PartnerClubActivity;
import com.meltelix.wibmo.wallet.other.dash.DashboardActivity;
import com.meltelix.wibmo.wallet.other.dash.DashboardCircleActivity;
import com.meltelix.wibmo.wallet.other.dash.DashboardS2Activity;
import com.meltelix.wibmo.wallet.other.dash.DashboardS3Activity;
import com.meltelix.wibmo.wallet.other.dash.DashboardS4Activity;
import com.meltelix.wibmo.wallet.other.dash.DashboardS5Activity;
import com.meltelix.wibmo.wallet.other.dash.DashboardS6Activity;
import com.meltelix.wibmo.wallet.other.offers.DealsActivityV2;
import com.meltelix.wibmo.wallet.other.offers.OfferActivity;
import com.meltelix.wibmo.wallet.other.offers.OfferConfirmActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2AccountActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyActivityV2A2;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyConfirmActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyListDestActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyListSelectActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyV2TabActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Action1;
import rx.Subscription;

@SuppressWarnings("unused")
public final class UiUtils {

    /**
     * Holds the RxJava subscription from the progress-dialog logout path. It is package-visible,
     * and each logout call on that path overwrites it.
     */
    static Subscription logoutSubscription;
    /**
     * Set to true by openAbout. This class never sets it back to false, so once About has been
     * opened in this process, isAboutOpened keeps returning true.
     */
    private static boolean aboutOpened;
    /**
     * Display scale factor equal to densityDpi / 160, so a 480 dpi screen gives 3.0. It only holds
     * a real value once densityInitialized is true.
     */
    private static float density;
    /**
     * Bound to the looper of the thread that ran initUiHandler. Every toast helper posts through
     * it. It is null before that call and again after release.
     */
    private static Handler uiHandler = null;
    /**
     * Written by readContactsFromIntent for each contact row and read again by that method's
     * chooser listener when the user taps. A tap therefore sees whatever value the most recent
     * call stored.
     */
    private static boolean contactHasPhone = false;
    /**
     * Uses a built-in pattern until initUiHandler replaces it with the pattern from the
     * date_format_1 string resource. The same instance is shared by every formatDate call.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yy hh:mm aaa");
    /**
     * Shared source of the random offsets used by showToastAtRandomPosition.
     */
    private static Random random = new Random();
    /**
     * Stays false until initDensity runs once. pxToDp and dpToPx check it so that density is
     * computed lazily from the first context they receive.
     */
    private static boolean densityInitialized = false;
    private static final String[] contactProjection = new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Email.DATA};
    private static boolean orientedPlain = false;

    /**
     * Returns null for a null date. Any other date is formatted with the current dateFormat, which
     * depends on whether initUiHandler has run yet.
     */
    public static String formatDate(Date date) {
        if (date == null)
            return null;
        return dateFormat.format(date);
    }

    /**
     * Turns the calling thread into the toast thread: it prepares a looper, creates uiHandler on
     * it and then blocks inside Looper.loop until release quits that looper. The call therefore
     * never returns during normal use and must run on its own thread. Any Throwable, including the
     * one thrown when the thread already has a looper, is reported to Bugsnag and leaves uiHandler
     * unset.
     */
    public static void initUiHandler(Context context) {
        try {
            // The resource pattern replaces the built-in one before the thread starts looping, so
            // formatDate uses it from this point on.
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_format_1));

            // Looper.prepare must come before new Handler(), because the no-argument Handler
            // constructor binds to the current thread's looper and fails if there is none.
            Looper.prepare();
            uiHandler = new Handler();
            // Blocks here and dispatches posted toast runnables until the looper is quit.
            Looper.loop();
        } catch (Throwable ex) {
            Bugsnag.notify(ex);
        }
    }

    /** Ends the looper thread that initUiHandler serves. */
    public static void release() {
        // The null check makes a second release call, or a call made before initUiHandler, a
        // no-op. Quitting lets initUiHandler's loop return, and clearing the field makes later
        // toast posts find no handler.
        if (uiHandler != null) {
            uiHandler.getLooper().quit();
            uiHandler = null;
        }
    }

    public static void placeholder() {

    }

    /**
     * Returns false for a null context. Otherwise it is true only when an active network exists
     * and is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network, as in airplane mode, yields null here and so false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Hides the soft keyboard of the focused view. It does nothing when no view has focus, because
     * hiding needs that view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && activity.getCurrentFocus() != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Sets the window's soft input mode to STATE_HIDDEN, so the keyboard stays closed when the
     * screen opens. No adjustResize or adjustPan flag is set here.
     */
    public static void setResizeOnKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    // uiHandler should have been initialized
    public static void showShortToast(final Context context, final String message) {
        // A null message or context returns without posting anything, so the caller gets no
        // feedback and no exception.
        if ((message == null) || (context == null)) {
            return;
        }
        // The toast is built on the handler's thread rather than the caller's thread, and this
        // method returns before it appears. If uiHandler is null, post throws a
        // NullPointerException.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                // getView may return null, for example for plain text toasts on newer platforms.
                // Both guards then skip the custom styling and the default toast look is used.
                View toastView = toast.getView();
                if (toastView != null) toastView.setBackgroundColor(context.getResources().getColor(R.color.color_for_toast));
                // The padding is 12 dp on the sides and 6 dp at the top and bottom. At density 2.0
                // that is 24 px and 12 px.
                if (toastView != null) toastView.setPadding(dpToPx(context, 12), dpToPx(context, 6), dpToPx(context, 12), dpToPx(context, 6));
                toast.show();
            }
        });
    }

    // uiHandler should have been initialized
    public static void showLongToast(final Context context, final String message) {
        // Same guard and posting path as showShortToast. Only the duration differs (LENGTH_LONG).
        if ((message == null) || (context == null)) {
            return;
        }
        // Posted to the toast thread, so uiHandler must already be set by initUiHandler.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                View toastView = toast.getView();
                if (toastView != null) toastView.setBackgroundColor(context.getResources().getColor(R.color.color_for_toast));
                if (toastView != null) toastView.setPadding(dpToPx(context, 12), dpToPx(context, 6), dpToPx(context, 12), dpToPx(context, 6));
                toast.show();
            }
        });
    }

    // uiHandler should have been initialized
    public static void showErrorToast(final Context context, final String message) {
        // Same guard and duration as showLongToast. The error variant differs only in the
        // background colour resource it applies.
        if ((message == null) || (context == null)) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                View toastView = toast.getView();
                // color_for_toast_error separates error toasts from the normal color_for_toast
                // background.
                if (toastView != null) toastView.setBackgroundColor(context.getResources().getColor(R.color.color_for_toast_error));
                if (toastView != null) toastView.setPadding(dpToPx(context, 12), dpToPx(context, 6), dpToPx(context, 12), dpToPx(context, 6));
                toast.show();
            }
        });
    }

    /**
     * Shows a long toast near the top of the screen, horizontally centred. Like the other toast
     * helpers it posts through uiHandler, so initUiHandler must have set it first.
     */
    public static void showCenteredToast(final Context context, final String message) {
        if ((message == null) || (context == null)) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                // The y offset of 120 dp puts the toast below the top edge. At density 3.0 this is
                // 360 px.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dpToPx(context, 120));
                View toastView = toast.getView();
                if (toastView != null) toastView.setBackgroundColor(context.getResources().getColor(R.color.color_for_toast));
                if (toastView != null) toastView.setPadding(dpToPx(context, 12), dpToPx(context, 6), dpToPx(context, 12), dpToPx(context, 6));

                toast.show();
            }
        });
    }

    // uiHandler should have been initialized
    private static void showToastAtRandomPosition(final Context context, View view,
                                                  final String message) {
        // Unlike the other toast helpers, this one does not check for a null message. It needs a
        // measured view, because the random range comes from the view's size.
        if (context == null) {
            return;
        }

        // The margins of 100 px and 200 px keep the toast from starting at the far bottom or
        // right. The view must be wider than 200 px and taller than 100 px, because Random.nextInt
        // throws IllegalArgumentException for a bound of zero or less.
        int height = view.getHeight() - 100;
        int width = view.getWidth() - 200;

        // The random pixel position is converted to dp before it is used as a gravity offset. For
        // example, on a 1080 px wide view at density 3.0 the bound is 880, and a draw of 600
        // becomes 200.
        final int x = pxToDp(context, random.nextInt(width));
        final int y = pxToDp(context, random.nextInt(height));

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                // Gravity.LEFT with these offsets places the toast at (x, y) measured from the
                // left edge.
                toast.setGravity(Gravity.LEFT, x, y);
                toast.show();
            }
        });

    }

    /**
     * Shorthand for the three-argument showAlert with no follow-up action.
     */
    @SuppressLint("NewApi")
    public static void showAlert(final Activity activity, String message) {
        showAlert(activity, message, null);
    }

    /**
     * Shows a modal message with a single OK button. A null or blank message shows nothing and
     * runs nothing, so the runnable is skipped too.
     */
    @SuppressLint("NewApi")
    public static void showAlert(final Activity activity, String message,
                                 final Runnable runnable) {
        if ((message == null) || message.trim().equals(""))
            return;
        AlertDialog.Builder alertBuilder = null;
        try {
            // The themed wrapper applies WibmoDialogStyle. If building it throws, the builder
            // falls back to the activity's own theme.
            android.support.v7.view.ContextThemeWrapper ctw = new android.support.v7.view.ContextThemeWrapper(activity, R.style.WibmoDialogStyle);
            alertBuilder = new AlertDialog.Builder(ctw);
        } catch (Throwable th) {
            // not supported
            alertBuilder = new AlertDialog.Builder(activity);
        }
        // Not cancelable, so back or an outside tap cannot dismiss it. The runnable therefore only
        // runs after the button is pressed.
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(message);
        // The only button is placed in the negative slot, with the ok label.
        alertBuilder.setNegativeButton(com.telrovan.R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        try {
                            // cancel can throw IllegalArgumentException if the window is already
                            // detached. That case is ignored so the runnable still runs.
                            dialog.cancel();
                        } catch (IllegalArgumentException ex) {
                            // ignored
                        }
                        // The runnable runs after the dialog has been cancelled, on the thread
                        // that handles the click.
                        if (runnable != null)
                            runnable.run();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        // If the activity can no longer show a window and show throws, the same text is shown as a
        // long toast instead, and the runnable is then never run.
        try {
            alert.show();
        } catch (Throwable th) {
            // fall back to a toast
            showLongToast(activity, message);
        }
    }

    /**
     * Builds the Play Store web address for the package named by the app_package_name resource.
     */
    private static String getPlayStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getResources().getString(R.string.app_package_name);
    }

    /**
     * Prefers the market_share_custom_link resource. When that string is empty it falls back to
     * the Play Store web address.
     */
    public static String shareLink(Context context) {
        String shareLink = context.getResources().getString(R.string.market_share_custom_link);
        if (shareLink == null || shareLink.isEmpty())
            shareLink = getPlayStoreUrl(context);
        return shareLink;
    }

    public static void openPlayStore(Context context) {
        String marketLink = context.getResources().getString(R.string.market_link);
        String packageName = context.getResources().getString(R.string.app_package_name);
        // market_link is used as a prefix with the package name appended.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink + packageName));
        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // if can open market link, else do it url
        if (hasActivityFor(context, marketIntent)) {
            // Used when some installed app can handle the market link. Otherwise the same page is
            // opened through the web address, which a browser can handle.
            context.startActivity(marketIntent);
        } else {
            marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPlayStoreUrl(context)));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        }
    }

    public static void openLink(Context context, String link) {
        // Null, empty or whitespace-only links return at once without starting anything.
        if (link == null || link.trim().isEmpty())
            return;
        try {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starts the link only when some activity resolves it, so an unhandled scheme is
            // skipped silently.
            if (hasActivityFor(context, linkIntent)) {
                context.startActivity(linkIntent);
            }
        } catch (ActivityNotFoundException ex) {
            // Reported rather than rethrown, so a bad link never crashes the caller.
            Bugsnag.notify(ex);
        }
    }

    /**
     * Starts AboutActivity and records that it was opened.
     */
    @SuppressLint("NewApi")
    public static void openAbout(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
        // Set after startActivity returns. The class has no path that clears it.
        aboutOpened = true;
    }

    public static boolean isAboutOpened() {
        return aboutOpened;
    }

    /**
     * When the wallet maintenance flag is on, TryLater opens instead. When the caller is already
     * the wallet screen, nothing is started, so repeated taps do not stack copies.
     */
    public static void openWallet(Activity activity) {
        if (RemoteConfigFlags.isWalletUnderMaintenance()) {
            openTryLater(activity);
        } else {
            // open wallet activity if not already in wallet activity
            if (!(activity instanceof WalletActivityV2)) {
                Intent intent = new Intent(activity, WalletActivityV2.class);
                // The refresh extra is passed as the string "false", not as a boolean.
                intent.putExtra("wibmo.wallet.account.refresh", "false");
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Passes the title through the "title" extra to ComingSoonActivity.
     */
    public static void openComingSoon(Activity activity, String title) {
        Intent intent = new Intent(activity, ComingSoonActivity.class);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    public static void openAccountHistory(Context context) {
        context.startActivity(new Intent(context, AccountHistoryActivity.class));
    }

    public static void openOfferConfirm(Context context) {
        context.startActivity(new Intent(context, OfferConfirmActivity.class));
    }

    public static void openDeals(Activity activity) {
        activity.startActivity(new Intent(activity, DealsActivityV2.class));
    }

    public static void openPartnerClub(Context context) {
        context.startActivity(new Intent(context, PartnerClubActivity.class));
    }

    public static void openAccountCard(Context context) {
        context.startActivity(new Intent(context, AccountCardActivity.class));
    }

    public static void openFeedback(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    /**
     * Routes to one of four bill-pay screens, unless the recharge maintenance flag sends the user
     * to TryLater.
     */
    public static void openBillpay(Context context) {
        if (RemoteConfigFlags.isRechargeUnderMaintenance()) {
            openTryLater(context);
        } else {
            // ui_var_billpay picks the screen: 2 opens the generic web shell with the
            // ex_module_recharge URL, 3 and 4 open their own activities, and any other value opens
            // BillpayActivity.
            int uiVar = context.getResources().getInteger(R.integer.ui_var_billpay);
            if (uiVar == 2) {
                String uiUrl = context.getResources().getString(R.string.ex_module_recharge);
                Intent intent = new Intent(context, GenericIAPShellActivity.class);
                intent.putExtra("page_title", context.getString(R.string.title_billpay));
                // The shell reads its page title and target from the page_title and url_to_post
                // extras.
                intent.putExtra("url_to_post", uiUrl);
                context.startActivity(intent);
            } else if (uiVar == 3) {
                context.startActivity(new Intent(context, BillpayActivityV1A3.class));
            } else if (uiVar == 4) {
                context.startActivity(new Intent(context, BillpayActivityV1A4.class));
            } else {
                context.startActivity(new Intent(context, BillpayActivity.class));
            }
        }
    }

    /**
     * Shared fallback screen for the maintenance and disabled-feature checks in this class.
     */
    public static void openTryLater(Context context) {
        context.startActivity(new Intent(context, TryLaterActivity.class));
    }

    public static void openOffer(Context context) {
        context.startActivity(new Intent(context, OfferActivity.class));
    }

    public static void openSavedNotifications(Context context) {
        context.startActivity(new Intent(context, SavedNotificationActivity.class));
    }

    public static void openCustomerBankDetails(Context context) {
        context.startActivity(new Intent(context, CustomerBankDetailsActivity.class));
    }

    /**
     * ui_var_setting equal to 2 opens SettingActivityA2, and any other value opens
     * SettingActivity.
     */
    public static void openSettings(Activity activity) {
        int uiVar = activity.getResources().getInteger(R.integer.ui_var_setting);
        Intent intent = (uiVar == 2) ? new Intent(activity, SettingActivityA2.class) : new Intent(
                activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Opens the send-money list with no group type and the mode string "both".
     */
    public static void openSendMoney(Context context) {
        openSendMoneyList(context, null, "both");
    }

    /**
     * Starts the bank-account send-money screen. Its result comes back under request code 105.
     */
    public static void openSendMoneyForResult(Activity activity) {
        Intent intent = new Intent(activity, SendMoney2AccountActivity.class);
        activity.startActivityForResult(intent, 105);
    }

    /**
     * Chooses the send-money entry screen. With enable_sendmoney_compact_ui on, send_money_var 1
     * selects the tab screen and any other value selects SendMoneyActivityV2A2. With it off, a
     * non-null DFGroupType selects the list-select screen and null selects the destination list.
     */
    public static void openSendMoneyList(Context context, DFGroupType dfGroupType, String emailOrMobile) {
        Intent intent;
        Resources res = context.getResources();
        boolean flag = res.getBoolean(R.bool.enable_sendmoney_compact_ui);
        int uivar = res.getInteger(R.integer.send_money_var);
        if (flag) {
            if (uivar == 1) {
                intent = new Intent(context, SendMoneyV2TabActivity.class);
                // Only the tab screen receives the email-or-mobile mode string. The other targets
                // ignore that argument.
                intent.putExtra("emailOrmobile", emailOrMobile);
            } else {
                intent = new Intent(context, SendMoneyActivityV2A2.class);
            }
        } else {
            if (dfGroupType != null) {
                intent = new Intent(context, SendMoneyListSelectActivity.class);
                // The group type travels as an extra and is used only when the compact UI is off.
                intent.putExtra("com.meltelix.pc.android.sendmoney.DFGroupType", dfGroupType);
            } else {
                intent = new Intent(context, SendMoneyListDestActivity.class);
            }
        }
        // When the context is an Activity, the screen starts for a result under request code 101.
        // Any other context starts it plainly and no result comes back.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 101);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Opens the load-money source list with no amount, no CLEAR_TOP and the normal request code.
     */
    public static void openLoadMoney(Context context) {
        startLoadMoney(context, false, 0, false);
    }

    /**
     * Opens the load-money source list with a preset amount and an optional CLEAR_TOP.
     */
    public static void openLoadMoneyWithAmount(Context context, boolean clearTop, long amount) {
        startLoadMoney(context, clearTop, amount, false);
    }

    /**
     * Starts load money, unless the wallet maintenance flag routes to TryLater. The amount is
     * always sent as a long extra, so 0 means no preset amount.
     */
    public static void startLoadMoney(Context context, boolean clearTop, long amount, boolean booking) {
        if (RemoteConfigFlags.isWalletUnderMaintenance()) {
            openTryLater(context);
        } else {
            Intent intent = loadMoneyIntent(context);
            intent.putExtra("amount", amount);
            if (clearTop)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (context instanceof Activity) {
                // Booking flows get request code 205 and other flows get 100, so onActivityResult
                // can tell them apart.
                if (booking) {
                    ((Activity) context).startActivityForResult(intent, 205);
                } else {
                    ((Activity) context).startActivityForResult(intent, 100);
                }
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Exposes the load-money intent so callers can add extras before starting it.
     */
    public static Intent loadMoneyIntent(Context context) {
        return new Intent(context, LoadMoneyListSourceActivity.class);
    }

    /**
     * Pins the activity to its current orientation, for example while a dialog is up. A null
     * activity returns at once, and any Throwable is reported rather than thrown.
     */
    public static void lockOrientation(Activity act) {
        if (act == null)
            return;
        try {
            int orientation = act.getResources().getConfiguration().orientation;
            // Display rotation tells whether the device is upside down relative to its natural
            // orientation, and the configuration tells portrait from landscape.
            int rotation = act.getWindowManager().getDefaultDisplay().getOrientation();
            int version = Build.VERSION.SDK_INT;
            // Rotation 0 or 90 maps to plain portrait or landscape. Rotation 180 or 270 maps to
            // the reverse forms. For example, rotation 270 with a landscape configuration locks to
            // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if ((rotation == Surface.ROTATION_180)
                    || (rotation == Surface.ROTATION_270)) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        } catch (Throwable th) {
            Bugsnag.notify(th);
        }
    }

    /**
     * Undoes lockOrientation by setting UNSPECIFIED, so the system chooses the orientation again.
     */
    public static void resetOrientation(Activity act) {
        if (act == null)
            return;
        try {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Throwable th) {
            Bugsnag.notify(th);
        }
    }

    /**
     * Shows an indeterminate progress dialog. It returns null if ProgressDialog.show throws, so
     * callers must check the result before dismissing it.
     */
    public static ProgressDialog showProgressDialog(Activity callerActivity, String title,
                                                    String message) {
        ProgressDialog progress = null;
        try {
            // The last argument makes the dialog indeterminate.
            progress = ProgressDialog.show(callerActivity, title, message, true);
            progress.setInverseBackgroundForced(true);
            progress.setProgressStyle(android.R.attr.progressBarStyleInverse);
        } catch (Throwable th) {
            Bugsnag.notify(th);
        }
        return progress;
    }

    /**
     * Same as goToLoginScreen: opens the login screen with close=false and no message, then
     * finishes the caller.
     */
    public static void goToLogin(Activity activity) {
        startLoginScreen(activity, false, null);
    }

    public static void goToLoginScreen(Activity activity) {
        startLoginScreen(activity, false, null);
    }

    /**
     * Replaces the whole task with the login screen and finishes the caller. The close flag and an
     * optional message reach the login screen as the "close" and "msg" extras.
     */
    private static void startLoginScreen(Activity activity, boolean close, String message) {
        // loginActivityClass chooses which login activity to open, based on a resource.
        Intent intent = new Intent(activity, loginActivityClass(activity));
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so back from login
        // cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("close", close);
        if (message != null) {
            intent.putExtra("msg", message);
        }
        activity.startActivity(intent);
        // The caller is finished as well, in case the task flags leave it alive.
        activity.finish();
    }

    /**
     * ui_var_login equal to 2 selects LoginActivityA2, and any other value selects LoginActivity.
     */
    public static Class loginActivityClass(Activity activity) {
        int uivar = activity.getResources().getInteger(R.integer.ui_var_login);
        return (uivar == 2) ? LoginActivityA2.class : LoginActivity.class;
    }

    /**
     * Same task-clearing start as startLoginScreen, but it always targets WelcomeActivityV2.
     */
    public static void goToWelcome(Activity activity, boolean close, String message) {
        Intent intent = new Intent(activity, WelcomeActivityV2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("close", close);
        if (message != null) {
            intent.putExtra("msg", message);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Restarts the task at the home class that UserSession picks for the current theme. close is
     * always false, and msg is added only when a message is given.
     */
    public static void goToHome(Activity activity, String message) {
        Intent intent = new Intent(activity, UserSession.getThemeActivityClass(activity));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("close", false);
        if (message != null) {
            intent.putExtra("msg", message);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    public static void goToLoginWithCallback(Activity activity, Class callbackTo,
                                             Bundle extras, Uri data) {
        // Always uses LoginActivity, not loginActivityClass. It also omits CLEAR_TASK, so only the
        // activities above an existing login instance are cleared.
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The Class object is passed as a Serializable extra, so the login screen can start it
        // once sign-in completes.
        intent.putExtra("callback", callbackTo);

        // The extras are added after "callback", so a bundle entry with that same key replaces the
        // class set above.
        if (extras != null)
            intent.putExtras(extras);

        if (data != null)
            intent.setData(data);

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the login screen with close=true, then finishes the caller.
     */
    public static void goToLoginAndClose(Activity activity) {
        startLoginScreen(activity, true, null);
    }

    /**
     * Signs the user out in up to three steps. If the kiosk flag is on, themeApplied is reset on a
     * background thread. With multisession enabled, the server logout runs on its own thread while
     * the local session is cleared at once. Otherwise a progress dialog blocks the screen until
     * the server call returns on an io thread, and only then is the session cleared.
     */
    public static void logout(final Activity activity, final boolean fromBackButton) {
        if (RemoteConfigFlags.isKiaskEnabled()) {
            Thread kiaskLogoutThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // This runs on a separate thread and is not awaited, so it may finish
                        // after the screen change below.
                        UiHelper.themeApplied = false;
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            };
            kiaskLogoutThread.setName("Kiask Logout");
            kiaskLogoutThread.start();
        }

        // Reads the enable_multisession flag from remote config.
        if (RemoteConfigFlags.remoteConfig.getBoolean("enable_multisession", "configns:firebase")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        WibmoApi.logoutUser(activity);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }.start();

            // Runs right after starting the thread, without waiting for the server logout to
            // finish or fail.
            finishLogout(activity, fromBackButton);

        } else {
            final Dialog alertDialog = new Dialog(activity);

            // Any exception from logoutUser is swallowed and the callable always returns true. The
            // subscriber therefore always runs, and the local logout proceeds even when the server
            // call fails.
            Observable o = Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        WibmoApi.logoutUser(activity);
                    } catch (Exception ex) {
                        // ignored
                    }
                    return true;
                }
            });

            // call this before subscribe..
            showLogoutProgress(activity, alertDialog, true);
            // The callable runs on the io scheduler and the callback on the main thread, because
            // the dialog and activity changes must happen on the UI thread.
            logoutSubscription = o.subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean done) {
                            showLogoutProgress(activity, alertDialog, false);
                            finishLogout(activity, fromBackButton);
                        }
                    });

        }
    }

    private static void finishLogout(Activity activity, boolean fromBackButton) {
        if (activity != null) {
            // Sends queued Google Analytics hits before the session is cleared and the task is
            // replaced.
            GoogleAnalytics.getInstance(activity).dispatchLocalHits();
            // The welcome-screen preference is read before clearSession runs. The value "welcome"
            // sends the user to the welcome screen, and any other value sends them to login.
            String walcomeScreen = AppPreferenceUtils.getWelcomeScreen(activity);
            try {
                // A failure while clearing the session is ignored, so navigation still happens.
                UserSession.clearSession();
            } catch (Exception ex) {
                // ignored
            }
            if ("welcome".equals(walcomeScreen)) {
                // fromBackButton becomes the "close" extra, and label_post_logout is passed as the
                // message.
                goToWelcome(activity, fromBackButton, activity.getString(R.string.label_post_logout));
            } else {
                startLoginScreen(activity, fromBackButton, activity.getString(R.string.label_post_logout));
            }
        }
    }

    /**
     * Passes the MerchantSignupDetails under the "mDetails" extra, the same key that
     * openMerchantDetail uses.
     */
    public static void openMerchantSignup(Context context, MerchantSignupDetails details) {
        Intent intent = new Intent(context, MerchantSignupActivity.class);
        intent.putExtra("mDetails", details);
        context.startActivity(intent);
    }

    public static void openMerchantDetail(Context context, MerchantSignupDetails details) {
        Intent intent = new Intent(context, MerchantDetailActivity.class);
        intent.putExtra("mDetails", details);
        context.startActivity(intent);
    }

    /**
     * Shows or hides the logout progress dialog. Showing also locks orientation, and hiding resets
     * it. Every Throwable is swallowed, so a failure here never stops the logout.
     */
    private static void showLogoutProgress(Activity activity, Dialog dialog, boolean show) {
        try {
            // The content view is set again on every call, including the hide call. The progress
            // bar found below is therefore the one from that fresh layout.
            dialog.setContentView(R.layout.activity_custom_dialog);
            SmoothProgressBar mSmoothProgressBar = (SmoothProgressBar) dialog.findViewById(com.telrovan.R.id.smoothprogressbar);
            if (show) {
                // Not cancelable, so the user cannot dismiss it before the logout callback runs.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // Orientation is locked while the dialog shows, because a rotation would recreate
                // the activity under it. The hide branch undoes this through resetOrientation.
                lockOrientation(activity);
                if (mSmoothProgressBar != null) {
                    mSmoothProgressBar.setVisibility(View.VISIBLE);
                    mSmoothProgressBar.progressiveStart();
                }
                dialog.show();
            } else {
                if (mSmoothProgressBar != null) {
                    mSmoothProgressBar.progressiveStop();
                    mSmoothProgressBar.setVisibility(View.INVISIBLE);
                }

                resetOrientation(activity);
                // Dismisses only a dialog that is still showing. An IllegalArgumentException from
                // an already detached window is ignored.
                if ((dialog != null)
                        && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException ex) {
                        // ignored
                    }
                }
            }
        } catch (Throwable th) {
            // ignored
        }
    }

    /**
     * Logs out as if the back button was not used, so the next screen gets close=false.
     */
    public static void logoutNow(Activity activity) {
        logout(activity, false);
    }

    public static void openQcoHome(Activity activity, QCOCheckoutReq req) {
        Intent intent = new Intent(activity, QCOHomeActivity.class);
        // The request is sent under the "QCOCheckoutReq" extra.
        intent.putExtra("QCOCheckoutReq", req);
        activity.startActivity(intent);
    }

    public static void openClaimFunds(Activity activity, UnClaimedFunds unClaimedFunds) {
        Intent intent = new Intent(activity, ClaimFundsActivity.class);
        intent.putExtra("UnClaimedFunds", unClaimedFunds);
        // Request code 303 identifies the claim-funds result in the caller's onActivityResult.
        activity.startActivityForResult(intent, 303);
    }

    /**
     * Hands the checkout result to QCOFinalActivity under the "QCOCheckoutRes" extra.
     */
    public static void openQcoFinal(Activity activity, QCOCheckoutRes res) {
        Intent intent = new Intent(activity, QCOFinalActivity.class);
        intent.putExtra("QCOCheckoutRes", res);
        activity.startActivity(intent);
    }

    /**
     * Converts pixels to dp, rounding to the nearest integer. At density 3.0, 100 px gives
     * (int)(33.33 + 0.5) = 33.
     */
    public static int pxToDp(Context context, int pixels) {
        if (!densityInitialized) {
            // The density is computed once from the first context seen. Later contexts, even ones
            // with other metrics, reuse the cached value.
            initDensity(context);
        }
        return (int) ((pixels / density) + 0.5);
    }

    /**
     * Despite its parameter name, this takes dp and returns pixels. At density 2.0, 12 dp gives
     * (int)(24 + 0.5) = 24.
     */
    public static int dpToPx(Context context, int pixels) {
        if (!densityInitialized) {
            initDensity(context);
        }
        return (int) ((pixels * density) + 0.5);
    }

    /**
     * Computes density as densityDpi / 160 and marks it cached. For example, 320 dpi gives 2.0.
     * Calling it directly refreshes the cache.
     */
    public static void initDensity(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.densityDpi / 160f;
        densityInitialized = true;
    }

    /**
     * Decodes a drawable resource downsampled toward a 100 dp square, so large artwork does not
     * use full-size memory.
     */
    public static Bitmap decodeSampledBitmap(Context context, Resources res, int resId) {
        // First decode with inJustDecodeBounds=true to check dimensions
        int reqWidth = dpToPx(context, 100);
        // At density 2.0 the target is 200 x 200 px.
        int reqHeight = dpToPx(context, 100);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the width and height. No pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the target on both sides keep inSampleSize 1.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            // For a 1000 x 600 image with a 200 px target, heightRatio is round(3.0) = 3 and
            // widthRatio is round(5.0) = 5, so the smaller value, 3, is used.
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = widthRatio > heightRatio ? heightRatio : widthRatio;
        }

        // Decode bitmap with inSampleSize set
        options.inSampleSize = inSampleSize;
        // The second pass decodes the pixels using the chosen sample size.
        options.inJustDecodeBounds = false;
        // inPurgeable and inDither are legacy decode hints. Platforms that no longer honour them
        // ignore them.
        options.inPurgeable = true;
        options.inDither = true;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Renders text as a black-on-white QR bitmap that is 250 dp on each side. It returns null if
     * encoding or bitmap creation fails.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap generateQrCode(Context context, String url) {
        Bitmap bitmap = null;
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // At density 3.0 the size requested from the encoder is 750 x 750 px.
            int WIDTH = dpToPx(context, 250), HEIGHT = dpToPx(context, 250);
            // ZXing returns a module matrix at the requested size, scaled up from the QR grid.
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Each set module becomes opaque black (0xFF000000) and every other cell
                    // opaque white. The pixel array is filled row by row, with offset = y * width.
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            // ARGB_8888 holds the opaque colours exactly. One int is used per pixel, so 750 x 750
            // needs 562,500 ints.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Throwable th) {
            // The failure is reported, and the method still returns null instead of throwing.
            Bugsnag.notify(th);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Opens ShowQRCodeActivity with NFC and the email button both off.
     */
    public static void showQrCode(Activity activity, String qrData, String qrTitle, String qrMsg) {
        showQrCodeWithOptions(activity, qrData, qrTitle, qrMsg, false, false);
    }

    /**
     * The QR payload, title, message and both option flags all travel as extras. The QR itself is
     * drawn by ShowQRCodeActivity.
     */
    public static void showQrCodeWithOptions(Activity activity, String qrData, String qrTitle, String qrMsg,
                                             boolean showNFC, boolean showEmailButton) {
        Intent intent = new Intent(activity, ShowQRCodeActivity.class);
        intent.putExtra("qrData", qrData);
        intent.putExtra("qrTitle", qrTitle);
        intent.putExtra("qrMsg", qrMsg);
        intent.putExtra("showNFC", showNFC);
        intent.putExtra("showEmail", showEmailButton);
        activity.startActivity(intent);
    }

    /**
     * Shows an existing QR bitmap in a dialog with a title, a message and a back button. A failure
     * to show is reported, not thrown.
     */
    public static void showQrDialog(Activity activity, Bitmap qrBitmap, String qrTitle, String qrMsg) {
        Dialog dialog = null;
        try {
            // The dialog theme follows the API level: DeviceDefault from Ice Cream Sandwich on,
            // Holo from Honeycomb on, and the base dialog theme before that. If that constructor
            // throws, the default dialog is used.
            dialog = new Dialog(activity,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? android.R.style.Theme_DeviceDefault_Dialog :
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? android.R.style.Theme_Holo_Dialog :
                                    android.R.style.Theme_Dialog);
        } catch (Throwable th) {
            // not supported
            dialog = new Dialog(activity);
        }
        // The layout must contain the text, image and btnBack ids looked up below. Otherwise the
        // setters throw a NullPointerException before the dialog is shown.
        dialog.setContentView(R.layout.dialog_qrcode);
        dialog.setTitle(qrTitle);
        TextView text = (TextView) dialog.findViewById(com.facebook.R.id.text);
        text.setText(qrMsg);
        ImageView image = (ImageView) dialog.findViewById(com.facebook.R.id.image);
        image.setImageBitmap(qrBitmap);
        final Dialog dialogRef = dialog;
        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        // The back button only dismisses a dialog that is still showing. An
        // IllegalArgumentException from a detached window is ignored.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((dialogRef != null)
                        && dialogRef.isShowing()) {
                    try {
                        dialogRef.dismiss();
                    } catch (IllegalArgumentException ex) {
                        // ignored
                    }
                }

            }
        });
        try {
            dialog.show();
        } catch (Throwable th) {
            Bugsnag.notify(th);
        }
    }

    /**
     * Same routing as openWallet, but it accepts any Context. For an Activity caller the wallet
     * starts for a result under request code 101.
     */
    public static void showQr(Context context) {
        if (RemoteConfigFlags.isWalletUnderMaintenance()) {
            openTryLater(context);
        } else {
            // open wallet activity if not already in wallet activity
            if (!(context instanceof WalletActivityV2)) {
                // Nothing starts when the caller is already the wallet screen.
                Intent intent = new Intent(context, WalletActivityV2.class);
                intent.putExtra("wibmo.wallet.account.refresh", "false");
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 101);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }

    public static void openAccountQr(Context context) {
        context.startActivity(new Intent(context, AccountQRActivity.class));
    }

    /**
     * Checks a scanned QR payload before opening the send-money confirm screen. A null payload
     * shows a no-scan toast, and a payload that does not start with the send-money URL shows a
     * bad-input toast.
     */
    public static void handleScannedUrl(Activity activity, String dataUrl) {
        // These toasts post through uiHandler, so initUiHandler must have set it.
        if (dataUrl == null) {
            showLongToast(activity, activity.getString(R.string.error_qr_noscan));
        } else if (!dataUrl.toLowerCase().startsWith(CoreHelper.getSendMoneyUrl(activity).toLowerCase())) {
            CoreHelper.getSendMoneyUrl(activity);
            showLongToast(activity, activity.getString(R.string.error_confirm_badinput));
        } else {
            // Only payloads that pass the case-insensitive prefix check reach the confirm screen.
            // They are passed unchanged under the "url" extra.
            Intent scanIntent = new Intent(activity, SendMoneyConfirmActivity.class);
            scanIntent.putExtra("url", dataUrl);
            activity.startActivity(scanIntent);
        }
    }

    /**
     * Reads one FundInput's current value into retValues, checking it on the way. It throws
     * IllegalArgumentException with a user-facing message when the input is invalid. Values are
     * written as each check passes, so when a later input fails, the entries for earlier inputs
     * are already in the map. It finds the views by position*50+1000, which only works if
     * addFundInputRow was given that number as baseId.
     */
    public static void collectFundInputValue(Context ctx, Map<String, String> retValues, FundInput fi, LinearLayout fundInputLayout, int position) throws IllegalArgumentException {
        // Hidden inputs have no view, so their value comes from the FundInput itself. A mandatory
        // hidden input with an empty value is rejected.
        if (fi.isHidden()) {
            if (fi.isMandatory() && (fi.getValue().length() == 0)) {
                throw new IllegalArgumentException("Please input " + fi.getLabel());
            }
            retValues.put(fi.getId(), fi.getValue());
        } else if (fi.getType() != FundInput.BUTTON) {
            // BUTTON inputs fall through every branch below and contribute nothing.
            if (fi.getType() == FundInput.RADIOBUTTON) {
                // For position 2 the id is 1100. Here that view is a RadioGroup when there are
                // three options or fewer, and a Spinner when there are more.
                View v = fundInputLayout.findViewById((position * 50) + 1000);
                if (v instanceof RadioGroup) {
                    RadioGroup rg = (RadioGroup) v;
                    // A tag on the RadioGroup overrides the checked button. It is cleared after
                    // being read, so it applies to this call only.
                    if (rg.getTag() != null) {
                        retValues.put(fi.getId(), "" + rg.getTag());
                        rg.setTag(null);
                    } else {
                        int id = rg.getCheckedRadioButtonId();
                        // -1 means nothing is checked. The error message names the label text
                        // before the first '#'.
                        if (id == -1) {
                            String label = fi.getLabel();
                            String key = label.substring(0, label.indexOf("#"));
                            throw new IllegalArgumentException("Please do select " + key);
                        }
                        // Each RadioButton carries its submitted value as its tag, not as its
                        // visible text.
                        RadioButton rb = (RadioButton) fundInputLayout.findViewById(id);
                        retValues.put(fi.getId(), "" + rb.getTag());
                    }
                } else if (v instanceof Spinner) {
                    Spinner spinner = (Spinner) v;
                    // Each spinner item is a KeyValue, and its id is submitted rather than the
                    // shown value.
                    KeyValue o = (KeyValue) spinner.getSelectedItem();
                    if (o == null) {
                        throw new IllegalArgumentException("Please do select " + fi.getLabel());
                    }
                    retValues.put(fi.getId(), "" + o.getId());
                }
            } else if (fi.getType() == FundInput.RADIOBUTTON_WITH_ROOT) {
                // The value comes from the FundInput, not from a view.
                retValues.put(fi.getId(), "" + fi.getValue());
            } // code for card exp type
            else if (fi.getType() == FundInput.CARD_EXP) {
                // The year spinner is baseId+1 and the month spinner is baseId. For position 0
                // those are 1001 and 1000.
                int id = position * 50 + 1000 + 1;
                Spinner yearS = (Spinner) fundInputLayout.findViewById(id);
                id = position * 50 + 1000 + 0;
                Spinner monthS = (Spinner) fundInputLayout.findViewById(id);
                // Year then month, so selecting the fourth year and the third month gives a yyyyMM
                // string ending in "03". addFundInputRow reads the same six-character format back.
                String selectedDate = (String) yearS.getSelectedItem() + (String) monthS.getSelectedItem();
                retValues.put(fi.getId(), selectedDate);
            } else if ((fi.getType() == FundInput.CHECKBOX) || (fi.getType() == FundInput.SKIP_IVR)) {
                // Checkbox and skip-IVR values are submitted as the strings "true" or "false".
                int id = position * 50 + 1000;
                CheckBox ck = (CheckBox) fundInputLayout.findViewById(id);
                retValues.put(fi.getId(), "" + ck.isChecked());
            } else if (fi.getType() == FundInput.WEB_FORM_EMBEDDED) {
                // Each web form entry is stored under its own key, not under fi.getId(). An entry
                // with the same key as another input overwrites it.
                Map<String, String> webFormValues = fi.getExtraResData();
                for (String key : webFormValues.keySet()) {
                    retValues.put(key, webFormValues.get(key));
                }
            } else if (fi.getType() == FundInput.WEB_IMG) {
                // nothing to collect!!
            } else {
                // Every remaining type is read as text from the TextView at baseId.
                int id = position * 50 + 1000;
                TextView nameInput = (TextView) fundInputLayout.findViewById(id);
                // Only mandatory inputs reject empty text. Optional empty inputs go on and are
                // submitted as an empty string.
                if ((nameInput.getText().length() == 0) && fi.isMandatory()) {
                    String label = fi.getLabel();
                    if (fi.getType() == FundInput.RADIOBUTTON) {
                        String key = label.substring(0, label.indexOf("#"));
                        throw new IllegalArgumentException("Please input value for " + key);
                    } else {
                        throw new IllegalArgumentException("Please input value for " + label);
                    }
                }
                // Editable fields are trimmed in the view itself, so the user sees the exact text
                // that is submitted.
                if (fi.isEditable()) {
                    nameInput.setText(nameInput.getText().toString().trim());
                }
                // An amount must parse as a float and have at most two digits after the dot.
                // "10.5" and "10." pass, while "10.505" fails the decimal check.
                if (fi.getType() == FundInput.AMOUNT) {
                    String amountStr = nameInput.getText().toString();
                    // This parse only validates the text. The submitted value is the original
                    // string, not the parsed float.
                    try {
                        Float amount = Float.parseFloat(amountStr);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException(ctx.getString(R.string.error_amount_valid));
                    }
                    // Everything after the first dot counts as decimals, so "10.505" has three and
                    // is rejected.
                    int index = amountStr.indexOf(".");
                    if (index != -1) {
                        int decimal = amountStr.substring(index + 1).length();
                        if (decimal > 2) {
                            throw new IllegalArgumentException(ctx.getString(R.string.error_amount_valid_decimal));
                        }
                    }
                    retValues.put(fi.getId(), amountStr);
                } else if ((fi.getType() == FundInput.EMAIL) || (fi.getType() == FundInput.MOBILE)) {
                    // Spaces are removed before checking, so a mobile entered in groups, such as
                    // "98765 43210", is checked and stored as one run of digits.
                    String inputStr = nameInput.getText().toString().replaceAll(" ", "");
                    // for mobile check length
                    if (fi.getType() == FundInput.MOBILE) {
                        // Long.parseLong rejects letters, dashes and any other symbol. A leading
                        // '+' still parses, which is why the prefix check below also tests for
                        // '+'.
                        try {
                            Long phone = Long.parseLong(inputStr);
                        } catch (NumberFormatException nfe) {
                            throw new IllegalArgumentException("Please input valid domestic mobile number!");
                        }
                        // A limit of -1 means no limit. The minimum and maximum checks only apply
                        // when the limit is set.
                        if ((fi.getMinlen() != -1) && (inputStr.length() < fi.getMinlen()))
                            throw new IllegalArgumentException("Please input valid mobile number! Do not prefix 0 or country code.");
                        // A leading 0 or + is rejected even when the number parses, so only the
                        // bare domestic digits pass.
                        if (inputStr.startsWith("0") || inputStr.startsWith("+"))
                            throw new IllegalArgumentException("Please input valid mobile number! Do not prefix 0 or country code.");
                        if ((fi.getMaxlen() != -1) && (inputStr.length() > fi.getMaxlen()))
                            throw new IllegalArgumentException("Please input valid mobile number! Do not prefix 0 or country code.");
                    }
                    // The cleaned text is written back to the view before being stored.
                    nameInput.setText(inputStr);
                    retValues.put(fi.getId(), inputStr);
                } else if (fi.getType() == FundInput.CARD) {
                    // Non-editable card fields skip validation and submit the view's text as it
                    // is.
                    if (fi.isEditable()) {
                        String cardNum = nameInput.getText().toString();
                        // Text containing 'x' is treated as an already masked number. It is
                        // submitted unchanged and without a Luhn check.
                        int i = cardNum.indexOf("x");
                        if (i == -1) {
                            // Spaces and dashes are stripped, so "4111-1111 1111 1111" becomes
                            // sixteen digits before the Luhn check. The cleaned value is also
                            // written back to the view.
                            cardNum = nameInput.getText().toString().replaceAll(" ", "").replaceAll("-", "");
                            nameInput.setText(cardNum);
                            if (LuhnValidator.isValidLuhn(cardNum)) {
                                retValues.put(fi.getId(), cardNum);
                            } else {
                                throw new IllegalArgumentException("Please input valid card number!");
                            }
                        } else {
                            retValues.put(fi.getId(), nameInput.getText().toString());
                        }
                    } else {
                        retValues.put(fi.getId(), nameInput.getText().toString());
                    }
                } else {
                    retValues.put(fi.getId(), nameInput.getText().toString());
                }
            }
        }
    }

    /**
     * Builds a flippable card: a front with the card details and an optional QR code, and a back
     * with card actions, both inside one ViewAnimator. A tap on the front, the back or the
     * animator flips it.
     */
    @SuppressWarnings("deprecation")
    public static View createCardView(final Activity activity, final CardDetails cd, Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller decides where the card goes and what layout
        // params it gets.
        final View container = inflater.inflate(R.layout.view_card_flipper, null, false);
        final ViewAnimator viewAnimator = (ViewAnimator) container.findViewById(R.id.card_view_flipper);

        LinearLayout cardFront = (LinearLayout) container.findViewById(R.id.cardview_front);
        LinearLayout cardBack = (LinearLayout) container.findViewById(R.id.cardview_back);

        // The card is 310 x 201 dp. At density 2.0 that is 620 x 402 px, applied to both faces.
        float cardWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, context.getResources().getDisplayMetrics());
        float cardHeigth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 201, context.getResources().getDisplayMetrics());

        // front
        View cardFrontContainer = inflater.inflate(R.layout.view_card_front, cardFront, false);
        RelativeLayout rlCardDisplay = (RelativeLayout) cardFrontContainer.findViewById(R.id.carddisplay_rl);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams((int) cardWidth, (int) cardHeigth);
        rlCardDisplay.setLayoutParams(layoutParam);
        // put values in card view
        cd.bindCardFront(cardFrontContainer);
        // The QR encodes the e-card URL from CardDetails. It is generated here once and reused by
        // the enlarge dialog.
        if (cd.showQr) {
            ImageView cardDisplayQr = (ImageView) cardFrontContainer.findViewById(R.id.carddisplay_qr);
            final Bitmap qrBitmap = generateQrCode(context, cd.buildEcardUrl(context));
            cardDisplayQr.setImageBitmap(qrBitmap);
            final String balance = cd.balance;
            // The balance is copied into a final local, so the click shows the balance as it was
            // when the view was built. A failure to open the dialog becomes a generic error toast.
            cardDisplayQr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showQrDialog(activity, qrBitmap, activity.getString(R.string.label_wibmo_ecard_num), activity.getString(R.string.label_balance_with_colan_and_space) + balance);
                    } catch (Exception ex) {
                        showLongToast(activity, activity.getString(R.string.we_had_an_error));
                    }
                }
            });
        }
        // Front and back both flip in the same direction, so repeated taps alternate between the
        // faces.
        cardFrontContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT);
            }
        });

        cardFront.addView(cardFrontContainer);

        // back
        View cardBackContainer = inflater.inflate(R.layout.view_card_back, cardBack, false);
        RelativeLayout rlCardBack = (RelativeLayout) cardBackContainer.findViewById(R.id.cardback_rl);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) cardWidth, (int) cardHeigth);
        rlCardBack.setLayoutParams(layoutParams);
        // put back card values
        cd.bindCardBack(context, cardBackContainer);

        cardBackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT);
            }
        });

        cardBack.addView(cardBackContainer);
        // Taps that reach the animator itself flip it too.
        viewAnimator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT);
            }
        });

        // On non-primary cards the hotlist option is hidden with INVISIBLE, not GONE, so the back
        // keeps its layout.
        if (!cd.isPrimary) {
            ImageView hotlistCardIcon = (ImageView) cardBackContainer.findViewById(R.id.cardback_hotlist_icon);
            hotlistCardIcon.setVisibility(View.INVISIBLE);
            TextView hotlistCardTxt = (TextView) cardBackContainer.findViewById(R.id.cardback_hotlist_text);
            hotlistCardTxt.setVisibility(View.INVISIBLE);

        }

        // The cancel icon and text are hidden the same way when CardDetails says cancel is not
        // offered.
        if (!cd.showCancel) {
            ImageView cancelCardIcon = (ImageView) cardBackContainer.findViewById(R.id.cardback_cancel_icon);
            cancelCardIcon.setVisibility(View.INVISIBLE);
            TextView cancelCardTxt = (TextView) cardBackContainer.findViewById(R.id.cardback_cancel_text);
            cancelCardTxt.setVisibility(View.INVISIBLE);
        }

        // Returns the outer container, which holds the animator, rather than the animator itself.
        return container;
    }

    /**
     * Adds one table row holding a horizontally centred card view. It always returns null.
     */
    public static Object addCardRow(final Activity activity, TableLayout tl, CardDetails cd, Context context) {
        TableRow row = new TableRow(context);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        View cardView = createCardView(activity, cd, context);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeLayout.addView(cardView, relativeParams);
        // A span of 2 lets the card occupy both columns of a two-column table.
        param.span = 2;
        row.addView(relativeLayout, param);
        tl.addView(row);
        return null;
    }

    /**
     * Appends one table row for a FundInput, with a widget chosen by its type. The input widget
     * gets baseId, and its helper views get offsets from it: the year spinner baseId+1, radio
     * buttons baseId+1 upward, the label baseId+45, and the side button baseId+46 (+47 for email).
     * Hidden inputs add no row unless their type is FB_ID. It returns the CheckBox for checkbox
     * and skip-IVR types, and null for every other type.
     */
    @SuppressWarnings("deprecation")
    public static Object addFundInputRow(final Activity activity, TableLayout tl, final FundInput fi, Context context, int baseId) {
        View retView = null;
        // Hidden FB_ID inputs still get a row, so the button can show whether a value is already
        // set.
        if (!fi.isHidden() || (fi.getType() == FundInput.FB_ID)) {
            TableRow row = new TableRow(context);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (fi.getType() == FundInput.FB_ID) {

                RelativeLayout container = new RelativeLayout(context);

                Button btn = new Button(context);
                styleButton(activity, btn, false);
                // An empty value shows the select label and a click listener that does nothing. A
                // set value shows the chosen label, and a tap only toasts that a saved item cannot
                // be changed.
                if(fi.getValue().length()==0) {
                    btn.setText(R.string.label_select_a_facebook_friend);
                    btn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_menu_profile), null, null, null);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
                else {
                    btn.setText(R.string.label_facebook_friend);
                    btn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_menu_profile), null, null, null);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLongToast(activity, activity.getString(R.string.label_cant_change_saved_item));
                        }
                    });
                }
                // baseId+46 keeps the button id away from the input ids that collectFundInputValue
                // looks up.
                btn.setId(baseId + 46);
                RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                container.addView(btn, btnParams);

                row.addView(container, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            } else if (fi.getType() == FundInput.TEXT) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView_1 = new TextView(context);
                textView_1.setText(fi.getLabel());
                textView_1.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView_1);
                EditText nameInput = new EditText(context);
                nameInput.setHint(fi.getComment());
                nameInput.setSingleLine(true);
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                nameInput.setId(baseId);
                if (fi.getValue() != null) {
                    nameInput.setText(fi.getValue());
                }
                nameInput.setTextAppearance(context, R.style.SendMoneyInputText);
                // Non-editable text inputs are disabled but still show their value, and
                // collectFundInputValue still reads them.
                if (!fi.isEditable()) {
                    nameInput.setEnabled(false);
                }
                container.addView(nameInput);
                row.addView(container);
            } else if (fi.getType() == FundInput.TEXTAREA) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView_1 = new TextView(context);
                textView_1.setText(fi.getLabel());
                textView_1.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView_1);
                EditText nameInput = new EditText(context);
                nameInput.setHint(fi.getComment());
                nameInput.setSingleLine(false);
                nameInput.setLines(4);
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                nameInput.setId(baseId);
                if (fi.getValue() != null) {
                    nameInput.setText(fi.getValue());
                }
                nameInput.setTextAppearance(context, R.style.SendMoneyInputText);
                container.addView(nameInput);
                row.addView(container);
            } else if (fi.getType() == FundInput.NUMBER) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView_1 = new TextView(context);
                textView_1.setText(fi.getLabel());
                textView_1.setTextAppearance(context, R.style.SendMoneyInputLabel);
                textView_1.setPadding(0, 0, 0, dpToPx(context, 20));
                container.addView(textView_1);
                // The same themed context is also used for the read-SMS button below.
                android.support.v7.view.ContextThemeWrapper ctw = new android.support.v7.view.ContextThemeWrapper(context, ThemeHelper.getThemeResId());
                final EditText nameInput = new EditText(ctw);
                nameInput.setHint(fi.getComment());
                nameInput.setSingleLine(true);
                nameInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                nameInput.setId(baseId);
                if (fi.getValue() != null) {
                    nameInput.setText(fi.getValue());
                }
                nameInput.setTextAppearance(context, R.style.SendMoneyInputText);
                if (!fi.isEditable()) {
                    nameInput.setEnabled(false);
                }

                // Only inputs with id OTP1 or OTP2 get a button that fills the field from an OTP
                // found in the SMS inbox.
                if (fi.getId().equals("OTP1") || fi.getId().equals("OTP2")) {
                    RelativeLayout relativeLayout = new RelativeLayout(context);
                    Button btnSMSOTP = new Button(ctw);
                    btnSMSOTP.setText(R.string.label_read_sms);
                    btnSMSOTP.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null result, meaning no OTP was found, shows a toast and leaves
                            // the field unchanged.
                            String smsOTP = OtpSmsReader.fetchOtpFromInbox(activity);
                            if (smsOTP != null) {
                                nameInput.setText(smsOTP);
                            } else {
                                showLongToast(activity, activity.getString(R.string.label_could_not_find_any_otp_in_inbox));
                            }
                        }
                    });

                    // The button needs its id before the next rule is added, because LEFT_OF
                    // refers to it to keep the input beside the button.
                    btnSMSOTP.setId(baseId + 46);

                    // Both the button and the input are 40 dp tall, so they line up in the row.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPx(context, 40));
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    relativeLayout.addView(btnSMSOTP, params);
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 40));
                    params2.addRule(RelativeLayout.LEFT_OF, btnSMSOTP.getId());
                    params2.addRule(RelativeLayout.ALIGN_BOTTOM);
                    relativeLayout.addView(nameInput, params2);
                    container.addView(relativeLayout);
                } else {
                    container.addView(nameInput);
                }

                row.addView(container);
            } else if (fi.getType() == FundInput.CARD_EXP) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView_1 = new TextView(context);
                textView_1.setText(fi.getLabel());
                textView_1.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView_1);
                LinearLayout toplayout = new LinearLayout(context);
                toplayout.setOrientation(LinearLayout.HORIZONTAL);

                int monthInt = 0;
                String expMon = null;
                String expYear = null;
                // get year and month if set in server
                if (fi.getValue() != null && fi.getValue().length() == 6) {
                    // A six-character value is read as four year digits followed by two month
                    // digits. Any other length leaves both spinners at index 0.
                    expYear = fi.getValue().substring(0, 4);
                    expMon = fi.getValue().substring(4);
                }

                Spinner card_exp_spinner = new Spinner(context);
                String[] monthArr = new String[12];
                // Months are zero-padded from "01" to "12", so the value "03" matches index 2.
                for (int i = 0; i < 12; i++) {
                    if (i < 9) {
                        monthArr[i] = "0" + (i + 1);
                    } else {
                        monthArr[i] = "" + (i + 1);
                    }
                    // select month if matches from server
                    if (monthArr[i].equals(expMon)) {
                        monthInt = i;
                    }
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_layout_card_exp, monthArr);
                card_exp_spinner.setAdapter(dataAdapter);
                card_exp_spinner.setId(baseId);
                // When the month in the value does not match any entry, the first month stays
                // selected.
                card_exp_spinner.setSelection(monthInt);
                toplayout.addView(card_exp_spinner);

                Calendar cal = new GregorianCalendar();
                Date date = new Date();
                cal.setTime(date);
                // filling 40 years to card expiry dropdown
                int yearInt = 0;
                Spinner card_exp_year_spinner = new Spinner(context);
                String[] years = new String[40];
                // Forty years are listed, starting with the current year. A year in the value that
                // falls outside this range is not found and the current year stays selected.
                for (int i = 0; i < 40; i++) {
                    years[i] = "" + (cal.get(Calendar.YEAR) + i);
                    // select the year if matches from server
                    if (years[i].equals(expYear)) {
                        yearInt = i;
                    }
                }
                ArrayAdapter<String> dataAdapterForYears = new ArrayAdapter<String>(context, R.layout.spinner_layout_card_exp, years);
                card_exp_year_spinner.setAdapter(dataAdapterForYears);
                card_exp_year_spinner.setId(baseId + 1);
                card_exp_year_spinner.setSelection(yearInt);
                toplayout.addView(card_exp_year_spinner);
                container.addView(toplayout);
                row.addView(container);
            } else if (fi.getType() == FundInput.CARD) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER);
                TextView textView_1 = new TextView(context);
                textView_1.setText(fi.getLabel());
                textView_1.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView_1);
                CreditCardEditText nameInput = new CreditCardEditText(context);
                nameInput.setHint(fi.getComment());
                nameInput.setId(baseId);
                if (fi.getValue() != null) {
                    String cardNum = fi.getValue().replaceAll(" ", "-");
                    nameInput.setText(cardNum);
                }
                if (!fi.isEditable()) {
                    nameInput.setEnabled(false);
                }
                container.addView(nameInput);
                row.addView(container);
            } else if (fi.getType() == FundInput.AMOUNT) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView_1 = new TextView(context);
                textView_1.setText(fi.getLabel());
                textView_1.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView_1);
                EditText nameInput = new EditText(context);
                nameInput.setHint(fi.getComment());
                nameInput.setSingleLine(true);
                nameInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                nameInput.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                InputFilter[] FilterArray = new InputFilter[1];
                // This array replaces all input filters on the field with DecimalInputFilter,
                // which allows at most five integer digits and one decimal digit.
                FilterArray[0] = new DecimalInputFilter();
                nameInput.setFilters(FilterArray);
                nameInput.setId(baseId);
                if (fi.getValue() != null) {
                    nameInput.setText(fi.getValue());
                }
                nameInput.setTextAppearance(context, R.style.SendMoneyInputText);
                container.addView(nameInput);
                row.addView(container);
            } else if (fi.getType() == FundInput.PWD_NUM) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView_1 = new TextView(context);
                textView_1.setText(fi.getLabel());
                textView_1.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView_1);
                EditText nameInput = new EditText(context);
                nameInput.setHint(fi.getComment());
                nameInput.setSingleLine(true);
                nameInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                nameInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                nameInput.setId(baseId);
                if (fi.getValue() != null) {
                    nameInput.setText(fi.getValue());
                }
                nameInput.setTextAppearance(context, R.style.SendMoneyInputText);
                // The field is capped at fi.getMaxlen() characters, unless that is -1.
                if (fi.getMaxlen() != -1) {
                    nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fi.getMaxlen())});
                }
                container.addView(nameInput);
                row.addView(container);
            } else if (fi.getType() == FundInput.MOBILE) {
                RelativeLayout container = new RelativeLayout(context);

                TextView textView = new TextView(context);
                textView.setText(fi.getLabel());
                textView.setId(baseId + 45);
                textView.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView);

                final CircleImageView circularImageView = new CircleImageView(context);
                circularImageView.setImageResource(R.drawable.ic_action_pick_contact);
                // With no value yet, tapping the icon opens the contact picker for phone numbers
                // under request code 1. With a value, the icon shows that contact's photo instead.
                if (fi.getValue() == null || fi.getValue().equalsIgnoreCase("")) {
                    circularImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiUtils.pickContact(activity, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, 1);
                        }
                    });
                } else {
                    try {
                        // Failures while loading the photo are ignored, and the default icon
                        // stays.
                        loadContactImage(context, circularImageView, fi.getValue());
                    } catch (Exception ex) {
                        // ignored
                    }
                }

                int pixelSize = dpToPx(context, 40);
                // The icon id must be set before the input's LEFT_OF and ALIGN_BOTTOM rules refer
                // to it.
                circularImageView.setId(baseId + 46);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelSize, pixelSize);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.topMargin = dpToPx(context, 20);
                container.addView(circularImageView, params);

                EditText inputPhone = new EditText(context);
                inputPhone.setHint(fi.getComment());
                inputPhone.setSingleLine(true);
                inputPhone.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                inputPhone.setInputType(InputType.TYPE_CLASS_PHONE);
                inputPhone.setId(baseId);
                if (fi.getValue() != null) {
                    inputPhone.setText(fi.getValue());
                }
                inputPhone.setTextAppearance(context, R.style.SendMoneyInputText);
                inputPhone.setGravity(Gravity.BOTTOM);
                if (!fi.isEditable()) {
                    inputPhone.setEnabled(false);
                }
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The input sits below the label (baseId+45), left of the icon, and bottom-aligned
                // with it.
                params.addRule(RelativeLayout.BELOW, textView.getId());
                params.addRule(RelativeLayout.LEFT_OF, circularImageView.getId());
                params.addRule(RelativeLayout.ALIGN_BOTTOM, circularImageView.getId());
                container.addView(inputPhone, params);

                row.addView(container, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            } else if (fi.getType() == FundInput.EMAIL) {
                RelativeLayout container = new RelativeLayout(context);

                TextView textView = new TextView(context);
                textView.setText(fi.getLabel());
                textView.setId(baseId + 45);
                textView.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView);

                final CircleImageView circularImageView = new CircleImageView(context);
                circularImageView.setImageResource(R.drawable.ic_action_pick_contact);
                if (fi.getValue() == null || fi.getValue().equalsIgnoreCase("")) {
                    circularImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiUtils.pickContact(activity, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE, 2);
                        }
                    });
                } else {
                    try {
                        loadContactImage(context, circularImageView, fi.getValue());
                    } catch (Exception ex) {
                        // ignored
                    }
                }

                int pixelSize = dpToPx(context, 40);
                // The email icon uses baseId+47, not +46.
                circularImageView.setId(baseId + 47);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelSize, pixelSize);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.topMargin = dpToPx(context, 20);
                container.addView(circularImageView, params);

                EditText inputEmail = new EditText(context);
                inputEmail.setHint(fi.getComment());
                inputEmail.setSingleLine(true);
                inputEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                inputEmail.setId(baseId);
                if (fi.getValue() != null) {
                    inputEmail.setText(fi.getValue());
                }
                inputEmail.setTextAppearance(context, R.style.SendMoneyInputText);
                inputEmail.setGravity(Gravity.BOTTOM);
                if (!fi.isEditable()) {
                    inputEmail.setEnabled(false);
                }
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, textView.getId());
                params.addRule(RelativeLayout.LEFT_OF, circularImageView.getId());
                params.addRule(RelativeLayout.ALIGN_BOTTOM, circularImageView.getId());
                container.addView(inputEmail, params);

                row.addView(container, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            } else if ((fi.getType() == FundInput.CHECKBOX) || (fi.getType() == FundInput.SKIP_IVR)) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                // Skip-IVR puts a centred "or" label above the box.
                if (fi.getType() == FundInput.SKIP_IVR) {
                    TextView tv = new TextView(context);
                    tv.setText(R.string.label_or);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextAppearance(context, R.style.SendMoneyInputLabel);
                    LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    container.addView(tv, linePar);
                }
                android.support.v7.view.ContextThemeWrapper ctw = new android.support.v7.view.ContextThemeWrapper(context, ThemeHelper.getThemeResId());

                CheckBox cb = new CheckBox(ctw);
                cb.setText(fi.getLabel());
                // Only the exact string "true" pre-checks the box. Any other value, including
                // null, leaves it unchecked.
                if ("true".equals(fi.getValue())) {
                    cb.setChecked(true);
                }
                cb.setId(baseId);
                cb.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(cb);
                retView = cb;
                row.addView(container, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            } else if (fi.getType() == FundInput.RADIOBUTTON) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(context);
                String label = fi.getLabel();

                String key = label.substring(0, label.indexOf("#"));

                String vString = label.substring(label.indexOf("#") + 1);

                // The options text is split into display-text-to-value pairs. Each key becomes
                // visible text and its value is what gets submitted.
                Map<String, String> rbMap = ServiceApiClient.parseKeyValuePairs(vString, "#", "`");

                textView.setText(key);
                textView.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView);
                // Three options or fewer become a RadioGroup, and more become a Spinner. Both use
                // baseId, and collectFundInputValue tells them apart by view type.
                if (rbMap.keySet().size() <= 3) {
                    RadioGroup rg = new RadioGroup(context);
                    rg.setId(baseId);
                    int cnt = 1;
                    RadioButton rb = null;
                    for (String t : rbMap.keySet()) {
                        rb = new RadioButton(context);
                        // An option named "Gift" is shown with the label_payment string, but it
                        // still submits its own value.
                        if (!t.equals("Gift")) {
                            rb.setText(t);
                        } else {
                            rb.setText(R.string.label_payment);
                        }
                        rb.setTag(rbMap.get(t));
                        // Radio buttons take the ids baseId+1 upward, in iteration order.
                        rb.setId(baseId + cnt);
                        // An option named "Cash" starts checked.
                        if (t.equals("Cash")) {
                            rb.setChecked(true);
                        }
                        cnt++;
                        rb.setTextAppearance(context, R.style.SendMoneyInputText);

                        rg.addView(rb);
                    }
                    // cnt starts at 1 and is incremented once per option, so 2 means exactly one
                    // option. A single mandatory option is checked automatically.
                    if (cnt == 2 && fi.isMandatory()) {
                        // only one mandatory option, select it
                        rb.setChecked(true);
                    }
                    container.addView(rg);
                } else {
                    // With more options a Spinner is used, preselecting the option whose value
                    // equals fi.getValue(), or the first option when none matches.
                    Spinner spinner = new Spinner(context);
                    spinner.setId(baseId);
                    Iterator<String> it = rbMap.keySet().iterator();
                    List<KeyValue> vl = new ArrayList<KeyValue>();
                    KeyValue kv = null;
                    int selIndex = 0;
                    int index = 0;
                    while (it.hasNext()) {
                        String t = it.next();
                        kv = new KeyValue();
                        kv.setId(rbMap.get(t));
                        if (!t.equals("Gift")) {
                            kv.setValue(t);
                        } else {
                            kv.setValue(activity.getString(R.string.label_payment));
                        }
                        // The last matching index wins. A value matching no option leaves selIndex
                        // at 0.
                        selIndex = kv.getId().equals(fi.getValue()) ? index : selIndex;
                        vl.add(kv);
                        index++;
                    }
                    ArrayAdapter<KeyValue> adp = new ArrayAdapter<KeyValue>(context, android.R.layout.simple_spinner_item, vl);
                    adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adp);
                    spinner.setSelection(selIndex);
                    container.addView(spinner);
                }
                // Radio rows return null, so callers cannot get the group from this method.
                retView = null;
                row.addView(container);
            } else if (fi.getType() == FundInput.RADIOBUTTON_WITH_ROOT) {

                // This row is invisible, but it keeps its FundInput as a tag and baseId as its id
                // so other code can find it and read the parsed JSON.
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setId(baseId);
                container.setTag(fi);
                container.setVisibility(View.INVISIBLE);
                TextView textView = new TextView(context);
                String label = fi.getLabel();
                // The label is split at the first " {". For a label like: Plan {"k":1}, the
                // caption is Plan and the JSON text starts at the brace. A label without " {"
                // makes substring throw StringIndexOutOfBoundsException.
                String key = label.substring(0, label.indexOf(" {"));
                ServiceApiClient.getJsonParser();
                String vString = label.substring(label.indexOf(" {") + 1);
                JsonObject resObj = null;
                try {
                    // Unparseable JSON is ignored, and null is then stored on the FundInput.
                    resObj = (JsonObject) JsonParser.parseString(vString);
                } catch (Exception ex) {
                    // bad data in server reply
                }
                fi.setJsonObject(resObj);
                textView.setText(key);
                textView.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView);
                row.addView(container);

            } else if (fi.getType() == FundInput.RADIOBUTTON) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(context);
                String label = fi.getLabel();

                String key = label.substring(0, label.indexOf("#"));

                String vString = label.substring(label.indexOf("#") + 1);

                Map<String, String> rbMap = ServiceApiClient.parseKeyValuePairs(vString, "#", "`");

                textView.setText(key);
                textView.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView);
                if (rbMap.keySet().size() <= 3) {
                    RadioGroup rg = new RadioGroup(context);
                    rg.setId(baseId);
                    int cnt = 1;
                    for (String t : rbMap.keySet()) {
                        RadioButton rb = new RadioButton(context);
                        if (!t.equals("Gift")) {
                            rb.setText(t);
                        } else {
                            rb.setText(R.string.label_payment);
                        }
                        rb.setTag(rbMap.get(t));
                        rb.setId(baseId + cnt);
                        if (t.equals("Cash")) {
                            rb.setChecked(true);
                        }
                        cnt++;
                        rb.setTextAppearance(context, R.style.SendMoneyInputText);
                        rg.addView(rb);
                    }
                    container.addView(rg);
                } else {
                    Spinner spinner = new Spinner(context);
                    spinner.setId(baseId);
                    Iterator<String> it = rbMap.keySet().iterator();
                    List<KeyValue> vl = new ArrayList<KeyValue>();
                    KeyValue kv = null;
                    int selIndex = 0;
                    int index = 0;
                    while (it.hasNext()) {
                        String t = it.next();
                        kv = new KeyValue();
                        kv.setId(rbMap.get(t));
                        if (!t.equals("Gift")) {
                            kv.setValue(t);
                        } else {
                            kv.setValue(activity.getString(R.string.label_payment));
                        }
                        selIndex = kv.getId().equals(fi.getValue()) ? index : selIndex;
                        vl.add(kv);
                        index++;
                    }
                    ArrayAdapter<KeyValue> adp = new ArrayAdapter<KeyValue>(context, android.R.layout.simple_spinner_item, vl);
                    adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adp);
                    spinner.setSelection(selIndex);
                    container.addView(spinner);
                }
                retView = null;
                row.addView(container);
            } else if (fi.getType() == FundInput.WEB_FORM_EMBEDDED) {
                // The embedded web form first loads a placeholder page with the label as a
                // heading. The WebView is tagged with its FundInput so later code can tie loaded
                // form data back to this input.
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(context);
                textView.setText(fi.getLabel());
                textView.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView);
                WebView page = new WebView(context);
                page.setId(baseId);
                page.setTag(fi);
                page.loadData("<html><body><h3>" + fi.getLabel() + "</h3></body></html>",
                        "text/html", "utf-8");
                WebSettings webSetting = page.getSettings();
                // JavaScript is enabled for the embedded form, together with zoom controls and
                // overview mode.
                webSetting.setJavaScriptEnabled(true);
                webSetting.setSupportZoom(true);
                webSetting.setBuiltInZoomControls(true);
                webSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                webSetting.setLoadWithOverviewMode(true);
                page.setPadding(0, 0, 0, 0);
                page.setInitialScale(1);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                param.bottomMargin = dpToPx(context, 20);
                container.addView(page, param);
                row.addView(container);
                retView = null;
            } else if (fi.getType() == FundInput.LABEL) {
                // Read-only display as label : value. The value view still gets baseId, so
                // collectFundInputValue can read it as text.
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setPadding(0, 10, 0, 10);
                TextView textView = new TextView(context);
                textView.setText(fi.getLabel());
                textView.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textView);

                TextView textViewCol = new TextView(context);
                textViewCol.setText(" : ");
                textViewCol.setTextAppearance(context, R.style.SendMoneyInputLabel);
                container.addView(textViewCol);

                TextView valueView = new TextView(context);
                valueView.setId(baseId);
                if (fi.getValue() != null) {
                    valueView.setText(fi.getValue());
                }
                valueView.setTextAppearance(context, R.style.SendMoneyInputText);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                valueView.setGravity(Gravity.LEFT);
                container.addView(valueView, params);
                row.addView(container, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            } else if (fi.getType() == FundInput.KVP) {
                // Read-only display as label followed by a dot and the value, styled as a status
                // line.
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setPadding(5, 5, 5, 5);
                TextView labelView = new TextView(context);
                labelView.setText(fi.getLabel() + ". ");
                labelView.setTextAppearance(context, R.style.SendMoneyStatusLabel);
                labelView.setGravity(Gravity.LEFT);
                container.addView(labelView);

                TextView valueView = new TextView(context);
                valueView.setId(baseId);
                if (fi.getValue() != null) {
                    valueView.setText(fi.getValue());
                }
                valueView.setTextAppearance(context, R.style.SendMoneyStatusLabel);
                valueView.setGravity(Gravity.LEFT);
                container.addView(valueView);
                row.addView(container, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            } else if (fi.getType() == FundInput.KVP_PLAIN) {

                // Unlike the other types, label and value go straight into the row as two cells
                // with no container.
                TextView labelView = new TextView(context);
                labelView.setText(fi.getLabel());
                labelView.setTextAppearance(context, R.style.SendMoneyStatusLabel);
                labelView.setGravity(Gravity.LEFT);
                row.addView(labelView, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView valueView = new TextView(context);
                valueView.setId(baseId);
                if (fi.getValue() != null) {
                    valueView.setText(fi.getValue());
                }
                valueView.setTextAppearance(context, R.style.SendMoneyStatusValue);
                valueView.setGravity(Gravity.LEFT);
                row.addView(valueView, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            } else if (fi.getType() == FundInput.WEB_IMG) {
                // The logo shown depends on the input id: IMAGE_MSSC_1 selects the secure-code
                // logo URL, and any other id selects the other logo URL.
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.HORIZONTAL);
                ImageView img = new ImageView(context);
                String url = fi.getId().equals("IMAGE_MSSC_1") ? CoreHelper.getSecureCodeLogoUrl(context) : CoreHelper.getVbvLogoUrl(context);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dpToPx(context, 75), dpToPx(context, 31));
                container.addView(img, imgParams);
                row.addView(container, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                // The image is fetched asynchronously by the shared image loader into a 75 x 31 dp
                // ImageView.
                ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                imageSetterPojo.view = img;
                imageSetterPojo.plainImage = true;
                MyApplication.imageLoader.fetchImage(url, imageSetterPojo);
                retView = null;
            } else {
                // Any unrecognised type shows its label as centred text, and no value is collected
                // for it.
                TextView textView = new TextView(context);
                textView.setText(fi.getLabel());
                textView.setTextAppearance(context, R.style.SendMoneyInputLabel);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                row.addView(textView, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                retView = null;
            }
            // Only inputs that passed the hidden check above add their row to the table.
            tl.addView(row);
        }

        return retView;
    }

    /**
     * Opens the contacts picker filtered to a MIME type such as phone or email. The choice comes
     * back in onActivityResult under requestCode. Failures to start are swallowed.
     */
    public static void pickContact(Activity activity, String intentGoal, int requestCode) {
        try {
            Intent intentAddressBook = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
            intentAddressBook.setType(intentGoal);
            activity.startActivityForResult(intentAddressBook, requestCode);
        } catch (Exception ex) {
            // ignored
        }
    }


    /**
     * Uses no negative listener, so Cancel simply dismisses the dialog.
     */
    public static void showConfirmDialog(Activity activity, String message, DialogInterface.OnClickListener onPositiveClickListener) {
        showConfirmDialog(activity, message, onPositiveClickListener, null);
    }

    /**
     * The confirm dialog is not cancelable, so the user must choose OK or Cancel. A null listener
     * on either button just dismisses it.
     */
    public static void showConfirmDialog(Activity activity, String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(com.telrovan.R.string.label_ok, onPositiveClickListener)
                .setNegativeButton(com.telrovan.R.string.label_cancel, onNegativeClickListener)
                .setCancelable(false)
                .create()
                .show();
    }


    /**
     * Checks that the address has a local part of letters, digits and the listed symbols, then
     * '@'. The domain must be either dot-separated labels ending in at least two letters, or four
     * bracketed groups of one to three digits. The pattern is compiled on every call, and a null
     * argument throws NullPointerException.
     */
    public static boolean isValidEmail(String email) {
        return Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\." +
                "[0-9]{1,3}\\" +
                ".[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+" +
                "[a-zA-Z]{2,}))$").matcher(email).matches();

    }


    /**
     * Fills the name and email views from a contact picked through an email-filtered pick intent.
     * If the contact has several addresses, a chooser fills emailView after the user taps one. A
     * null emailView returns before anything is read.
     */
    @SuppressLint("NewApi")
    public static void readEmailFromContact(Intent data, final TextView nameView, final TextView inputView, final TextView emailView, final Activity activity) {
        String emailValue = "";
        Cursor cursor = null;
        if (emailView == null) {
            // not needed
            return;
        }
        final List<String> allEmails = new ArrayList<String>();
        try {
            Uri result = data.getData();
            cursor = activity.getApplicationContext().getContentResolver().query(result, null, null, null, null);
            // The columns are looked up by name. A missing column gives index -1, and the read
            // that follows throws; that exception is swallowed below.
            int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY);
            // The name comes from the first row, while the loop collects the address from every
            // row.
            if (cursor.moveToFirst()) {
                nameView.setText(cursor.getString(nameIdx));
                if (inputView != null) {
                    inputView.setText(cursor.getString(nameIdx));
                }

                emailValue = "";
                while (!cursor.isAfterLast()) {
                    emailValue = cursor.getString(emailIdx);
                    allEmails.add(emailValue);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // ignored
        } finally {
            // The finally block always runs, so even after a read error a chooser is built and
            // emailView is set, possibly to an empty string.
            if (cursor != null) {
                cursor.close();
            }

            final CharSequence[] items = allEmails.toArray(new String[allEmails.size()]);
            AlertDialog.Builder builder = null;
            try {
                // dark theme
                android.support.v7.view.ContextThemeWrapper ctw = new android.support.v7.view.ContextThemeWrapper(activity, R.style.WibmoDialogStyle);
                builder = new AlertDialog.Builder(ctw);
            } catch (Throwable th) {
                // not supported
                builder = new AlertDialog.Builder(activity);
            }
            // With exactly one row this is that row's address. With no rows it stays empty, so
            // emailView is cleared.
            final String finalEmailValue = emailValue;
            builder.setCancelable(false);
            builder.setTitle(R.string.label_choose_an_email);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String selected = items[item].toString();
                    emailView.setText(selected);
                }
            });
            AlertDialog alert = builder.create();

            // The chooser appears only for two or more addresses. A single address is set
            // directly, with no dialog.
            if (allEmails.size() > 1) {
                alert.show();
            } else {
                emailView.setText(finalEmailValue);
            }
        }
    }

    /**
     * Returns a map with "name" and "number" from a picked phone contact. It returns null when the
     * query gives no cursor, and an empty map when nothing could be read.
     */
    public static Map<String, String> readPhoneFromContact(Intent data, Activity activity) {
        String phoneValue = "";
        Cursor cursor = null;
        List<String> allNumbers = new ArrayList<String>();
        final Map<String, String> retVal = new Hashtable<String, String>(2);
        try {
            Uri result = data.getData();
            cursor = activity.getApplicationContext().getContentResolver().query(result, null, null, null, null);
            // This return still runs the finally block, but the null result is what the caller
            // receives.
            if (cursor == null) {
                return null;
            }
            int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
            int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            // The map holds the first row's name and, after the loop, the last row's number.
            if (cursor.moveToFirst()) {
                // name of the person
                retVal.put("name", cursor.getString(nameIdx));
                while (!cursor.isAfterLast()) {
                    phoneValue = cursor.getString(phoneIdx);
                    // last number available will be send back to caller
                    retVal.put("number", phoneValue);
                    // Every number is collected so a chooser can be offered when there is more
                    // than one.
                    allNumbers.add(phoneValue);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // ignored
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
            AlertDialog.Builder builder = null;
            try {
                // dark theme
                android.support.v7.view.ContextThemeWrapper ctw = new android.support.v7.view.ContextThemeWrapper(activity, R.style.WibmoDialogStyle);
                builder = new AlertDialog.Builder(ctw);
            } catch (Throwable th) {
                // not supported
                builder = new AlertDialog.Builder(activity);
            }
            builder.setTitle(R.string.label_choose_num);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String selected = items[item].toString();
                    // The tap writes into the map that was already returned, replacing "number"
                    // with the normalised choice. Until the tap happens, the caller sees the last
                    // raw number.
                    retVal.put("number", normalizePhone(selected));
                }
            });
            AlertDialog alert = builder.create();

            // With one number it is normalised straight away. With none, "number" stays absent.
            if (allNumbers.size() > 1) {
                alert.show();
            } else if (retVal.get("number") != null) {
                retVal.put("number", normalizePhone(retVal.get("number")));
            }
        }
        return retVal;
    }

    /**
     * Like readEmailFromContact, but for phone numbers. Every number written to phoneView passes
     * through normalizePhone, and nameView may be null here.
     */
    @SuppressLint("NewApi")
    public static void readPhoneToView(Intent data, final TextView nameView, final TextView inputView, final TextView phoneView, final Activity activity) {
        String phoneValue = "";
        Cursor cursor = null;
        if (phoneView == null) {
            // not needed
            return;
        }
        List<String> allNumbers = new ArrayList<String>();
        try {
            Uri result = data.getData();
            cursor = activity.getApplicationContext().getContentResolver().query(result, null, null, null, null);
            // A null cursor skips reading, and with no numbers the finally block then sets
            // phoneView to normalizePhone of an empty string, which is empty.
            if (cursor != null) {
                int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                if (cursor.moveToFirst()) {
                    if (nameView != null) {
                        nameView.setText(cursor.getString(nameIdx));
                    }
                    if (inputView != null) {
                        inputView.setText(cursor.getString(nameIdx));
                    }

                    phoneValue = "";
                    // The loop collects every row's number, and phoneValue ends as the last one.
                    while (!cursor.isAfterLast()) {
                        phoneValue = cursor.getString(phoneIdx);
                        allNumbers.add(phoneValue);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception ex) {
            // ignored
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
            AlertDialog.Builder builder = null;
            try {
                // dark theme
                android.support.v7.view.ContextThemeWrapper ctw = new android.support.v7.view.ContextThemeWrapper(activity, R.style.WibmoDialogStyle);
                builder = new AlertDialog.Builder(ctw);
            } catch (Throwable th) {
                // not supported
                builder = new AlertDialog.Builder(activity);
            }
            final String finalPhoneValue = phoneValue;
            builder.setCancelable(false);
            builder.setTitle(R.string.label_choose_num);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String selected = items[item].toString();
                    phoneView.setText(normalizePhone(selected));
                }
            });
            AlertDialog alert = builder.create();

            // Several numbers show a chooser. Otherwise the single or empty value is normalised
            // into phoneView at once.
            if (allNumbers.size() > 1) {
                alert.show();
            } else {
                phoneView.setText(normalizePhone(finalPhoneValue));
            }
        }
    }

    /**
     * Walks every row returned for the picked contact URI. A contact with a phone number is
     * queried for its phones, and any other contact for its emails. Each row then fills valueView
     * and nameView directly or through a chooser. No exception is caught here, so query failures
     * reach the caller.
     */
    public static void readContactsFromIntent(Intent data, final TextView nameView, final TextView valueView, final Activity activity) {
        Uri result = data.getData();
        final ContentResolver cr = activity.getApplicationContext().getContentResolver();
        Cursor cursor = cr.query(result, null, null, null, null);
        // A null or empty cursor skips the loop. The cursor is still closed at the end.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                final String displayName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                Cursor pCur = null;
                Cursor emCur = null;
                String contactValue = "";
                final List<String> allValues = new ArrayList<String>();

                try {
                    // HAS_PHONE_NUMBER holds a count as text. Any value above 0 selects the phone
                    // query.
                    if (Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        // The choice is stored in the static contactHasPhone, because the chooser
                        // listener below reads it when the user taps.
                        contactHasPhone = true;
                        pCur = activity.getApplicationContext().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        // Each phone row of this contact is added to allValues, and contactValue
                        // ends as the last one.
                        while (pCur.moveToNext()) {
                            contactValue = pCur
                                    .getString(pCur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                            allValues.add(contactValue);
                        }
                    } else {
                        contactHasPhone = false;
                        emCur = activity.getApplicationContext().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        while (emCur.moveToNext()) {
                            contactValue = emCur
                                    .getString(emCur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            allValues.add(contactValue);
                        }
                    }
                } finally {
                    // Only one of the two cursors is ever opened per row, so closing whichever is
                    // non-null closes it.
                    if (emCur != null) {
                        emCur.close();
                    } else if (pCur != null) {
                        pCur.close();
                    }

                    final CharSequence[] items = allValues.toArray(new String[allValues.size()]);
                    AlertDialog.Builder builder = null;
                    try {
                        // dark theme
                        android.support.v7.view.ContextThemeWrapper ctw = new android.support.v7.view.ContextThemeWrapper(activity, R.style.WibmoDialogStyle);
                        builder = new AlertDialog.Builder(ctw);
                    } catch (Throwable th) {
                        // not supported
                        builder = new AlertDialog.Builder(activity);
                    }

                    // The chooser title matches the kind of value being offered.
                    if (contactHasPhone) {
                        builder.setTitle(R.string.label_choose_num);
                    } else {
                        builder.setTitle(R.string.label_choose_an_email);
                    }
                    final String finalContactValue = contactValue;
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String selected = items[item].toString();
                            // A tapped phone value is normalised. A tapped email is set only if
                            // isValidEmail accepts it.
                            if (contactHasPhone) {
                                valueView.setText(normalizePhone(selected));
                            } else {
                                if (isValidEmail(selected)) {
                                    valueView.setText(selected);
                                }
                                // A display name containing '@' is replaced by label_no_name, and
                                // the early return skips setting the raw name.
                                if (displayName.contains("@")) {
                                    nameView.setText(R.string.label_no_name);
                                    return;
                                }
                            }
                            nameView.setText(displayName);
                        }
                    });
                    AlertDialog alert = builder.create();

                    // With one value or none, the fields are set without a dialog, using the same
                    // phone and email rules as the tap handler.
                    if (allValues.size() > 1) {
                        alert.show();
                    } else {
                        if (contactHasPhone) {
                            valueView.setText(normalizePhone(finalContactValue));
                            nameView.setText(displayName);
                        } else {
                            if (isValidEmail(finalContactValue)) {
                                valueView.setText(finalContactValue);
                            }
                            if (displayName.contains("@")) {
                                nameView.setText(R.string.label_no_name);
                            } else {
                                nameView.setText(displayName);
                            }
                        }
                    }
                }
            }
        }
        // The contact cursor is closed only when the loop finishes normally.
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Turns a raw phone value into a 10-digit form, or into an empty string when that is not
     * possible. Dashes and spaces are removed first. A null input throws NullPointerException.
     */
    public static String normalizePhone(String inputPhone) {
        String retVal = inputPhone.replace("-", "").replace(" ", "");
        int size = retVal.length();
        // Longer values keep their last ten characters. For example, a 13-character value with a
        // three-character country prefix keeps only the ten digits after the prefix.
        if (size > 10) {
            retVal = retVal.substring(size - 10);
        } else if (size == 10) {
            // A value of exactly ten characters is cleared only when its first character is not a
            // digit. The other nine are not checked.
            if ((size > 0) && !Character.isDigit(retVal.charAt(0))) {
                retVal = "";
            }
        } else {
            // Anything shorter than ten characters, including empty input, becomes "".
            retVal = "";
        }

        return retVal;
    }

    /**
     * Fills the send-money confirmation layout from a SendMoneyReq. A missing image falls back to
     * a fixed default picture. getTransType must not be null, because it is compared with equals
     * below.
     */
    public static void fillSendMoneyConfirm(View confView, SendMoneyReq smReq) {
        String uaUrl = smReq.getImage();
        WebView rl = (WebView) confView.findViewById(R.id.sm_confirm_image);
        // The image is shown inside a WebView as an img tag scaled to full width.
        String img = String.format("<html><body style=" + "\"text-align: center; background-color:transperent margin:0; padding:0; align: center;vertical-align: middle;\"" + "><img width=\"%s\" src = \"%s\" /></body></html>", "100%", (uaUrl != null) ? uaUrl : "http://www.gettyicons.com/free-icons/103/pretty-office-4/png/256/man_256.png");
        rl.loadDataWithBaseURL("", img, "text/html", "UTF-8", "");
        TextView txtView = null;
        txtView = (TextView) confView.findViewById(R.id.sm_confirm_amt_value);
        txtView.setText(UserSession.getCurrencyText() + " " + smReq.getAmount());
        txtView = (TextView) confView.findViewById(R.id.sm_confirm_td_value);
        txtView.setText(smReq.getTransDesc());
        TextView to = (TextView) confView.findViewById(R.id.sm_confirm_to);
        to.setText(smReq.getRecName());
        TextView uas = (TextView) confView.findViewById(R.id.sm_confirm_uas);
        // Access-string types "1" and "4" are masked as email, type "0" with the XZXXXXZXXZ
        // template, and any other type is shown unmasked in parentheses.
        if ("1".equals(smReq.getRecUserAccessStringType()) || "4".equals(smReq.getRecUserAccessStringType())) {
            uas.setText("(" + ServiceApiClient.maskEmail(smReq.getRecUserAccessString()) + ")");
        } else if ("0".equals(smReq.getRecUserAccessStringType())) {
            uas.setText("(" + ServiceApiClient.maskByTemplate(smReq.getRecUserAccessString(), "XZXXXXZXXZ") + ")");
        } else {
            uas.setText("(" + smReq.getRecUserAccessString() + ")");
        }
        txtView = (TextView) confView.findViewById(R.id.sm_confirm_type_value);

        // Transaction types "1" and "4" both show label_payment, "2" shows label_cash, "3" shows
        // label_amount, and any other type shows label_na.
        if (smReq.getTransType().equals("1")) {
            txtView.setText(R.string.label_payment);
        } else if (smReq.getTransType().equals("2")) {
            txtView.setText(R.string.label_cash);
        } else if (smReq.getTransType().equals("3")) {
            txtView.setText(R.string.label_amount);
        } else if (smReq.getTransType().equals("4")) {
            txtView.setText(R.string.label_payment);
        } else {
            txtView.setText(R.string.label_na);
        }
    }

    /**
     * Maps the current program's theme id to a home activity. Six theme ids are recognised, and
     * any other id throws IllegalStateException. The program must exist, since getThemeId is
     * called on it without a null check.
     */
    public static Class getHomeActivityClass() {
        Class homeClass = null;
        WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
        if (wibmoProgram.getThemeId().equals("HDFC")) {
            homeClass = DashboardS4Activity.class;
        } else if (wibmoProgram.getThemeId().equals("IDBI")) {
            homeClass = DashboardS3Activity.class;
        } else if (wibmoProgram.getThemeId().equals("KOTAK")) {
            homeClass = DashboardS2Activity.class;
        } else if (wibmoProgram.getThemeId().equals("WIBMO")) {
            homeClass = WalletActivityV2.class;
        } else if (wibmoProgram.getThemeId().equals("BOB")) {
            homeClass = DashboardS5Activity.class;
        } else if(wibmoProgram.getThemeId().equals("FEDERAL")) {
            homeClass = DashboardS6Activity.class;
        } else {
            // An unknown theme id throws here. redirectToDashboard does not catch it, so the
            // exception reaches its caller too.
            throw new IllegalStateException("code here :)");
        }
        return homeClass;
    }

    /**
     * The dashboard types and the wallet listed count as already being home. Any other activity
     * gets the home activity started on top.
     */
    public static void redirectToDashboard(Activity activity) {
        // check if current activity and home activity is same
        if (((activity instanceof DashboardActivity) || (activity instanceof DashboardCircleActivity) ||
                (activity instanceof DashboardS2Activity) || (activity instanceof DashboardS3Activity) ||
                (activity instanceof DashboardS4Activity) || (activity instanceof DashboardS5Activity) ||
                (activity instanceof DashboardS6Activity) || (activity instanceof WalletActivityV2))) {
            //DO NOT START ACTIVITY AGAIN
        } else {
            // Starts the themed home activity on top of the current one, with no task flags.
            Intent intent = new Intent(activity, UiUtils.getHomeActivityClass());
            activity.startActivity(intent);
        }
    }


    /**
     * Opens the manage-cards screen chosen by manageCardsIntent.
     */
    public static void openManageCards(Context context) {
        Intent manageCardsIntent = manageCardsIntent(context);
        context.startActivity(manageCardsIntent);
    }

    /**
     * manage_cards_var equal to 1 selects ManageCardsActivityV2, and any other value selects
     * ManageCardsActivityV2A2.
     */
    public static Intent manageCardsIntent(Context context) {
        int uiVar = context.getResources().getInteger(R.integer.manage_cards_var);
        if (uiVar == 1) {
            return new Intent(context, ManageCardsActivityV2.class);
        } else {
            return new Intent(context, ManageCardsActivityV2A2.class);
        }
    }


    public static void openMakeQrCode(Activity activity) {
        Intent intent = new Intent(activity, LoadMoneyMakeQRCodeActivity.class);
        activity.startActivity(intent);
    }

    public static void openMPosBill(Activity activity) {
        Intent intent = new Intent(activity, LoadMoneyMPosBillActivity.class);
        activity.startActivity(intent);
    }

    public static void openMPosAmount(Activity activity) {
        Intent intent = new Intent(activity, LoadMoneyMPosAmtActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Passes the limits flag to ManageCardLimitsActivity as the "limitITP" boolean extra.
     */
    public static void openManageCardLimits(Activity activity, boolean limitsItpVar) {
        Intent intent = new Intent(activity, ManageCardLimitsActivity.class);
        intent.putExtra("limitITP", limitsItpVar);
        activity.startActivity(intent);
    }

    /**
     * With promo codes enabled the combined promo-and-referral screen opens. Otherwise the plain
     * referral screen opens.
     */
    public static void openReferralCode(Activity activity) {
        if (RemoteConfigFlags.isPromoCodeEnabled(activity.getApplicationContext()))
            activity.startActivity(new Intent(activity, PromoReferralCodeActivity.class));
        else
            activity.startActivity(new Intent(activity, ReferralCodeActivity.class));
    }

    /**
     * Always opens the plain referral screen, whatever the promo flag says.
     */
    public static void openReferralPlain(Activity activity) {
        activity.startActivity(new Intent(activity, ReferralCodeActivity.class));
    }

    /**
     * With promo codes disabled this opens TryLater instead of the promo screen.
     */
    public static void openPromoCode(Activity activity) {
        if (RemoteConfigFlags.isPromoCodeEnabled(activity.getApplicationContext()))
            activity.startActivity(new Intent(activity, PromoCodeActivity.class));
        else
            activity.startActivity(new Intent(activity, TryLaterActivity.class));
    }

    /**
     * Passes the mPOS request to the card screen under the "MPosTxnReq" extra.
     */
    public static void openMPosCard(Activity activity, MPosTxnReq mPosTxnReq) {
        Intent intent = new Intent(activity, LoadMoneyMPosCardActivity.class);
        intent.putExtra("MPosTxnReq", mPosTxnReq);
        activity.startActivity(intent);
    }

    /**
     * The sign screen gets both the request and the load-money response, under their class-name
     * keys.
     */
    public static void openMPosSign(Activity activity, MPosTxnReq mPosTxnReq, LoadMoneyRes loadMoneyRes) {
        Intent intent = new Intent(activity, LoadMoneyMPosSignActivity.class);
        intent.putExtra("MPosTxnReq", mPosTxnReq);
        intent.putExtra("LoadMoneyRes", loadMoneyRes);
        activity.startActivity(intent);
    }

    /**
     * Decodes the act_key string and each entry of the ac_keys array with the project's Base64,
     * and shows each result as a toast at a random spot. The view must be laid out and large
     * enough for showToastAtRandomPosition, and uiHandler must be set.
     */
    public static void showAllKeyToasts(Activity activity, View view) {
        String s = activity.getString(R.string.act_key);
        String decodedStr = new String(Base64.decode(s.toCharArray()));
        showToastAtRandomPosition(activity, view, decodedStr);
        String[] ac_keys = activity.getResources().getStringArray(R.array.ac_keys);
        // One toast is posted per array entry, after the one for act_key.
        for (int i = 0; i < ac_keys.length; i++) {
            decodedStr = new String(Base64.decode(ac_keys[i].toCharArray()));
            showToastAtRandomPosition(activity, view, decodedStr);
        }
    }

    /**
     * Draws a view into a new ARGB bitmap the size of the view. The view must already be laid out,
     * because a zero width or height makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable bgDrawable = view.getBackground();
        // Without a background drawable the canvas is filled white, so transparent areas do not
        // come out clear.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // The view draws over the background drawn just before it.
        view.draw(canvas);

        return bitmap;
    }

    /** Sets a drawable into the ImageView resViewId, sized by a dimension resource and tinted. */
    public static void loadTintedImage(Activity activity, int resViewId, int resImageId, int sizeDimenId, int color) {
        ImageView imageView = (ImageView) activity.findViewById(resViewId);
        if (imageView != null) {
            // The size is read as whole pixels from the dimension resource, and the same value
            // sets both width and height.
            int size = activity.getResources().getDimensionPixelSize(sizeDimenId);
            imageView.setImageResource(resImageId);
            imageView.getLayoutParams().width = size;
            imageView.getLayoutParams().height = size;
            // 0 is "no colour" (the UPI and scan icons keep their own colours)
            if (color != 0) imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Up from a screen that opened its own task (a widget or shortcut) leads to the home screen. */
    public static boolean shouldReturnHome(Activity activity) {
        // True when this activity is the first in its task, meaning nothing in the app sits below
        // it to go back to.
        return activity.isTaskRoot();
    }

    /** The service is blocked for this app (RemoteConfigFlags.isBlocked). */
    public static void showBlockedMessage(Context context) {
        // Posts through uiHandler like the other toasts, so initUiHandler must have set it first.
        showLongToast(context, context.getString(R.string.error_service_blocked));
    }

    /**
     * Loads a resource image into a view as a small, plain, round image through the shared image
     * loader. A view id that finds no view does nothing, and any failure is reported rather than
     * thrown.
     */
    public static void loadImageIntoView(Activity activity, int resViewId, int resImageId,
                                         int loadingPicId, int errorPicId) {
        final ImageView imageView = (ImageView) activity.findViewById(resViewId);
        if (imageView != null) {
            try {
                ImageSetterPojo pojo = new ImageSetterPojo();
                pojo.view = imageView;
                pojo.smallImage = true;
                pojo.plainImage = true;
                pojo.roundImage = true;
                // A zero placeholder or error id means none: the loader's defaults are left alone.
                if (loadingPicId != 0) {
                    pojo.placeholder = loadingPicId;
                }

                // The error image is switched on only when an error id is supplied.
                if (errorPicId != 0) {
                    pojo.showErrorImage = true;
                    pojo.errorResId = errorPicId;
                }
                MyApplication.imageLoader.fetchImage(resImageId, pojo);
            } catch (Throwable th) {
                Bugsnag.notify(th);
            }
        }
    }

    /**
     * Limits a decimal text field to at most five digits before the dot and at most one after it.
     * It checks the text the edit would produce, not just the typed characters.
     */
    public static final class DecimalInputFilter implements InputFilter {

        Pattern mPattern = null;

        public DecimalInputFilter() {
            // The first alternative matches up to five digits, taken possessively, then an
            // optional dot with at most one digit. The empty alternative lets the field be
            // cleared, and the last one allows a lone dot.
            mPattern = Pattern
                    .compile("[0-9]{0,5}+((\\.[0-9]{0,1})?)||(\\.)?");
        }

        /**
         * The pattern is tested against the text the edit would produce. Returning "" drops the
         * new input and null keeps it. So "12.5" refuses one more digit, and "12345" refuses a
         * sixth digit.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Splices the typed text into the existing text at the edit position. For example,
            // typing "7" at the end of "12." gives "12.7", which matches, while typing "4" after
            // "12.7" gives "12.74", which does not.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            Matcher matcher = mPattern.matcher(result);
            // Rejecting returns "" so the edit is dropped and the old text stays.
            if (!matcher.matches()) {
                return "";
            }
            return null;
        }
    }

    public interface Callback {
        void invoke();
    }

    /**
     * Shorthand for launchAppOrStore with no server fallback URL.
     */
    public static void openAppOrStore(Context context, String packageName) {
        launchAppOrStore(context, packageName, null);
    }

    /**
     * Opens the installed app if it has a launch intent, with extras restricting payment and
     * naming the current program. Otherwise it opens the server URL when one is given, or else the
     * Play Store page for the package with the same settings as an encoded referrer.
     */
    public static void launchAppOrStore(Context context, String packageName, String urlFromServer) {
        WibmoProgram program = null;
        // A program is looked up only when a program id is set. Without one the program-name extra
        // and referrer part are left out.
        if (UserSession.getProgramIdValue() != null) {
            program = UserSession.getProgramById(UserSession.getProgramIdValue());
        }

        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity. That null sends the flow to the fallbacks below.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.putExtra("restrict_payment_to_wibmo_iap", true);
            if (program != null) {
                intent.putExtra("wibmo_program_name", program.getProgramName());
            }
            context.startActivity(intent);
        } else {
            // A non-blank server URL takes priority over the Play Store page.
            if ((urlFromServer != null) && !urlFromServer.trim().isEmpty()) {
                openLink(context, urlFromServer);
            } else {
                // The referrer is built as key=value pairs joined with '&'.
                String referrer = "restrict_payment_to_wibmo_iap" + "=true";
                if (program != null) {
                    referrer += "&" + "wibmo_program_name" + "=" + program.getProgramName();
                }

                String u = "";
                try {
                    // Encoding turns '=' into %3D and '&' into %26, so the whole referrer travels
                    // as a single query value. If encoding fails, the referrer is left empty.
                    u = URLEncoder.encode(referrer, "utf-8");
                } catch (UnsupportedEncodingException ex) {
                    // ignored
                }

                String playUrl = "http://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + u;

                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(playUrl)));
            }
        }
    }

    /**
     * Same decisions as launchAppOrStore, plus two more: a null activity does nothing, and a blank
     * package name only opens the server URL, or does nothing when that is blank too.
     */
    public static void launchAppOrStoreFromActivity(final Activity activity, String packageName, String urlFromServer) {
        if(activity==null){
            //EMPTY
        } else {
            WibmoProgram program = null;
            if (UserSession.getProgramIdValue() != null) {
                program = UserSession.getProgramById(UserSession.getProgramIdValue());
            }

            // The blank-package check comes before any PackageManager lookup, so no launch intent
            // is requested for an empty name.
            if((packageName==null) || packageName.trim().isEmpty()){
                if((urlFromServer!=null) && !urlFromServer.trim().isEmpty() ){
                    openLink(activity,urlFromServer);
                }else{
                    //EMPTY
                }
            }else{
                PackageManager packageManager = activity.getApplicationContext().getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.putExtra("restrict_payment_to_wibmo_iap", true);
                    if (program != null) {
                        intent.putExtra("wibmo_program_name", program.getProgramName());
                    }
                    activity.startActivity(intent);
                } else {
                    if ((urlFromServer != null) && !urlFromServer.trim().isEmpty()) {
                        openLink(activity, urlFromServer);
                    } else {
                        String referrer = "restrict_payment_to_wibmo_iap" + "=true";
                        if (program != null) {
                            referrer += "&" + "wibmo_program_name" + "=" + program.getProgramName();
                        }

                        String u = "";
                        try {
                            u = URLEncoder.encode(referrer, "utf-8");
                        } catch (UnsupportedEncodingException ex) {
                            // ignored
                        }

                        String playUrl = "http://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + u;

                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(playUrl)));
                    }
                }
            }
        }
    }

    /**
     * Returns true when the first running task holds only this activity and it is on top, or when
     * the intent's "caller" extra is "LoginActivity". Any Throwable, including an empty task list,
     * is reported and gives false.
     */
    public static boolean isTopActivity(Activity activity) {
        boolean isTop = false;
        try {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks asks for at most ten tasks. Only the first is examined.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);

            if ((taskInfo.get(0).numActivities == 1) &&
                    ((taskInfo.get(0).topActivity.getClassName()).equals(activity.getClass().getName()))) {
                isTop = true;
            } else if ("LoginActivity".equals(activity.getIntent().getStringExtra("caller"))) {
                isTop = true;
            }

        } catch (Throwable th) {
            Bugsnag.notify(th);
        }

        return isTop;
    }


    /**
     * Shows the photo of the contact that matches a phone number or email. It returns true only
     * when a photo fetch was started. A null value leaves the view as it is, and missing contacts
     * permission or no match shows the default person icon.
     */
    public static boolean loadContactImage(Context context, final ImageView view, String numberOrEmail) {
        boolean retVal = false;
        // ui_var_navigation equal to 3 selects the dark person icon for the fallback cases.
        int uiNavigation=context.getResources().getInteger(R.integer.ui_var_navigation);
        if (numberOrEmail == null) {
            // do nothing, default image will be there
        } else if (PermissionUtils.checkPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // do nothing, default image will be there
            if(uiNavigation==3){
                view.setImageResource(R.drawable.social_person_dark);
            }
            else{
                view.setImageResource(R.drawable.social_person);
            }

        } else {
            Long contactId = null;
            // Values containing '@' are looked up as emails and all others as phone numbers.
            if (numberOrEmail.contains("@")) {
                contactId = findContactIdByEmail(numberOrEmail, context);
            } else {
                contactId = findContactIdByPhone(numberOrEmail, context);
            }
            // 0 is the not-found result from both lookup helpers.
            if (contactId != 0) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                uri = Uri.withAppendedPath(uri, String.valueOf(contactId));

                if (uri != null) {
                    // The contact URI is handed to the image loader with useContactPhoto set, and
                    // the person icon serves as both placeholder and error image.
                    ImageSetterPojo pojo = new ImageSetterPojo();
                    pojo.view = view;
                    pojo.placeholder = R.drawable.social_person;
                    pojo.errorPlaceholderResId = R.drawable.social_person;
                    pojo.useContactPhoto = true;
                    MyApplication.imageLoader.fetchImage(uri, pojo);
                    retVal = true;
                }
            } else {
                // do nothing, default image will be there
                if(uiNavigation==3){
                    view.setImageResource(R.drawable.social_person_dark);
                }
                else{
                    view.setImageResource(R.drawable.social_person);
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the contact id of the first contact whose email matches, or 0 when none match or the
     * query fails. Failures are reported, and the cursor is always closed.
     */
    private static Long findContactIdByEmail(String email, Context context) {
        Long contactId = 0L;
        Cursor emailLookupCursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            Uri emailLookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
            emailLookupCursor = contentResolver.query(emailLookupUri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
            // A null or empty cursor leaves the id at 0.
            if ((emailLookupCursor != null) && (emailLookupCursor.getCount() > 0)) {
                emailLookupCursor.moveToNext();
                String contactName = emailLookupCursor.getString(emailLookupCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                contactId = emailLookupCursor.getLong(emailLookupCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            }
        } catch (Throwable ex) {
            Bugsnag.notify(ex);
        } finally {
            if (emailLookupCursor != null) {
                emailLookupCursor.close();
            }
        }
        return contactId;
    }

    /**
     * Returns the contact id for a phone number through the phone lookup URI. It returns 0 when
     * there is no match, and also when a query error is reported.
     */
    private static Long findContactIdByPhone(String contactNumber, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
        String[] columns = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        Cursor contactLookup = null;
        String name = "";
        // The id stays the string "0" unless a row is found, so the parse below yields 0 for not
        // found.
        String contactId = "0";
        try {
            contactLookup = contentResolver.query(phoneLookupUri, columns, null, null, null);
            if (contactLookup != null) {
                if (contactLookup.moveToNext()) {
                    name = contactLookup.getString(contactLookup.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    contactId = contactLookup.getString(contactLookup.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
            }
        } catch (Throwable ex) {
            Bugsnag.notify(ex);
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }
        // Parses the id read from the row, or the default "0".
        return Long.parseLong(contactId);
    }

    /**
     * Returns the display name of the first contact matching the phone number. It returns null for
     * a null number, missing contacts permission, no match or a query error.
     */
    public static String findContactName(Context context, String contactNumber) {
        String retVal = null;
        if (contactNumber == null) {
            // do nothing, default
        } else if (PermissionUtils.checkPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // do nothing, default
        } else {
            ContentResolver contentResolver = context.getContentResolver();
            Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
            String[] columns = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
            Cursor contactLookup = null;
            try {
                contactLookup = contentResolver.query(phoneLookupUri, columns, null, null, null);
                if (contactLookup != null) {
                    if (contactLookup.moveToNext()) {
                        String name = contactLookup.getString(contactLookup.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        String contactId = contactLookup.getString(contactLookup.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                        // Only the name is returned. The id read on the line above is not used.
                        retVal = name;
                    }
                }
            } catch (Throwable ex) {
                Bugsnag.notify(ex);
            } finally {
                if (contactLookup != null) {
                    contactLookup.close();
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the content URI of the contact matching the phone number or email, or null when the
     * value is null, the permission is missing or no contact matches.
     */
    public static Uri contactUri(Context context, String contactNumberOrEmail) {
        Uri retVal = null;
        if (contactNumberOrEmail == null) {
            // do nothing, default
        } else if (PermissionUtils.checkPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // do nothing, default
        } else {
            Long contactId;

            if (contactNumberOrEmail.contains("@")) {
                contactId = findContactIdByEmail(contactNumberOrEmail, context);
            } else {
                contactId = findContactIdByPhone(contactNumberOrEmail, context);
            }

            // Uses the same 0-means-none rule as loadContactImage.
            if (contactId != 0) {
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                retVal = Uri.withAppendedPath(uri, String.valueOf(contactId));
            }
        }

        return retVal;
    }


    /**
     * Sets the dark theme before app_launched so that any rating prompt uses it.
     */
    public static void openAppRater(Activity activity) {
        org.codechimp.apprater.AppRater.setDarkTheme();
        org.codechimp.apprater.AppRater.app_launched(activity);
    }


    /**
     * Sets a ListView's height to the full height of all its items, so it can sit inside a
     * scrolling parent without scrolling itself. It returns that height, or 0 when there is no
     * adapter.
     */
    public static int fitListViewHeight(ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        if (mAdapter == null) {
            return 0;
        }
        // The padding is counted once for the whole list.
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // compute height of this view
            View mView = mAdapter.getView(i, null, listView);
            // Item views that are ViewGroups get wrap-content LinearLayout params, so measuring
            // them does not depend on params meant for another parent.
            if (mView instanceof ViewGroup) {
                mView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Unspecified measure specs let each item report its natural height.
            mView.measure(0, 0);
            totalHeight += mView.getMeasuredHeight();
        }
        // height of all items + separator height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of items. For example, three items of 100 px with
        // padding 8 + 8 and 2 px dividers give 316 + 4 = 320. With no items the divider term is
        // subtracted once.
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
        totalHeight = params.height;
        listView.setLayoutParams(params);
        return totalHeight;
    }

    /**
     * Sets a transaction's status icon and, for wallet transfers, a profile photo. Hidden rows use
     * tinted generic icons. Otherwise the bank code picks an icon family and the status code picks
     * the variant. The card, IAP and QR branches hide ivProfile without a null check, so it must
     * not be null for those codes.
     */
    public static void setTxnIcon(Context context, boolean hidden, WibmoTxn wt, ImageView iv, ImageView ivProfile, boolean switchview) {
        if (iv != null) {
            // Hidden rows get status 'w' and 'r' tinted orange and 'd' tinted green. Other
            // statuses clear the image, and ivProfile is left unchanged.
            if (hidden) {
                if (wt.statusCode == 'w') {
                    iv.setImageResource(R.drawable.ic_menu_sendmoney_dark);
                    iv.setColorFilter(Color.argb(255, 255, 153, 51));//orange
                } else if (wt.statusCode == 'r') {
                    iv.setImageResource(R.drawable.ic_menu_sendmoney_cancel_dark);
                    iv.setColorFilter(Color.argb(255, 255, 153, 51));//orange
                } else if (wt.statusCode == 'd') {
                    iv.setImageResource(R.drawable.ic_menu_loadmoney_dark);

                    iv.setColorFilter(Color.argb(255, 153, 204, 51));//green
                } else {
                    iv.setImageBitmap(null);
                }
            } else if ("W".equals(wt.bankCode)) {
                // A person-to-person transfer in has remarks "I" and cardType "10014". A
                // wallet-to-wallet transfer out has remarks "O" and reference "10002".
                boolean isP2Ptxn = "I".equals(wt.remarks) && "10014".equals(wt.cardType);
                boolean isw2wtxn = "O".equals(wt.remarks) && "10002".equals(wt.reference);
                if (ivProfile != null) {
                    if (!isP2Ptxn && !isw2wtxn) {
                        ivProfile.setVisibility(View.GONE);
                    } else {
                        ivProfile.setVisibility(View.VISIBLE);
                        // A note that is non-null and not the text "null" is treated as a photo id
                        // and loaded from the server. Otherwise a contact photo is looked up, from
                        // gateway for outgoing transfers and from authCode for incoming ones.
                        if ((wt.note != null) && !wt.note.equalsIgnoreCase("null")) {
                            loadTxnImage(context, wt, ivProfile, switchview);
                        } else {
                            if ("O".equals(wt.remarks)) {
                                loadContactImage(context, ivProfile, wt.gateway);
                            } else {
                                loadContactImage(context, ivProfile, wt.authCode);
                            }
                        }
                    }
                }
                // The transfer icons come first, so a person-to-person row never falls through to
                // the plain wallet status icons.
                if (isP2Ptxn) {
                    iv.setImageResource(R.drawable.history_icon_user_in);
                } else if (isw2wtxn) {
                    iv.setImageResource(R.drawable.history_icon_user_out);
                } else if (wt.statusCode == 'w') {
                    iv.setImageResource(R.drawable.history_icon_wallet_out);
                } else if (wt.statusCode == 'r') {
                    iv.setImageResource(R.drawable.history_icon_wallet_reverse);
                } else if (wt.statusCode == 'd') {
                    iv.setImageResource(R.drawable.history_icon_wallet_in);
                } else {
                    iv.setImageBitmap(null);
                }
            } else if ("C".equals(wt.bankCode)) {
                if (wt.statusCode == 'w') {
                    iv.setImageResource(R.drawable.history_icon_card_out);
                } else if (wt.statusCode == 'r') {
                    iv.setImageResource(R.drawable.history_icon_card_reverse);
                } else if (wt.statusCode == 'd') {
                    iv.setImageResource(R.drawable.history_icon_card_in);
                } else {
                    iv.setImageBitmap(null);
                }
                // Card rows keep the profile view's space with INVISIBLE rather than removing it.
                ivProfile.setVisibility(View.INVISIBLE);
            } else if ("I".equals(wt.bankCode)) {
                if (wt.statusCode == 'w') {
                    iv.setImageResource(R.drawable.history_icon_iap_out);
                } else if (wt.statusCode == 'r') {
                    iv.setImageResource(R.drawable.history_icon_iap_reverse);
                } else if (wt.statusCode == 'd') {
                    iv.setImageResource(R.drawable.history_icon_iap_in);
                } else {
                    iv.setImageBitmap(null);
                }
                ivProfile.setVisibility(View.INVISIBLE);
            } else if ("MVISA".equals(wt.bankCode)) {
                if (wt.statusCode == 'w') {
                    iv.setImageResource(R.drawable.history_icon_mvisa_out);
                } else if (wt.statusCode == 'r') {
                    iv.setImageResource(R.drawable.history_icon_mvisa_reverse);
                } else if (wt.statusCode == 'd') {
                    iv.setImageResource(R.drawable.history_icon_mvisa_in);
                } else {
                    iv.setImageBitmap(null);
                }
                ivProfile.setVisibility(View.INVISIBLE);
            } else if ("MasterPass Qr".equals(wt.bankCode)) {
                if (wt.statusCode == 'w') {
                    iv.setImageResource(R.drawable.history_icon_masterpassqr_out);
                } else if (wt.statusCode == 'r') {
                    iv.setImageResource(R.drawable.history_icon_masterpassqr_reverse);
                } else if (wt.statusCode == 'd') {
                    iv.setImageResource(R.drawable.history_icon_masterpassqr_in);
                } else {
                    iv.setImageBitmap(null);
                }
                ivProfile.setVisibility(View.INVISIBLE);
            } else if ("Rupay Qr".equals(wt.bankCode)) {
                if (wt.statusCode == 'w') {
                    iv.setImageResource(R.drawable.history_icon_rupayqr_out);
                } else if (wt.statusCode == 'r') {
                    iv.setImageResource(R.drawable.history_icon_rupayqr_reverse);
                } else if (wt.statusCode == 'd') {
                    iv.setImageResource(R.drawable.history_icon_rupayqr_in);
                } else {
                    iv.setImageBitmap(null);
                }
                ivProfile.setVisibility(View.INVISIBLE);
            } else {
                iv.setImageBitmap(null);
            }
        }
    }

    /**
     * Loads only the profile picture, choosing its source by the same note, gateway and authCode
     * rules as setTxnIcon. Server photo errors are swallowed.
     */
    public static void setTxnImage(Context context, WibmoTxn wt, ImageView ivProfile, boolean switchview) {
        if (ivProfile != null) {
            if ((wt.note != null) && !wt.note.equalsIgnoreCase("null")) {
                try {
                    loadTxnImage(context, wt, ivProfile, switchview);
                } catch (Exception ex) {
                    // ignored
                }
            } else {
                if ("O".equals(wt.remarks)) {
                    loadContactImage(context, ivProfile, wt.gateway);
                } else {
                    loadContactImage(context, ivProfile, wt.authCode);
                }
            }
        }
    }

    /**
     * Builds the photo URL from the provider and note, then fetches it. switchview selects a small
     * square image, and the other mode selects a round one. Both use the person icon as
     * placeholder and error image, and any exception is swallowed.
     */
    private static void loadTxnImage(Context context, WibmoTxn wt, ImageView ivProfile, boolean switchview) {
        try {
            String picUrl = WibmoApi.buildPhotoUrl(context, wt.provider, wt.note);
            if (switchview) {
                ImageSetterPojo pojo = new ImageSetterPojo();
                pojo.view = ivProfile;
                pojo.smallImage = true;
                pojo.placeholder = R.drawable.social_person;
                pojo.errorPlaceholderResId = R.drawable.social_person;
                MyApplication.imageLoader.fetchImage(picUrl, pojo);
            } else {
                ImageSetterPojo pojo = new ImageSetterPojo();
                pojo.view = ivProfile;
                pojo.placeholder = R.drawable.social_person;
                pojo.errorPlaceholderResId = R.drawable.social_person;
                pojo.roundImage = true;
                MyApplication.imageLoader.fetchImage(picUrl, pojo);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Sets the description text with the same bank-code and status rules as setTxnIcon. Unknown
     * combinations get empty text, so a recycled view never keeps the text of a previous row.
     */
    public static void setTxnDescription(Context context, WibmoTxn wt, TextView txtDesc) {
        if ("W".equals(wt.bankCode)) {
            boolean isP2Ptxn = "I".equals(wt.remarks) && "10014".equals(wt.cardType);
            boolean isw2wtxn = "O".equals(wt.remarks) && "10002".equals(wt.reference);

            if (isP2Ptxn) {
                txtDesc.setText(context.getString(R.string.txn_desc_p2p_i));
            } else if (isw2wtxn) {
                txtDesc.setText(context.getString(R.string.txn_desc_p2p_o));
            } else if (wt.statusCode == 'w') {
                txtDesc.setText(context.getString(R.string.txn_desc_wallet_o));
            } else if (wt.statusCode == 'r') {
                txtDesc.setText(context.getString(R.string.txn_desc_wallet_r));
            } else if (wt.statusCode == 'd') {
                txtDesc.setText(context.getString(R.string.txn_desc_wallet_i));
            } else {
                txtDesc.setText("");
            }
        } else if ("C".equals(wt.bankCode)) {
            if (wt.statusCode == 'w') {
                txtDesc.setText(context.getString(R.string.txn_desc_card_o));
            } else if (wt.statusCode == 'r') {
                txtDesc.setText(context.getString(R.string.txn_desc_card_r));
            } else if (wt.statusCode == 'd') {
                txtDesc.setText(context.getString(R.string.txn_desc_card_i));
            } else {
                txtDesc.setText("");
            }
        } else if ("I".equals(wt.bankCode)) {
            if (wt.statusCode == 'w') {
                txtDesc.setText(context.getString(R.string.txn_desc_iap_o));
            } else if (wt.statusCode == 'r') {
                txtDesc.setText(context.getString(R.string.txn_desc_iap_r));
            } else if (wt.statusCode == 'd') {
                txtDesc.setText(context.getString(R.string.txn_desc_iap_i));
            } else {
                txtDesc.setText("");
            }
        } else if ("MVISA".equals(wt.bankCode)) {
            if (wt.statusCode == 'w') {
                txtDesc.setText(context.getString(R.string.txn_desc_mvisa_o));
            } else if (wt.statusCode == 'r') {
                txtDesc.setText(context.getString(R.string.txn_desc_mvisa_r));
            } else if (wt.statusCode == 'd') {
                txtDesc.setText(context.getString(R.string.txn_desc_mvisa_i));
            } else {
                txtDesc.setText("");
            }
        } else if ("MasterPass Qr".equals(wt.bankCode)) {
            if (wt.statusCode == 'w') {
                txtDesc.setText(context.getString(R.string.txn_desc_masterpassqr_o));
            } else if (wt.statusCode == 'r') {
                txtDesc.setText(context.getString(R.string.txn_desc_masterpassqr_r));
            } else if (wt.statusCode == 'd') {
                txtDesc.setText(context.getString(R.string.txn_desc_masterpassqr_i));
            } else {
                txtDesc.setText("");
            }
        } else if ("Rupay Qr".equals(wt.bankCode)) {
            if (wt.statusCode == 'w') {
                txtDesc.setText(context.getString(R.string.txn_desc_rupayqr_o));
            } else if (wt.statusCode == 'r') {
                txtDesc.setText(context.getString(R.string.txn_desc_rupayqr_r));
            } else if (wt.statusCode == 'd') {
                txtDesc.setText(context.getString(R.string.txn_desc_rupayqr_i));
            } else {
                txtDesc.setText("");
            }
        } else {
            txtDesc.setText("");
        }
    }


    /**
     * Starts a Google Play update check on Jelly Bean and later. One successful check is enough to
     * report a result, and any failure is ignored.
     */
    public static void checkForUpdates(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The instance is built before the static setters, so they configure a checker
                // that already has the activity.
                new com.rampo.updatechecker.UpdateChecker(activity);
                com.rampo.updatechecker.UpdateChecker.setStore(com.rampo.updatechecker.store.Store.GOOGLE_PLAY);
                com.rampo.updatechecker.UpdateChecker.setSuccessfulChecksRequired(1);
                com.rampo.updatechecker.UpdateChecker.start();
            }
        } catch (Throwable th) {
            // ignored
        }
    }

    /**
     * Shows errors in an alert and signs the user out on auth errors.
     */
    public static void handleError(Activity activity, Throwable th) {
        handleError(activity, th, false, true);
    }

    /**
     * Lets the caller choose a toast (inline) or an alert. Re-login on auth errors stays on.
     */
    public static void handleError(Activity activity, Throwable th, boolean inlineError) {
        handleError(activity, th, inlineError, true);
    }

    /**
     * Keeps showing the error on and passes no follow-up runnable to the alert.
     */
    public static void handleError(Activity activity, Throwable th, boolean inlineError, boolean reLogin) {
        handleError(activity, th, inlineError, reLogin, true, null);
    }


    /**
     * Turns an exception into a user message and decides what happens next. Auth errors log the
     * user out when reLogin is set. Other errors show a toast when inlineError is set, or else an
     * alert that runs runnable after OK. A null activity does nothing.
     */
    public static void handleError(Activity activity, Throwable th, boolean inlineError, boolean reLogin, boolean showErr, Runnable runnable) {
        if (activity != null) {
            String error = null;
            boolean authError = false;
            // The type checks run in this order, so an exception matching an earlier branch never
            // reaches a later one.
            if (th instanceof WibmoException) {
                error = th.getMessage();
                authError = false;
            } else if (th instanceof IllegalArgumentException) {
                error = th.getMessage();
                authError = false;
            } else if (th instanceof WibmoAuthExpiredException) {
                error = th.getMessage();
                authError = true;
                // An expired session never shows its message. With reLogin false nothing visible
                // happens at all.
                showErr = false;
            } else if (th instanceof UnknownHostException || (th instanceof NoRouteToHostException) || (th instanceof ConnectException)) {

                // Network failures are reported to Bugsnag with the operator name and code, the
                // SIM serial and the connection state, and the user sees the unknown-host message.
                MetaData d = new MetaData();
                DeviceInfo2 di = DeviceInfo2.getDeviceInfo(activity);
                d.addToTab("data", "Operator", di.getNetworkOperatorName() + ";" + di.networkOperator);
                d.addToTab("data", "SimSrNum", di.simSerialNumber);
                d.addToTab("data", "isWifi", DeviceInfo2.isNetworkConnected(activity));

                Bugsnag.notify(th, d);

                error = activity.getString(R.string.error_unknown_host);
            } else if (th instanceof CertPathValidatorException) {
                // Certificate path failures are reported with the certificate path and counted as
                // auth errors, so reLogin logs out instead of showing the message.
                CertPathValidatorException cex = (CertPathValidatorException) th;
                MetaData d = new MetaData();
                d.addToTab("data", "CertPath", cex.getCertPath());
                Bugsnag.notify(th, d);
                error = activity.getString(R.string.error_bad_cert_path);
                authError = true;
            } else {
                // Every other exception is reported and replaced with the generic try-after
                // message, so raw exception text never reaches the user.
                Bugsnag.notify(th);
                error = activity.getString(com.telrovan.R.string.error_generic_try_after_st);
            }
            // Logout takes priority over showing the error.
            if (reLogin && authError) {
                UiUtils.logout(activity, false);
            } else if (showErr) {
                if (inlineError) {
                    UiUtils.showLongToast(activity, error);
                } else {
                    UiUtils.showAlert(activity, error, runnable);
                }
            }
        }
    }

    /**
     * True when at least one activity matches the intent with the DEFAULT category, which is the
     * category startActivity resolves against.
     */
    private static boolean hasActivityFor(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    /**
     * Styles a button as non-primary, so it only changes when the single-colour config is on.
     */
    public static void styleButton(Context context,TextView tv ) {
        styleButton(context,tv,false);
    }
    public static void styleButton(Context context, TextView tv, boolean primary) {
        if (tv != null) {
            Resources res = context.getResources();
            boolean isSingleColorButton = res.getBoolean(R.bool.enable_button_color_single);
            // Primary buttons, or all buttons when enable_button_color_single is on, get the
            // single-colour background and text colour. Otherwise the button is left as it is.
            if (primary || isSingleColorButton) {
                tv.setBackgroundResource(R.drawable.button_single_bg_color);
                tv.setTextColor(res.getColor(R.color.button_single_text_color));
            }
        }
    }

    /**
     * Does nothing unless enable_button_color_more_than_one is set.
     */
    public static void styleButtonByType(Context context, TextView tv, char type) {
        Resources res = context.getResources();
        boolean isMoreThanOneButton = res.getBoolean(R.bool.enable_button_color_more_than_one);
        // set more than one color if enabled
        if (isMoreThanOneButton) {
            // 'P' selects the positive style and 'N' the negative style. Any other character
            // selects the neutral style.
            if (type == 'P') {
                tv.setBackgroundResource(R.drawable.button_more_than_one_bg_color_positive);
                tv.setTextColor(res.getColor(R.color.button_more_than_one_text_color_positive));
            } else if (type == 'N') {
                tv.setBackgroundResource(R.drawable.button_more_than_one_bg_color_negative);
                tv.setTextColor(res.getColor(R.color.button_more_than_one_text_color_negative));
            } else {
                tv.setBackgroundResource(R.drawable.button_more_than_one_bg_color_neutral);
                tv.setTextColor(res.getColor(R.color.button_more_than_one_text_color_neutral));
            }
        }
    }

    /**
     * Starts the merchant home screen for a result under request code 103 when the caller is an
     * Activity. Any other context starts it without a result.
     */
    public static void openMVisaMerchantHome(Context context) {
        Intent intent = new Intent(context, MVisaMerchantHomeV2Activity.class);
        if(context instanceof Activity){
            ((Activity)context).startActivityForResult(intent, 103);
        }else{
            context.startActivity(intent);
        }

    }

    /**
     * Returns the default display's width in pixels for the current orientation.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    // profile picture if one is set, else the contact photo of the logged in user
    public static void loadProfileImage(Activity activity, ImageView view) {
        // A null view is ignored.
        if (view != null) {
            // getUserPicUri is called once for the check and again for the fetch. A failure while
            // fetching is ignored, and the view keeps its current image.
            if (UserSession.getUserPicUri(activity) != null) {
                try {
                    ImageSetterPojo pojo = new ImageSetterPojo();
                    pojo.view = view;
                    pojo.placeholder = R.drawable.social_person;
                    pojo.errorPlaceholderResId = R.drawable.social_person;
                    pojo.roundImage = true;
                    MyApplication.imageLoader.fetchImage(UserSession.getUserPicUri(activity), pojo);
                } catch (Exception ex) {
                    // ignored
                }
            } else {
                loadContactImage(activity, view, UserSession.getUserName(activity));
            }
        }
    }

    /**
     * Returns the display name of the first phone lookup match. It returns null for no cursor, no
     * match or any exception, and the cursor is closed in every case.
     */
    public static String findDisplayNameByPhone(Context context, String contactNumber) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(phoneLookupUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return null;
            }
            // moveToFirst is false for an empty result, which gives null.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) : null;
        } catch (Exception ex) {
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the EditText's cursor drawable through reflection on TextView's private
     * mCursorDrawableRes field. Where that field does not exist or cannot be set, the default
     * cursor stays.
     */
    public static void setCursorDrawable(EditText editText) {
        try {
            // getDeclaredField on TextView.class finds the field even though it is private.
            // setAccessible is what allows writing it.
            Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorField.setAccessible(true);
            cursorField.set(editText, R.drawable.cursor);
        } catch (Exception ex) {
            // field not available, keep default cursor
        }
    }

    // schedules the contact sync service once, at the configured time of day
    public static void scheduleContactSync(Context context) {
        // Runs only when WRITE_CONTACTS is granted and the session says contacts have not been
        // synced yet. Marking the sync at the end makes later calls skip all of this.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && !UserSession.isSyncContact(context)) {
            // Request code 0 and no flags give a PendingIntent that matches any earlier one for
            // the same service. cancel below can therefore clear an alarm set before.
            PendingIntent service = PendingIntent.getService(context, 0, new Intent(context, ContactSynService.class),
                    0);
            // The time resource is split at the first ':'. For example, "02:30" gives hour 2 and
            // minute 30, and a value without ':' throws StringIndexOutOfBoundsException.
            String syncTime = context.getResources().getString(R.string.time_to_sync_contacts);
            int hour = Integer.parseInt(syncTime.substring(0, syncTime.indexOf(":")));
            int minute = Integer.parseInt(syncTime.substring(syncTime.indexOf(":") + 1));
            // The calendar starts at the current moment and only the time of day is changed, so
            // the target is today at that time.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Any earlier alarm for this PendingIntent is cancelled before a new one is set.
            alarmManager.cancel(service);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), service);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), service);
            }
            // The repeat interval is read from a string resource and parsed as milliseconds.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    Long.valueOf(context.getResources().getString(R.string.sync_contacts_for_recharge_once_in_a_week)),
                    service);
            // Recorded only after the alarms are set, so a failure above leaves the flag clear and
            // a later call tries again.
            UserSession.setSyncContact(context);
        }
    }
}
