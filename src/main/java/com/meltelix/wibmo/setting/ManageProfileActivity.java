/*
 * Lets a logged-in user view and edit their profile: name fields, date of birth, gender and
 * profile photo. onCreate wires the views, then fetches the profile on an io thread and fills the
 * fields on the main thread unless the activity was restored. saveProfile copies the fields back
 * into that same userProfile object, validates them and sends it; if a cropped photo is pending,
 * an upload and a profile refetch follow in sequence before the screen closes. A photo is chosen
 * by passing camera permission, a chooser (request 200) and ImageCropper (request 4), and it
 * reaches the server only on the next save. A long press on the photo deletes it and refetches the
 * profile the same way.
 */
package com.meltelix.wibmo.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.ui.ImageCropper;
import com.meltelix.wibmo.core.android.ui.ProfilePhotoHelper;
import com.meltelix.wibmo.core.android.util.DateTextWatcher;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.setting.email.ListEmailActivity;
import com.meltelix.wibmo.setting.mobile.ListMobileActivity;
import com.meltelix.wibmo.util.DatePickerFragment;
import com.meltelix.wibmo.util.FragmentNotifier;
import com.meltelix.wibmo.wallet.UnclaimedListActivity;
import com.meltelix.wibmo.wallet.navdrawer.WalletCardLauncher;
import com.meltelix.wibmo.wallet.navdrawer.WalletHeaderState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Relies on the inherited members activity, activityContainer, compositeSubscription and
 * smoothProgressBar. Every background call below is added to compositeSubscription and delivers
 * its result on the main thread.
 */
public class ManageProfileActivity extends WibmoLoggedinNonTopLevelActivity
{
    /**
     * Format of the date of birth as exchanged with UserProfile: a value such as 19900215 parses
     * to 15 February 1990 on load and is formatted back the same way on save. It is static, so all
     * instances share it.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Read again from the ui_var_navigation resource on every onCreate. The plain success path of
     * saveProfile compares it with 3 to choose between going home and finishing.
     */
    static int navigationMode;
    /**
     * Set by the background fetch in onCreate and replaced by the refetches after a delete or an
     * upload. saveProfile writes the edited fields into this object, and does nothing while it is
     * still null.
     */
    UserProfile userProfile = null;
    /**
     * When non-null on a restored instance, it is shown directly instead of calling
     * loadProfileImage.
     */
    private static Bitmap cachedBitmap = null;
    @BindView(R.id.sv_main_screen)
    ScrollView mainView;
    @BindView(R.id.rl_wait_screen)
    RelativeLayout waitView;
    @BindView(R.id.profile_img)
    ImageView imageView;
    @BindView(R.id.main_fname_edit)
    EditText fnameEditText;
    @BindView(R.id.main_mname_edit)
    EditText mnameEditText;
    @BindView(R.id.main_lname_edit)
    EditText lnameEditText;
    @BindView(R.id.main_fname_title)
    TextView fNameTitle;
    @BindView(R.id.main_mname_title)
    TextView mNameTitle;
    @BindView(R.id.main_lname_title)
    TextView lNameTitle;
    @BindView(R.id.main_dob_title)
    TextView dobTitle;
    @BindView(R.id.main_dob_icon)
    ImageView dobIconImageView;
    @BindView(R.id.main_dob_edit)
    EditText dobEditText;
    @BindView(R.id.main_btnSave)
    Button cpButton;
    @BindView(R.id.account_number_title)
    TextView accountNumberTitle;
    @BindView(R.id.account_number)
    TextView accountNumber;
    @BindView(R.id.main_gender_spinner)
    Spinner genderSpinner;
    /**
     * Value of the ui_var_manage_profile resource. Mode 2 shows the masked account number and
     * collapses the three name fields into one full-name field, both when loading and when saving.
     */
    int profileMode;
    /**
     * Created just before the chooser is launched, or lazily in onActivityResult. It turns the
     * chooser result into a Uri and holds the cropped bitmap that saveProfile uploads.
     */
    ProfilePhotoHelper imageCaptureHelper;
    /**
     * Set once a cropped bitmap is accepted in onActivityResult, and cleared only after the
     * post-upload refetch is scheduled. saveProfile uploads a photo only while this is true.
     */
    boolean photoToBeUploaded;
    /**
     * Formats the date text shown in dobEditText. The Date itself is kept in the view's tag, and
     * that tag is what saveProfile reads.
     */
    DateTextWatcher dateInputFormatter;
    private View containerView = null;
    private String pendingString = null;
    private Uri photoUri = null;
    /**
     * The view handed to ProfilePhotoHelper when the chooser opens, either straight from the click
     * or later, after the permission result arrives.
     */
    private View photoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The pre-checks run before the layout is set. ButterKnife.bind must come after
        // setContentView, or every @BindView field would stay null.
        doOnCreatePreChecks();
        // Stored in the static field so that the save callbacks can read it later.
        navigationMode = activity.getResources().getInteger(R.integer.ui_var_navigation);
        setContentView(R.layout.activity_manage_profile);
        ButterKnife.bind(this);
        containerView = activityContainer;
        doOnCreatePostChecks();
        initCustomActionBar(false, true);
        profileMode = getActivity().getResources().getInteger(R.integer.ui_var_manage_profile);
        // Mode 2 only reveals the account number here. Its name-field changes happen once the
        // profile has loaded, or in the restore branch below.
        if (profileMode == 2)
        {
            accountNumberTitle.setVisibility(View.VISIBLE);
            accountNumber.setVisibility(View.VISIBLE);
        }

