/*
 * Shows an alternate PIN login screen that starts the login by itself as soon as the PIN reaches
 * its full length. onCreate runs the inherited checks and redirects to the main or welcome screen
 * when there is no program, theme or stored user name. It then fills in the profile picture, a
 * greeting by first name and a link for a different user, and wires the footer and abort actions
 * before calling loadAfterCheck. showWait switches between the login and wait screens while a
 * login runs, onLoadComplete sets the program logo for three themes and the footer logos, and
 * onCheckPassed does nothing.
 */
package com.meltelix.wibmo.core.android.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.fpw.ForgotPwdActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MainActivity;
import com.meltelix.wibmo.main.MyApplication;

public class LoginActivityA2 extends LoginBaseActivity {
    private EditText passwordField = null;
    private View waitScreen = null;
    private View loginScreen = null;
    private ImageView profileImage = null;
    /**
     * Holds the stored user name until onCreate overwrites it with its masked form.
     */
    private String userId = null;
    /**
     * Shows exactly one of the login and wait screens. Both fields are null until onCreate assigns
     * them.
     */
    @Override
    public void showWait(boolean wait) {
        if (wait) {
            loginScreen.setVisibility(View.INVISIBLE);
            waitScreen.setVisibility(View.VISIBLE);
        } else {
            loginScreen.setVisibility(View.VISIBLE);
            waitScreen.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        // Without a program id or a theme, the screen returns to MainActivity on a fresh task with
        // the stack cleared, and onCreate stops.
        if (programId == null ) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
            return;
        }

        if (ThemeHelper.getCurrentTheme() == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login_a2);
        initCustomActionBar(false, false);

        if( wibmoProgram != null){
            setActionBarTitle("");
        }else {
            setActionBarTitle(getString(R.string.label_login));
        }
        //post chechks
        doOnCreatePostChecks();

        rootView = activityContainer;

        waitScreen = findViewById(R.id.view_wait_screen);
        loginScreen = findViewById(R.id.view_login_screen);

        passwordField = (EditText) this.findViewById(R.id.l_passwordEditText);
        // log in automatically once the full PIN has been entered
        passwordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Checked on every change, so the login starts whenever the length equals the
            // configured maximum, including again after a digit is deleted and retyped. The
            // keyboard is hidden first.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordField.getText().length() == LoginActivityA2.this.activity.getResources().getInteger(R.integer.max_pin_length)) {
                    UiUtils.hideKeyboard(LoginActivityA2.this.activity);
                    login(rootView);
                }
            }
        });

        // Without a stored user name, onCreate sends the user to the welcome screen and stops.
        userId = UserSession.getUserName(this);
        if (userId == null) {
            Intent intent = new Intent(this, WelcomeActivityV2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        profileImage = (ImageView) findViewById(R.id.profile_img);
        // A stored picture URI is loaded with a circle crop, with the person icon as placeholder
        // and error image. Otherwise the contact image is looked up by the user name, which must
        // happen before the name is masked below.
        if (profileImage != null) {
            Uri picUri = UserSession.getUserPicUri(activity);
            if (picUri != null) {
                ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                imageSetterPojo.view=(profileImage);
                imageSetterPojo.placeholder=(R.drawable.social_person);
                imageSetterPojo.errorResId=(R.drawable.social_person);
                imageSetterPojo.circleCrop=(true);
                MyApplication.imageLoader.fetchImage(picUri, imageSetterPojo);
            } else
                UiUtils.loadContactImage(this, profileImage, userId);
        }

        // mask the user name before reporting it
        if (userId.indexOf("@") != -1) {
            // A name containing '@' is masked as an e-mail address, and any other name by the
            // fixed template.
            userId = ServiceApiClient.maskEmail(userId);
        } else {
            userId = ServiceApiClient.maskByTemplate(userId, "XZXXXXZZZZ");
        }

        Bugsnag.setUser("userId", userId, UserSession.getFullName(getApplicationContext()));
        Bugsnag.setReleaseStage(getString(R.string.product_mode));

        // An empty first name is left as it is, since substring(0, 1) on it would throw. A
        // non-empty one has its first letter upper-cased before it fills the greeting.
        String firstName = UserSession.getFirstName(activity);
        if (!firstName.isEmpty()) {
            firstName = (firstName.substring(0, 1).toUpperCase() + firstName.substring(1));
        }
        TextView helloText = (TextView) this.findViewById(R.id.l_hellotext);
        helloText.setText(String.format(getString(R.string.label_welcome_user), firstName));

        TextView notUser = (TextView) this.findViewById(R.id.l_not_user);
        String usernametext;
        // The not-user link shows the first name. When that is empty, it shows the full user name
        // read again from the session, because userId now holds the masked form.
        if (firstName.isEmpty()) {
            usernametext = UserSession.getUserName(this);
        }
        else  {
            usernametext = firstName;
        }
        notUser.setText(String.format(getString(R.string.label_not_user), usernametext));

        // Tapping it goes to the welcome screen through UiUtils.goToWelcome.
        notUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.goToWelcome(LoginActivityA2.this.activity, false, null);
            }
        });

        findViewById(R.id.l_forgot_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(LoginActivityA2.this.activity, ForgotPwdActivity.class);
                LoginActivityA2.this.startActivity(intent);
            }
        });

        // Here the footer logos always get tap listeners. The PCI logo opens the bank URL only
        // when a program with one is loaded.
        final ImageView poweredbylogo = (ImageView) this.findViewById(R.id.poweredby_logo);
        final ImageView pciimage = (ImageView) this.findViewById(R.id.pci_logo);
        poweredbylogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UiUtils.openLink(getApplicationContext(), getString(R.string.url_poweredby));
            }
        });

        pciimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (wibmoProgram != null && wibmoProgram.getBankURL() != null)
                    UiUtils.openLink(getApplicationContext(), wibmoProgram.getBankURL());
            }
        });

        // Abort removes the login task's subscription from the shared composite, unsubscribes it
        // and calls stopWait. With no login task the tap does nothing.
        final Button abort = (Button)this.findViewById(com.telrovan.R.id.abort_button);
        UiUtils.styleButton(activity, abort);
        abort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginTask != null) {
                    if (loginTask.subscriptions != null) {
                        compositeSubscription.remove(loginTask.subscriptions);
                        loginTask.subscriptions.unsubscribe();
                    }
                    stopWait();
                }
            }
        });

        //load next step of creation
        loadAfterCheck();

        // The inherited message is shown once as a long toast and then cleared.
        if (message != null) {
            UiUtils.showLongToast(this, message);
            message = null;
        }

        doHouseKeeping();
    }

    /**
     * Only the HDFC, IDBI and KOTAK themes replace the main and wait logos with the program logo
     * at the login logo height; other themes keep the layout's own logo.
     */
    @Override
    protected final void onLoadComplete() {
        if("HDFC".equals(ThemeHelper.getCurrentTheme()) || "IDBI".equals(ThemeHelper.getCurrentTheme()) || "KOTAK".equals(ThemeHelper.getCurrentTheme()) ){
            ImageView logo = (ImageView) this.findViewById(R.id.l_main_logo);
            int logoheight = (int) getResources().getDimension(R.dimen.login_program_logo_size_h);
            if (logo != null) {
                logo.setImageResource(R.drawable.program_logo_for_login);
                logo.getLayoutParams().height = logoheight;
                logo.setVisibility(View.VISIBLE);
                logo.requestLayout();
            }

            ImageView logo2 = (ImageView) this.findViewById(R.id.l_main_logo_wait);
            if (logo2 != null) {
                logo2.setImageResource(R.drawable.program_logo_for_login);
                logo2.getLayoutParams().height = logoheight;
                logo2.setVisibility(View.VISIBLE);
                logo2.requestLayout();
            }
        }

        // The activity-level lookup finds the first pci_logo, so the wait screen's copy is looked
        // up inside waitScreen. That step is skipped while waitScreen is still unassigned.
        ImageView pciimage = (ImageView) findViewById(R.id.pci_logo);
        ImageView pciimage2 = null;
        BankLogoHelper.setFooterLogo(getActivity(), pciimage, null);
        if (waitScreen != null) {
            pciimage2 = (ImageView) waitScreen.findViewById(R.id.pci_logo);
            BankLogoHelper.setFooterLogo(getActivity(), pciimage2, null);
        }
    }

    /**
     * Does nothing: this screen applies no theme styling once the checks pass.
     */
    @Override
    protected final void onCheckPassed() {
    }

}
