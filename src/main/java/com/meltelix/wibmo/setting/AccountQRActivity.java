/*
 * Shows the signed-in user's payment QR code, lets them switch its payee between mobile number and
 * account, add an amount and a description, and save or share a picture of it. buildQrData builds
 * the query-style payload from session values, and loadQrBitmap renders it on the io scheduler and
 * sets the image on the main thread. onCreate, the type radio group and the update button all take
 * that same two-step path and share qrData, qrBitmap and isMobile. The chosen type is kept in a
 * private preferences file, so it survives restarts. Save and share read the on-screen QR frame's
 * drawing cache, and they run only after the storage-permission flag is set in onCreate or
 * onRequestPermissionsResult.
 */
package com.meltelix.wibmo.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class AccountQRActivity extends WibmoLoggedinTopLevelActivity {

    /**
     * Name of the private SharedPreferences file that holds the single boolean key "isMobile" for
     * the selected QR type.
     */
    private static String QR_TYPE_PREF_FILE = "QRTypePref";

    @BindView(R.id.qr_image)
    ImageView qrImageView;
    @BindView(R.id.qr_type)
    RadioGroup qrTypeRadioGroup;
    @BindView(R.id.button_update_qr)
    Button updateQR;
    @BindView(R.id.trans_amount)
    EditText transAmount;
    @BindView(R.id.trans_desc)
    EditText transDesc;
    @BindView(R.id.qrCodeLayout)
    LinearLayout qrCodeLayout;
    @BindView(R.id.mob_type)
    RadioButton rdButtonMobile;
    @BindView(R.id.acc_type)
    RadioButton rdButtonAccount;
    @BindView(R.id.scan_help)
    TextView helpText;
    @BindView(R.id.paymentName)
    TextView payName;
    @BindView(R.id.pay_alt_help)
    TextView helpAltText;
    @BindView(R.id.paymentAmount)
    TextView payAmount;
    @BindView(R.id.transactionInputLayout)
    LinearLayout transactionInputLayout;
    @BindView(R.id.editImg)
    ImageView editImg;
    @BindView(R.id.downloadImg)
    ImageView downLoadImg;
    @BindView(R.id.shareImg)
    ImageView shareImg;
    @BindView(R.id.frameQR)
    FrameLayout frameQRLayout;
    @BindView(R.id.updateContentView)
    LinearLayout updateContentLayout;

    /**
     * Payload last built by buildQrData. It is null when a session value was missing or encoding
     * failed. loadQrBitmap reads it on the io thread.
     */
    private String qrData = null;

    /**
     * Written by loadQrBitmap's background task and read in its onNext on the main thread. When
     * generation fails it keeps the previous image.
     */
    private Bitmap qrBitmap = null;
    /**
     * Amount from the last update-button press. A value of 0 means no amount, so buildQrData adds
     * no am parameter.
     */
    private double amount = 0;
    private String amountText;
    /**
     * Description text read from the input field on the last update press.
     */
    private String descText;

    /**
     * True for the mobile-number payee and false for the account number. It is restored from
     * preferences in onCreate and changed by the radio group.
     */
    private boolean isMobile = true;

    /**
     * Set only in onCreate when the permission is already held, or in onRequestPermissionsResult
     * on a grant. Save and share check it before touching storage.
     */
    private boolean storagePermissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_account_qr_data);

        doOnCreatePostChecks();

        // Binding must follow setContentView so that the views exist. It must also come before
        // restoreQrTypeSelection, which checks the radio buttons.
        ButterKnife.bind(this);

        //restore selection
        isMobile = restoreQrTypeSelection();

        //setting default
        qrData = buildQrData(isMobile, null, 0);
        // Renders the first QR with no amount or description. The restore above runs before the
        // radio listener is attached, so checking a button there writes no preference.
        loadQrBitmap();

        UiUtils.styleButton(getActivity(), updateQR);

        // Each label is filled only when its session value is non-null. formatMobileNumber needs a
        // number of at least ten characters.
        if(UserSession.getFullName(activity) != null) {
            helpText.setText(String.format(getString(R.string.label_help_qr), UserSession.getFullName(activity)));
        }
        if(UserSession.getDefaultMobile(activity) != null) {
            helpAltText.setText(String.format(getString(R.string.label_alt_qr_payment), UserSession.getDefaultMobile(activity)));
            if(isMobile) {
                payName.setText(formatMobileNumber(UserSession.getDefaultMobile(activity)));
            } else{
                payName.setText(UserSession.getPcAccountNumber2());
            }
        }

        // The amount and description inputs start hidden, and the edit icon shows them.
        transactionInputLayout.setVisibility(View.GONE);

        // The account option is visible only when this remote-config flag is true.
        Boolean sendMoneyAccEnable = RemoteConfigFlags.remoteConfig.getBoolean("enable_sendmoney_to_qr_via_pc_account", "configns:firebase");
        if(!sendMoneyAccEnable) {
            rdButtonAccount.setVisibility(View.GONE);
        } else {
            rdButtonAccount.setVisibility(View.VISIBLE);
        }

        qrTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                // Index 0 in the group is the mobile option. Any other checked child selects the
                // account type.
                int index = radioGroup.indexOfChild(findViewById(checkedId));
                switch (index) {
                    case 0:
                        // commit writes synchronously, so restoreQrTypeSelection below reads back
                        // the value just stored and also sets isMobile. Switching type rebuilds
                        // the payload with no amount or description.
                        SharedPreferences prefs = activity.getSharedPreferences(QR_TYPE_PREF_FILE, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor1 = prefs.edit();
                        editor1.putBoolean("isMobile", true);
                        editor1.commit();
                        qrData = buildQrData(restoreQrTypeSelection(), null, 0);
                        loadQrBitmap();
                        isMobile = true;
                        break;
                    default:
                        // Same steps as the mobile case, with false stored.
                        SharedPreferences prefs2 = activity.getSharedPreferences(QR_TYPE_PREF_FILE, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor2 = prefs2.edit();
                        editor2.putBoolean("isMobile", false);
                        editor2.commit();
                        qrData = buildQrData(restoreQrTypeSelection(), null, 0);
                        loadQrBitmap();
                        isMobile = false;
                        break;
                }
            }
        });

        updateQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from the input panel to the QR view and hides the keyboard before the
                // fields are read.
                qrCodeLayout.setVisibility(View.VISIBLE);
                updateContentLayout.setVisibility(View.VISIBLE);
                transactionInputLayout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                amountText = transAmount.getText().toString();
                descText = transDesc.getText().toString();
                // An empty field means no amount. The negated comparison below also rejects zero,
                // negative values, NaN and text that is no number, and then clears the field.
                if(! amountText.equals("")) {
                    try {
                        amount = ServiceApiClient.parseAmount(amountText);
                    } catch (NumberFormatException nfe) {
                        amount = 0;
                    }
                    // For example, a parsed amount of 150.5 is kept and later becomes &am=150.5 in
                    // the payload, while a parsed 0 clears the field.
                    if (!(amount > 0)) {
                        amountText = "";
                        transAmount.setText(amountText);
                    }
                } else {
                    amount = 0;
                }

                // The stored isMobile picks the payee. An amount of 0 leaves out the amount
                // parameter.
                qrData = buildQrData(isMobile, descText, amount);
                // INVISIBLE rather than GONE keeps the label's space in the layout. Its text is
                // still set below, even for amount 0.
                if(amount > 0)
                    payAmount.setVisibility(View.VISIBLE);
                else
                    payAmount.setVisibility(View.INVISIBLE);
                payAmount.setText(activity.getString(R.string.currency_rs_symbol) + " " + ServiceApiClient.formatAmount(amount));

                // The payee label is refreshed to match the current type before the new image is
                // loaded.
                if(isMobile) {
                    payName.setText(formatMobileNumber(UserSession.getDefaultMobile(activity)));
                } else{
                    payName.setText(UserSession.getPcAccountNumber2());
                }
                loadQrBitmap();
            }
        });

        // Shows the input panel in place of the QR view. The update button and onBackPressed
        // reverse this.
        editImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionInputLayout.setVisibility(View.VISIBLE);
                qrCodeLayout.setVisibility(View.GONE);
                updateContentLayout.setVisibility(View.GONE);
            }
        });

        shareImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission flag, only a toast is shown.
                if (storagePermissionGranted) {
                    try {
                        // The copy is taken before destroyDrawingCache frees the cache bitmap. A
                        // null cache makes copy throw, and the catch below handles that.
                        frameQRLayout.buildDrawingCache();
                        Bitmap myQRBitmap = frameQRLayout.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
                        frameQRLayout.destroyDrawingCache();
                        if (myQRBitmap != null) {
                            //save a copy to the media store
                            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), myQRBitmap, "walletQR", null);
                            // insertImage returns the new item's URI as a string, or null when it
                            // could not store the image. That URI is what the share intent sends.
                            if (path != null && !path.isEmpty()) {

                                Uri bmpUri = Uri.parse(path);

                                String shareMessage = String.format(getString(R.string.label_share_txt_qr), getString(com.telrovan.R.string.app_name));
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/jpeg");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareMessage);
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage + " (" + UiUtils.shareLink(activity) + ")");
                                // The chooser lets the user pick the receiving app. The text
                                // carries the message followed by the share link in parentheses.
                                startActivity(Intent.createChooser(shareIntent, "Select"));
                            } else {
                                UiUtils.showErrorToast(activity, activity.getString(com.telrovan.R.string.error_generic_try_after_st));
                            }
                        } else {
                            UiUtils.showErrorToast(activity, activity.getString(com.telrovan.R.string.error_generic_try_after_st));
                        }
                    } catch (Throwable t) {
                        // Any failure in capture, storing or launching is reported to Bugsnag
                        // before the generic toast.
                        Bugsnag.notify(t);
                        UiUtils.showErrorToast(activity, activity.getString(com.telrovan.R.string.error_generic_try_after_st));
                    }
                } else {
                    UiUtils.showErrorToast(activity, activity.getString(R.string.storage_permission_missing_msg));
                }
            }
        });

        downLoadImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storagePermissionGranted) {

                    // The view's drawing cache is built and copied here, on the main thread; only
                    // the file is written on the io scheduler. A null cache leaves no bitmap.
                    frameQRLayout.buildDrawingCache();
                    final Bitmap drawingCache = frameQRLayout.getDrawingCache();
                    final Bitmap myQRBitmap = drawingCache != null ? drawingCache.copy(Bitmap.Config.ARGB_8888, false) : null;
                    frameQRLayout.destroyDrawingCache();

                    Observable<String> observable;
                    // Runs saveQrImage on the io scheduler and emits its path, which is null on
                    // failure.
                    observable = Observable.create(new Observable.OnSubscribe<String>() {
                            @Override
                            public void call(Subscriber<? super String> subscriber) {
                                try {
                                    String path = saveQrImage(myQRBitmap);
                                    subscriber.onNext(path);
                                } catch (Throwable t) {
                                    subscriber.onError(t);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });

                    // Every callback clears the wait indicator, because the stream can end through
                    // onNext and onCompleted or through onError.
                    showWait(true);
                    Subscription subscription = observable
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<String>() {
                                @Override
                                public void onCompleted() {
                                    showWait(false);
                                }

                                @Override
                                public void onError(Throwable t) {
                                    showWait(false);
                                    UiUtils.handleError(AccountQRActivity.this, t, true);
                                }

                                @Override
                                public void onNext(String path) {
                                    showWait(false);
                                    // A null path means saveQrImage caught an error or had no
                                    // bitmap, so a generic toast takes the place of the saved-path
                                    // alert.
                                    if (path != null) {
                                        UiUtils.showAlert(getActivity(), getString(R.string.label_saved_path) + path);
                                    } else {
                                        UiUtils.showErrorToast(activity, activity.getString(com.telrovan.R.string.error_generic_try_after_st));
                                    }
                                }
                            });
                    // Kept in compositeSubscription along with this activity's other
                    // subscriptions.
                    compositeSubscription.add(subscription);
                } else {
                    UiUtils.showErrorToast(activity, activity.getString(R.string.storage_permission_missing_msg));
                }
            }
        });

        initCustomActionBar(true, false);
        setActionBarTitle(activity.getString(com.telrovan.R.string.app_name) + " "+activity.getString(R.string.label_accepted));

        // When the permission is missing, a rationale dialog is shown first if the system asks for
        // one. Either way the request uses code 13, which onRequestPermissionsResult matches.
        if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.showDialogThen(getActivity(), getString(R.string.storage_permission_rationale), new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                13);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        13);
            }
        }else {
            // doHouseKeeping runs only on this already-granted path, not after a later grant.
            storagePermissionGranted = true;
            doHouseKeeping();
        }
    }

    /**
     * Builds the pay prefix string, then id= with the upper-cased country code and the program id
     * joined with no separator. It then adds &mo= with the default mobile or &ac= with the account
     * number, then &pn= with the full name, each URL-encoded as UTF-8. Returns null if any of
     * these steps throws, for example when a session value is null, since URLEncoder.encode
     * rejects null.
     */
    private String buildQrData(boolean isMobile, String transDesc, double amount){

        StringBuilder accountDataForQR;

        try {
            accountDataForQR = new StringBuilder();
            accountDataForQR.append(activity.getString(R.string.qr_prefix_pay))
                    .append("id=")
                    .append(URLEncoder.encode(UserSession.getCountryCode(activity).toUpperCase(), "UTF-8"))
                    .append(URLEncoder.encode(UserSession.getProgramIdValue(), "UTF-8"));

            if(isMobile) {
                accountDataForQR.append("&mo=");
                accountDataForQR.append(URLEncoder.encode(UserSession.getDefaultMobile(activity), "UTF-8"));
            }else {
                accountDataForQR.append("&ac=");
                accountDataForQR.append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));
            }

            accountDataForQR.append("&pn=")
                    .append(URLEncoder.encode(UserSession.getFullName(activity), "UTF-8"));

        }catch (Exception e){
            return null;
        }

        // Only a non-zero amount is added, in the form String.valueOf gives it, so 100 becomes
        // &am=100.0.
        if(amount != 0) {
            accountDataForQR.append("&am=");
            try {
                accountDataForQR.append(URLEncoder.encode(String.valueOf(amount), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        // A null or empty description adds no td parameter.
        if (transDesc != null && ! transDesc.isEmpty()) {
            accountDataForQR.append("&td=");
            try {
                accountDataForQR.append(URLEncoder.encode(this.descText, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return accountDataForQR.toString();
    }

    /**
     * Saves the QR frame's bitmap, including name and amount, copied from the view's drawing cache
     * on the main thread, to a JPEG. Returns its path, or null for a null bitmap or on any
     * failure, with the error reported to Bugsnag.
     */
    String saveQrImage(Bitmap myQRBitmap) {
        String result = null;

        try {
            Date now = new Date();
            // The file name is the time to the second as fourteen digits. Two saves within one
            // second therefore write the same file, and FileOutputStream replaces its content.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateStr = sdf.format(now);

            if (myQRBitmap != null) {
                result = saveBitmapToFile(myQRBitmap, dateStr);
            }
        } catch (Throwable t) {
            Bugsnag.notify(t);
        }
        return result;
    }

    /**
     * Writes the bitmap as a JPEG at quality 85 out of 100 to the public Pictures directory, then
     * adds the saved file to the media store. Returns the file's path, or null if any step throws.
     */
    private String saveBitmapToFile(Bitmap myQRBitmap, String name) {
        String result = null;
        try {
            String targetDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

            File f = new File(targetDirPath, name + ".jpg");
            OutputStream out;

            out = new FileOutputStream(f);

            myQRBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();

            // The file is closed before insertImage reads it back from its path.
            MediaStore.Images.Media.insertImage(getContentResolver(),
                    f.getAbsolutePath(), f.getName(), f.getName());

            result = f.toString();
        } catch (Exception e) {
            // result stays null
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Only code 13, the code used in onCreate, is handled here. Other codes go to the base
        // class.
        if (requestCode == 13) {
            // Request for storage permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                storagePermissionGranted = true;
            } else {
                // Permission request was denied.
                PermissionUtils.showSettingsSnackbar(getActivity(),getString(R.string.storage_permission_missing_msg));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Generates qrBitmap from the current qrData on the io scheduler and shows it on the main
     * thread. qrData is read when the task runs, so the payload must be assigned before this call.
     * Each call adds another subscription.
     */
    private void loadQrBitmap() {
        final AccountQRActivity qrActivity = this;
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    qrBitmap = UiUtils.generateQrCode(qrActivity, qrData);
                    // The emitted value carries no information. onNext only signals that qrBitmap
                    // is ready.
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable t) {
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        showWait(true);
        Subscription subscription = observable
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onCompleted() {
                        showWait(false);
                    }

                    @Override
                    public void onError(Throwable t) {
                        showWait(false);
                        UiUtils.handleError(qrActivity, t, true);
                    }

                    @Override
                    public void onNext(Boolean x) {
                        showWait(false);
                        // A null bitmap leaves the previous image in place.
                        if (qrBitmap != null) {
                            qrImageView.setImageBitmap(qrBitmap);
                        }
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Reads the stored type, defaulting to mobile when none is stored, assigns isMobile and checks
     * the matching radio button. On an exception the current isMobile is returned unchanged.
     */
    private boolean restoreQrTypeSelection() {
        // Restore preferences
        try{
            SharedPreferences settings = activity.getSharedPreferences(QR_TYPE_PREF_FILE, Context.MODE_PRIVATE);
            isMobile = settings.getBoolean("isMobile", true);
            if(isMobile) {
                rdButtonMobile.setChecked(true);
            }else {
                rdButtonAccount.setChecked(true);
            }
        } catch (Exception e) {
            // keep the current selection
        }
        return isMobile;
    }
    @Override
    public void onBackPressed() {
        // Back first closes the input panel and restores the QR view. Only a press with the panel
        // hidden leaves the activity.
        if (transactionInputLayout.getVisibility() == View.VISIBLE) {
            transactionInputLayout.setVisibility(View.GONE);
            qrCodeLayout.setVisibility(View.VISIBLE);
            updateContentLayout.setVisibility(View.VISIBLE);

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Splits the first ten characters into two groups of five, so 9876543210 becomes 98765 43210.
     * Input shorter than ten characters throws StringIndexOutOfBoundsException, and characters
     * after the tenth are dropped.
     */
    private static String formatMobileNumber(String mobile) {
        return String.format("%s %s", mobile.substring(0, 5), mobile.substring(5, 10));
    }
}