        // The gender choices come from array_gender_list. On load, positions 1 to 3 are picked by
        // code letter, while saveProfile maps back by label text, so the array order must match
        // that mapping.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.array_gender_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);

        Date now = new Date();
        GregorianCalendar dob2 = new GregorianCalendar();
        dob2.setTime(now);
        dob2.add(Calendar.YEAR, -10);
        // The watcher formats typed input in dobEditText. The picker callback below also uses it
        // to render a chosen Date as text.
        dateInputFormatter = new DateTextWatcher(dobEditText);
        dobEditText.addTextChangedListener(dateInputFormatter);
        // The account number is always shown masked, and it is visible only in mode 2.
        accountNumber.setText(ServiceApiClient.maskPhoneNumber(UserSession.getPcAccountNumber2()));

        View.OnClickListener dobIconClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens on the Date held in the field's tag. That tag is null until a
                // date has been loaded or picked.
                DatePickerFragment picker = new DatePickerFragment();
                picker.setDate((Date) dobEditText.getTag());
                FragmentNotifier dateSetNotifier = new FragmentNotifier()
                {
                    @Override
                    public void iamdone()
                    {
                        // When the picker reports completion, the Date goes into the tag first,
                        // because saveProfile reads only the tag. The text is then rebuilt from
                        // that Date.
                        dobEditText.setTag(picker.getDate());
                        dobEditText.setText(dateInputFormatter.format(picker.getDate()));
                    }
                };

                picker.setDate((Date) dobEditText.getTag());

                picker.setFragmentNotifier(dateSetNotifier);
                picker.show(getSupportFragmentManager(), "datePicker");
            }
        };

        dobIconImageView.setOnClickListener(dobIconClickListener);

        UiUtils.styleButton(activity, cpButton);

        cpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both the save button and the menu_close menu item lead to saveProfile.
                saveProfile();
            }

        });


        if (imageView != null)
        {
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Remember the clicked view for the photo helper
                    photoView = v;
                    // Without camera permission the chooser is not opened here. The request uses
                    // code 16, and onRequestPermissionsResult opens the chooser if permission is
                    // granted. The rationale dialog is shown before the request only when Android
                    // reports that the user should see one.
                    if (PermissionUtils.checkPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                android.Manifest.permission.CAMERA))
                        {
                            PermissionUtils.showDialogThen(activity, getString(R.string.camera_take_pic_permission_rationale), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{android.Manifest.permission.CAMERA},
                                            16);
                                }
                            });
                        } else
                        {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{android.Manifest.permission.CAMERA},
                                    16);
                        }
                    }
                    else
                    {
                        // With permission already held, a fresh helper is built for the clicked
                        // view, and its chooser intent is started with request code 200, which
                        // onActivityResult handles.
                        imageCaptureHelper = new ProfilePhotoHelper(getActivity(), photoView);
                        startActivityForResult(imageCaptureHelper.createChooserIntent(), 200);
                    }
                }
            });

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Deleting is offered only when the session holds a photo Uri. Otherwise the
                    // long press returns false and is not consumed.
                    if (UserSession.getUserPicUri(activity) != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getActivity().getString(R.string.confirm_delete))
                                .setPositiveButton(getActivity().getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Delete the profile photo
                                        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                            @Override
                                            public void call(Subscriber<? super Boolean> subscriber) {
                                                try {
                                                    // The delete runs on an io thread. Success emits
                                                    // true, and any throwable becomes onError, which is
                                                    // shown through UiUtils.handleError.
                                                    WibmoApi.deleteProfilePhoto(activity);
                                                    subscriber.onNext(new Boolean(true));
                                                } catch (Throwable e) {
                                                    subscriber.onError(e);
                                                } finally {
                                                    subscriber.onCompleted();
                                                }
                                            }
                                        });
                                        // The work runs on the io scheduler, and results come back
                                        // on the main thread, where the toasts, dialogs and
                                        // navigation in the callbacks have to run.
                                        Subscription subscription = observable.subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Observer<Boolean>() {
                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        UiUtils.handleError(activity, e, true);
                                                    }

                                                    @Override
                                                    public void onNext(Boolean aBoolean) {
                                                        // After the delete, the profile is fetched again so
                                                        // that the session and the navigation header match
                                                        // the server.
                                                        final int navMode = activity.getResources().getInteger(R.integer.ui_var_navigation);

                                                        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                                            @Override
                                                            public void call(Subscriber<? super Boolean> subscriber) {
                                                                try {
                                                                    userProfile = UserProfileApi.fetchUserProfile(activity);
                                                                    // A pic key that is null, or the text null in any
                                                                    // case, counts as no photo: the stored Uri is
                                                                    // cleared and the header image is reloaded, through
                                                                    // WalletCardLauncher for navigation modes 3 and 4
                                                                    // and through WalletHeaderState otherwise. A real
                                                                    // key fetches the photo instead.
                                                                    if (userProfile.getPicKey() != null && !userProfile.getPicKey().equalsIgnoreCase("null"))
                                                                        WibmoApi.fetchProfilePhoto(activity);
                                                                    else {
                                                                        // Clear Picture URI
                                                                        UserSession.setUserPicUri(activity, null);
                                                                        if ((navMode == 3) || (navMode == 4))
                                                                            WalletCardLauncher.refreshProfileImage(activity);
                                                                        else
                                                                            WalletHeaderState.loadProfileImage(activity);
                                                                    }
                                                                    subscriber.onNext(new Boolean(true));
                                                                } catch (Throwable e) {
                                                                    subscriber.onError(e);
                                                                } finally {
                                                                    subscriber.onCompleted();
                                                                }
                                                            }
                                                        });

                                                        Subscription subscription = observable.subscribeOn(Schedulers.io())
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .subscribe(new Observer<Boolean>() {
                                                                    @Override
                                                                    public void onCompleted() {

                                                                    }

                                                                    @Override
                                                                    public void onError(Throwable e) {
                                                                        UiUtils.handleError(activity, e, true);
                                                                    }

                                                                    @Override
                                                                    public void onNext(Boolean aBoolean) {
                                                                        if (aBoolean) {
                                                                            UiUtils.showLongToast(activity, getString(R.string.label_profile_changed));
                                                                            // Navigation mode 3 returns to the home screen; any
                                                                            // other mode just closes this screen.
                                                                            if (navMode == 3)
                                                                                UiUtils.goToHome(activity, "");
                                                                            else
                                                                                activity.finish();
                                                                        } else
                                                                            UiUtils.showAlert(activity, getString(com.telrovan.R.string.error_generic_try_after_st));

                                                                    }
                                                                });
                                                        compositeSubscription.add(subscription);

                                                    }
                                                });
                                        // Both the delete subscription and the nested refetch
                                        // subscription are added to compositeSubscription.
                                        compositeSubscription.add(subscription);

                                    }
                                })
                                .setNegativeButton(getActivity().getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                        try {
                                            if (dialog != null)
                                                dialog.dismiss();
                                        } catch (IllegalArgumentException iae) {
                                            // dialog already detached
                                        }
                                    }
                                });
                        // Create and show the dialog
                        Dialog dialog = builder.create();
                        try {
                            // Any throwable from show is reported to Bugsnag instead of being
                            // thrown out of the long-press handler.
                            dialog.show();
                        } catch (Throwable e) {
                            Bugsnag.notify(e);
                        }
                        // Returning true consumes the long press, so the view's normal click
                        // handling does not also run on release.
                        return true;
                    }
                    return false;
                }
            });
        }

        doHouseKeeping();

        /**
         * When restored, reuse the restored fields and photo;
         * in both cases, fetch the profile from the server.
         */

        final boolean restored = savedInstanceState != null;
        // The restored flag is captured for the fetch callback. A restored instance keeps the
        // field values Android restored, so the fetched profile is not written over them. Mode 2
        // hides the extra name fields again here, because the load path that normally hides them
        // is skipped.
        if (savedInstanceState != null)
        {
            // The restore branch repeats the mode 2 field hiding and restores the photo; the
            // profile itself is fetched below.
            if (getActivity().getResources().getInteger(R.integer.ui_var_manage_profile) == 2)
            {
                mnameEditText.setVisibility(View.GONE);
                lnameEditText.setVisibility(View.GONE);
                mNameTitle.setVisibility(View.GONE);
                lNameTitle.setVisibility(View.GONE);
            }

            // On restore, the photo comes from cachedBitmap if one is present. Otherwise
            // loadProfileImage shows the session photo or the contact image.
            if (cachedBitmap != null)
            {
                imageView.setImageBitmap(cachedBitmap);
            } else
            {
                // Load the profile photo
                loadProfileImage();
            }

        }
        {
            // Fetch the profile; a restored instance keeps the field values it restored
            Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    try {
                        // The fetch runs even when restored, so userProfile is set before
                        // saveProfile can copy fields into it.
                        userProfile = UserProfileApi.fetchUserProfile(activity);
                        subscriber.onNext(new Boolean(true));
                    } catch (Throwable e) {
                        subscriber.onError(e);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            });

            // The wait screen locks orientation until a result or an error arrives. Both callbacks
            // turn it off before doing anything else.
            showWait(true);
            Subscription subscription = observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            showWait(false);
                            UiUtils.handleError(ManageProfileActivity.this, e, true);
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            showWait(false);
                            {
                                // Fields and photo are filled only on a fresh start with a loaded
                                // profile.
                                if (userProfile != null && !restored) {
                                    if (profileMode == 2) {
                                        // Mode 2 joins the names with single spaces: first A,
                                        // middle null and last C give A C, and with middle B the
                                        // result is A B C. The single field is then relabelled as
                                        // the full name.
                                        String fName = (userProfile.getFirstName());
                                        if (userProfile.getMiddleName() != null)
                                            fName = fName + " " + userProfile.getMiddleName();
                                        fName = fName + " " + userProfile.getLastName();
                                        fnameEditText.setText(fName);
                                        mnameEditText.setVisibility(View.GONE);
                                        lnameEditText.setVisibility(View.GONE);
                                        fNameTitle.setText(R.string.label_full_name);
                                        mNameTitle.setVisibility(View.GONE);
                                        lNameTitle.setVisibility(View.GONE);
                                    } else {
                                        fnameEditText.setText(userProfile.getFirstName());
                                        mnameEditText.setText(userProfile.getMiddleName());
                                        lnameEditText.setText(userProfile.getLastName());
                                    }

                                    // A date that does not parse as yyyyMMdd leaves both the field
                                    // and its tag empty. A later save then keeps the loaded date
                                    // of birth unchanged.
                                    if (userProfile.getDobYYYYMMDD() != null) {
                                        Date dob = null;
                                        try {
                                            dob = dateFormat.parse(userProfile.getDobYYYYMMDD());
                                            dobEditText.setTag(dob);
                                            dobEditText.setText(dateInputFormatter.format(dob));
                                        } catch (ParseException e) {
                                            // leave the date field empty
                                        }
                                    }
                                    String gender = userProfile.getGender();
                                    // The codes M, F and O select positions 1, 2 and 3. A null
                                    // gender or any other code selects position 0.
                                    if ("M".equals(gender))
                                        genderSpinner.setSelection(1);
                                    else if ("F".equals(gender))
                                        genderSpinner.setSelection(2);
                                    else if ("O".equals(gender))
                                        genderSpinner.setSelection(3);
                                    else
                                        genderSpinner.setSelection(0);

                                    // Load the profile pic if available
                                    loadProfileImage();
                                }
                            }
                        }
                    });
            compositeSubscription.add(subscription);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
        // Records isConfigChanged in the saved state. onCreate decides whether it was restored
        // from savedInstanceState being non-null, not from this key.
        outState.putBoolean("isConfigChanged", true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Only code 16, the camera request made from the photo click, is handled here. A grant
        // with exactly one result opens the chooser for the remembered photoView. Any other
        // outcome shows a snackbar that leads to the app settings.
        if (requestCode == 16)
        {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission granted, open the photo chooser
                imageCaptureHelper = new ProfilePhotoHelper(getActivity(), photoView);
                startActivityForResult(imageCaptureHelper.createChooserIntent(), 200);
            } else
            {
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.camera_take_pic_permission_missing_msg));
            }
        } else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Copies the screen into userProfile, validates it, and sends it on an io thread. Success with
     * no pending photo closes the screen at once. With a pending photo, the chain runs update,
     * then upload, then refetch, and each step starts from the previous step's onNext. An update
     * that returns false shows an alert and skips the photo.
     */
    private void saveProfile()
    {
        /**
         * Copy the UI fields into the loaded userProfile object
         * and save it to the backend
         */
        if (userProfile == null)
        {
            // Nothing to save until the profile has loaded
        } else
        {

            if (userProfile != null)
            {
                // Mode 2 sends the whole field untrimmed as the full name. The first and last
                // names keep their loaded values, so the first-name checks below test the field.
                if (profileMode == 2)
                    userProfile.setFullName(fnameEditText.getText().toString());
                else {
                    // Outside mode 2, each name part is trimmed, so a first name entered with
                    // surrounding spaces around Jo is stored as Jo. Empty fields become empty
                    // strings, which the checks below catch for the first and last names.
                    userProfile.setFirstName(fnameEditText.getText().toString().trim());
                    userProfile.setMiddleName(mnameEditText.getText().toString().trim());
                    userProfile.setLastName(lnameEditText.getText().toString().trim());
                }
                // Only the tag is read, so the date of birth sent is the one last loaded or
                // picked. When the tag is null, the loaded value stays in userProfile.
                Date dob = (Date) dobEditText.getTag();
                if (dob != null) {
                    userProfile.setDobYYYYMMDD(dateFormat.format(dob));
                }

                // The selected label is turned back into a code by comparing its text with the
                // label resources. Any label that matches none of them becomes U, which validation
                // rejects.
                String gender = (String)genderSpinner.getSelectedItem();
                if (getString(R.string.label_male).equals(gender)) {
                    gender = "M";
                }
                else if (getString(R.string.label_female).equals(gender)) {
                    gender = "F";
                }
                else if (getString(R.string.label_others).equals(gender)) {
                    gender = "O";
                }
                else
                    gender = "U";
                userProfile.setGender(gender);
            }

            // VALIDATIONS FOR MINIMUM INPUT
            {
                // The checks run in order and stop at the first failure with a toast: empty first
                // name, first name shorter than 2 (J fails, Jo passes), empty last name, then
                // gender U. The fields were already copied into userProfile, so a rejected save
                // still leaves the edits in that object.
                String firstName = (profileMode == 2) ? fnameEditText.getText().toString().trim() : userProfile.getFirstName();
                if (firstName.length() == 0) {
                    UiUtils.showLongToast(this, getString(R.string.label_enter_first_name));
                    return;
                }
                else if (firstName.length() < 2) {
                    UiUtils.showLongToast(this, getString(R.string.label_enter_valid_first_name));
                    return;
                }
                else if (userProfile.getLastName().length() == 0) {
                    UiUtils.showLongToast(this, getString(R.string.label_enter_last_name));
                    return;
                }
                else if (userProfile.getGender().equals("U")) {
                    UiUtils.showLongToast(this, getString(R.string.label_select_gender));
                    return;
                }
            }

            // The profile is captured in a final local, so the background call sends this object
            // even if userProfile is reassigned meanwhile.
            final UserProfile profile = userProfile;
            Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>()
            {
                @Override
                public void call(Subscriber<? super Boolean> subscriber)
                {
                    try
                    {
                        boolean ret = UserProfileApi.updateUserProfile2(ManageProfileActivity.this, profile);
                        subscriber.onNext(new Boolean(ret));
                    } catch (Throwable e)
                    {
                        subscriber.onError(e);
                    } finally
                    {
                        subscriber.onCompleted();
                    }
                }
            });

            {
                // The wait screen covers only the profile update. It is turned off before any
                // photo upload or refetch begins.
                showWait(true);
                Subscription subscription = observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>()
                        {
                            @Override
                            public void onCompleted()
                            {

                            }

                            @Override
                            public void onError(Throwable e)
                            {
                                showWait(false);
                                UiUtils.handleError(ManageProfileActivity.this, e, true);
                            }

                            @Override
                            public void onNext(Boolean aBoolean)
                            {
                                showWait(false);
                                {
                                    // The photo path runs only when the profile update succeeded.
                                    // The result shown comes from the upload and the
                                    // refetch that follows it.
                                    if (aBoolean && photoToBeUploaded) {
                                        // Upload the profile photo
                                        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                            @Override
                                            public void call(Subscriber<? super Boolean> subscriber) {
                                                try {
                                                    // Uploads the cropped bitmap held by
                                                    // imageCaptureHelper after encoding it with
                                                    // ProfilePhotoHelper.encodeBitmap. photoToBeUploaded
                                                    // is set only after that bitmap has been stored.
                                                    WibmoApi.updateProfilePhoto(activity, ProfilePhotoHelper.encodeBitmap(imageCaptureHelper.bitmap));
                                                    subscriber.onNext(new Boolean(true));
                                                } catch (Throwable e) {
                                                    subscriber.onError(e);
                                                } finally {
                                                    subscriber.onCompleted();
                                                }
                                            }
                                        });
                                        Subscription subscription = observable.subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Observer<Boolean>() {
                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        UiUtils.handleError(activity, e, true);
                                                    }

                                                    @Override
                                                    public void onNext(Boolean aBoolean) {
                                                        if (aBoolean) {
                                                            try {
                                                                final int navMode = activity.getResources().getInteger(R.integer.ui_var_navigation);

                                                                Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                                                    @Override
                                                                    public void call(Subscriber<? super Boolean> subscriber) {
                                                                        try {
                                                                            // This is the same refetch as after a delete: the
                                                                            // new profile's pic key decides between fetching the
                                                                            // uploaded photo and clearing the stored Uri.
                                                                            userProfile = UserProfileApi.fetchUserProfile(activity);
                                                                            if (userProfile.getPicKey() != null && !userProfile.getPicKey().equalsIgnoreCase("null"))
                                                                                WibmoApi.fetchProfilePhoto(activity);
                                                                            else {
                                                                                // Clear Picture URI
                                                                                UserSession.setUserPicUri(activity, null);
                                                                                if ((navMode == 3) || (navMode == 4))
                                                                                    WalletCardLauncher.refreshProfileImage(activity);
                                                                                else
                                                                                    WalletHeaderState.loadProfileImage(activity);
                                                                            }
                                                                            subscriber.onNext(new Boolean(true));
                                                                        } catch (Throwable e) {
                                                                            subscriber.onError(e);
                                                                        } finally {
                                                                            subscriber.onCompleted();
                                                                        }
                                                                    }
                                                                });

                                                                Subscription subscription = observable.subscribeOn(Schedulers.io())
                                                                        .observeOn(AndroidSchedulers.mainThread())
                                                                        .subscribe(new Observer<Boolean>() {
                                                                            @Override
                                                                            public void onCompleted() {

                                                                            }

                                                                            @Override
                                                                            public void onError(Throwable e) {
                                                                                UiUtils.handleError(activity, e, true);
                                                                            }

                                                                            @Override
                                                                            public void onNext(Boolean aBoolean) {
                                                                                if (aBoolean) {
                                                                                    UiUtils.showLongToast(activity, getString(R.string.label_profile_changed));
                                                                                    if (navMode == 3)
                                                                                        UiUtils.goToHome(activity, "");
                                                                                    else
                                                                                        activity.finish();
                                                                                } else
                                                                                    UiUtils.showAlert(activity, getString(com.telrovan.R.string.error_generic_try_after_st));

                                                                            }
                                                                        });
                                                                compositeSubscription.add(subscription);
                                                                // Cleared only once the refetch is scheduled. A
                                                                // failed upload therefore leaves the photo pending,
                                                                // and the next save tries it again.
                                                                photoToBeUploaded = false;
                                                            } catch(Exception e) {
                                                                // ignore refresh failures
                                                            }
                                                        } else
                                                            UiUtils.showAlert(activity, "Sorry, We had an error, please try after some time.");
                                                    }
                                                });
                                        compositeSubscription.add(subscription);
                                    }
                                    else {
                                        // Reached when no photo is pending or the update returned
                                        // false. A false result shows an alert and leaves the
                                        // screen open for another try.
                                        if (aBoolean)
                                        {
                                            UiUtils.showLongToast(ManageProfileActivity.this, getString(R.string.label_profile_changed));
                                            if (navigationMode == 3)
                                                UiUtils.goToHome(ManageProfileActivity.this, "");
                                            else
                                                finish();
                                        } else
                                            UiUtils.showAlert(ManageProfileActivity.this, "Sorry, We had an error, please try after some time.");
                                    }
                                }
                            }
                        });
                compositeSubscription.add(subscription);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_manageprofile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for the three items handled outright; for every other item the result comes
        // from the superclass.
        boolean ret = true;

        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
        } else if (id == R.id.menu_close)
        {
            // menu_close saves rather than simply closing; the screen closes only after a
            // successful save.
            saveProfile();
        } else if (id == R.id.menu_unclamed_funds)
        {
            Intent i = new Intent(activity, UnclaimedListActivity.class);
            activity.startActivity(i);
        } else
        {
            // The email and mobile items start their list screens and then still fall through to
            // the superclass handler.
            if (id == R.id.menu_manage_email)
            {
                Intent i = new Intent(activity, ListEmailActivity.class);
                activity.startActivity(i);
            }
            if (id == R.id.menu_manage_mobile)
            {
                Intent i = new Intent(activity, ListMobileActivity.class);
                activity.startActivity(i);
            }
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void showWait(boolean onOff)
    {
        // While waiting, orientation is locked and the form is hidden behind the wait view;
        // turning the wait off restores both. The progress bar is optional and is skipped when
        // null.
        if (onOff)
        {
            UiUtils.lockOrientation(this);
            mainView.setVisibility(View.INVISIBLE);
            waitView.setVisibility(View.VISIBLE);
            if (smoothProgressBar != null)
            {
                smoothProgressBar.progressiveStart();
            }
        } else
        {
            if (smoothProgressBar != null)
            {
                smoothProgressBar.progressiveStop();
            }
            UiUtils.resetOrientation(this);
            mainView.setVisibility(View.VISIBLE);
            waitView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the session's stored photo Uri through the shared image loader, cropped to a circle,
     * with social_person as both the placeholder and the error image; any exception keeps the
     * current image. Without a stored Uri, the contact image for the default mobile number is
     * loaded instead. Does nothing when imageView is absent.
     */
    final void loadProfileImage() {
            if (imageView != null) {
                if (UserSession.getUserPicUri(activity) != null) {
                    try {
                        ImageSetterPojo imp = new ImageSetterPojo();
                        imp.view = imageView;
                        imp.placeholder = R.drawable.social_person;
                        imp.errorResId = R.drawable.social_person;
                        imp.circleCrop = true;
                        MyApplication.imageLoader.fetchImage(UserSession.getUserPicUri(activity), imp);

                    } catch (Exception e) {
                        // keep the current image
                    }
                } else {
                    String mobile = UserSession.getDefaultMobile(this);
                    UiUtils.loadContactImage(this, imageView, mobile);
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        // Only RESULT_OK results are processed. Result code 101099 finishes the activity, and any
        // other result is ignored.
        if (resultCode == RESULT_OK) {
            // imageCaptureHelper is not kept in the saved state, so an instance re-created while
            // the chooser or cropper was open makes a new one for the photo view.
            if (imageCaptureHelper == null) imageCaptureHelper = new ProfilePhotoHelper(getActivity(), imageView);
            switch (requestCode) {
                // Chooser result: the Uri of the picked or captured image is handed to
                // ImageCropper under request code 4. Any failure shows a generic error toast.
                case 200:
                    try {
                        Uri newUri = imageCaptureHelper.getResultUri(result);
                        Intent intent = new Intent(this, ImageCropper.class);
                        intent.putExtra("imageUri", newUri);
                        startActivityForResult(intent, 4);
                    } catch (Exception e) {
                        UiUtils.showLongToast(this, getString(com.telrovan.R.string.error_generic_try_after_st));
                    }
                    break;
                // Cropper result: the bitmap is read from the static ImageCropper.croppedBitmap,
                // scaled by the helper, shown at once and marked for upload. Nothing reaches the
                // server until saveProfile runs. If scaling yields null, nothing changes.
                case 4:
                    try {
                        Bitmap croppedBitmap = ImageCropper.croppedBitmap;
                        croppedBitmap = imageCaptureHelper.scaleBitmap(croppedBitmap);
                        if (croppedBitmap != null) {
                            imageCaptureHelper.bitmap = croppedBitmap;
                            imageView.setImageBitmap(croppedBitmap);
                            photoToBeUploaded = true;
                        }
                    } catch(Exception e) {
                        UiUtils.showLongToast(this, getString(com.telrovan.R.string.error_generic_try_after_st));
                    }
            }
        } else if (resultCode == 101099) {
            this.activity.finish();
        }
    }
}
