/*
 * Shows a PIN login screen with an on-screen number pad, and swaps it for a wait screen while a
 * login runs. onCreate runs the inherited pre-checks and sends the user to the main or welcome
 * screen when there is no program, theme or stored user name. Otherwise it builds the layout,
 * styles it through onCheckPassed and wires its links before calling loadAfterCheck. The digit,
 * back and login buttons edit the password field and hand off to the inherited login method, and
 * onLoadComplete picks the logos by theme. The password field stays hidden while it is empty and
 * reappears when a digit is typed.
 */
package com.meltelix.wibmo.core.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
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
import com.google.android.gms.analytics.HitBuilders;

public class LoginActivity extends LoginBaseActivity {
    /**
     * Holds the typed PIN. Only the number pad methods and the back button's long press change it,
     * and it is made invisible whenever it becomes empty.
     */
    private EditText passwordField = null;
    /**
     * The wait and login screens are toggled by showWait. Both stay null until onCreate finds
     * them, so showWait must not run before that.
     */
    private View waitScreen = null;
    private View loginScreen = null;

    /**
     * Shows exactly one of the two screens. INVISIBLE, unlike GONE, keeps the hidden screen's
     * space in the layout.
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

        //basic checks and setup
        doOnCreatePreChecks();

        // Without a program id the screen is not built. Control goes to MainActivity on a fresh
        // task with the stack above it cleared, this activity finishes, and the return stops the
        // rest of onCreate from running.
        if (programId == null ) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
            return;
        }

        // The same redirect applies when no theme is set, since onCheckPassed and onLoadComplete
        // style the screen by theme.
        if (ThemeHelper.getCurrentTheme() == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        initCustomActionBar(false, false);

        // With a program set the bar shows no title; otherwise it shows the generic login label.
        if( wibmoProgram != null){
            setActionBarTitle("");
        }else {
            setActionBarTitle(getString(R.string.label_login));
        }
        //post chechks
        doOnCreatePostChecks();

        // onCheckPassed looks views up in the layout, so it must follow setContentView. It runs
        // before the fields below are assigned and does not use them.
        rootView = activityContainer;
        onCheckPassed();

        waitScreen = findViewById(R.id.rl_wait_screen);
        loginScreen = findViewById(R.id.rl_login_screen);

        passwordField = (EditText) this.findViewById(R.id.l_passwordEditText);

        // Without a stored user name there is no account to log into, so the user is sent to the
        // welcome screen and onCreate stops.
        String userName = UserSession.getUserName(this);
        if (userName == null) {
            Intent intent = new Intent(this, WelcomeActivityV2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // mask the user name before showing or reporting it
        String userId = null;
        // A name containing '@' is masked as an e-mail address, and any other name is masked by
        // the fixed template. Only the masked form goes to the crash reporter and the footer.
        if (userName.indexOf("@") != -1) {
            userId = ServiceApiClient.maskEmail(userName);
        } else {
            userId = ServiceApiClient.maskByTemplate(userName, "XZXXXXZZZZ");
        }

        Bugsnag.setUser("userId", userId, UserSession.getFullName(getApplicationContext()));
        Bugsnag.setReleaseStage(getString(R.string.product_mode));

        TextView footertext = (TextView)findViewById(R.id.l_footer_text);
        // The footer text embeds the masked id. Tapping it opens FirstLoginActivity on top of this
        // screen without finishing this one.
        footertext.setText(String.format(getString(R.string.login_footer_pretext), userId));
        footertext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FirstLoginActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        ((TextView) this.findViewById(R.id.txn_forgot_pin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPwdActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        ((TextView) this.findViewById(R.id.about_blank)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UiUtils.openAbout(activity);
            }
        });

        final ImageView poweredbylogo = (ImageView) this.findViewById(R.id.poweredby_logo);
        final ImageView pciimage = (ImageView) this.findViewById(R.id.pci_logo);
        // The resource flag decides whether the powered-by and PCI logos react to taps at all;
        // when it is false, neither gets a listener.
        boolean enablefooteraction = getResources().getBoolean(R.bool.enable_footer_action);
        if (enablefooteraction) {
            poweredbylogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    UiUtils.openLink(getApplicationContext(), getString(R.string.url_poweredby));
                }
            });

            pciimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The bank link opens only when a program with a bank URL is loaded; otherwise
                    // the tap does nothing.
                    if (wibmoProgram != null && wibmoProgram.getBankURL() != null)
                        UiUtils.openLink(getApplicationContext(), wibmoProgram.getBankURL());
                }
            });
        }

        // Abort cancels a running login. The task's subscription is removed from the shared
        // composite, then unsubscribed, and stopWait is called even when there was no subscription
        // to cancel. With no login task the tap does nothing.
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

        Button signinButton = (Button)this.findViewById(R.id.login_button);
        signinButton.setText(R.string.login_text);

        // The inherited message is shown as a long toast once and then cleared, so it is not shown
        // again.
        if (message != null) {
            UiUtils.showLongToast(this, message);
            message = null;
        }

        // A long press on the back key wipes the whole PIN and hides the now empty field.
        findViewById(R.id.back_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                passwordField.setText("");
                passwordField.setVisibility(View.INVISIBLE);
                return true;
            }
        });

        // The scroll is posted so that it runs after the layout pass, when fullScroll has measured
        // content to scroll to the bottom of.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        doHouseKeeping();
    }

    /**
     * Sets the logos on both the login and wait screens: the program logo for the five listed
     * themes, the generic logo otherwise, each at the login logo height. The layout params are
     * changed in place, so requestLayout is needed for the new height to take effect. A logo view
     * that is not found is skipped.
     */
    @Override
    protected final void onLoadComplete() {
        if("HDFC".equals(ThemeHelper.getCurrentTheme()) || "IDBI".equals(ThemeHelper.getCurrentTheme()) || "KOTAK".equals(ThemeHelper.getCurrentTheme()) || "BOB".equals(ThemeHelper.getCurrentTheme()) || "FEDERAL".equals(ThemeHelper.getCurrentTheme())){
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
        } else {
            ImageView logo = (ImageView) this.findViewById(R.id.l_main_logo);
            int logoheight = (int) getResources().getDimension(R.dimen.login_program_logo_size_h);
            if (logo != null) {
                logo.setImageResource(com.telrovan.R.drawable.wibmo_logo_only);
                logo.getLayoutParams().height = logoheight;
                logo.setVisibility(View.VISIBLE);
                logo.requestLayout();
            }

            ImageView logo2 = (ImageView) this.findViewById(R.id.l_main_logo_wait);
            if (logo2 != null) {
                logo2.setImageResource(com.telrovan.R.drawable.wibmo_logo_only);
                logo2.getLayoutParams().height = logoheight;
                logo2.setVisibility(View.VISIBLE);
                logo2.requestLayout();
            }
        }

        // Both screens contain a view with the pci_logo id, and the activity-level lookup returns
        // the first match. The wait screen's copy is therefore looked up inside waitScreen, which
        // happens only once onCreate has assigned it.
        ImageView pciimage = (ImageView) findViewById(R.id.pci_logo);
        ImageView pciimage2 = null;
        BankLogoHelper.setFooterLogo(getActivity(), pciimage, null);
        if (waitScreen != null) {
            pciimage2 = (ImageView) waitScreen.findViewById(R.id.pci_logo);
            BankLogoHelper.setFooterLogo(getActivity(), pciimage2, null);
        }

        // An empty field is hidden, which matches the state the number pad and back key keep.
        if (passwordField != null && passwordField.getText().toString().isEmpty())
            passwordField.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles a number pad key. It reads the first character of the key's label and sends a
     * key-down and key-up pair to the password field, so the field edits its text as it would for
     * a typed key. For a key labelled 5 this sends key code 12. The cursor then moves to the end,
     * and the field is shown if it was hidden.
     */
    public void numKeyPressed(View v) {

        TextView textview = (TextView) v;
        CharSequence digit = textview.getText();
        KeyEvent ev = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, digitToKeyCode(digit.charAt(0)), 0);
        passwordField.dispatchKeyEvent(ev);
        ev = new KeyEvent(0, 0, KeyEvent.ACTION_UP, digitToKeyCode(digit.charAt(0)), 0);
        passwordField.dispatchKeyEvent(ev);
        passwordField.setSelection(passwordField.getText().length());

        if (passwordField.getVisibility() == View.INVISIBLE)
            passwordField.setVisibility(View.VISIBLE);
    }

    /**
     * Maps '0' to '9' onto 7 to 16, the values of KeyEvent.KEYCODE_0 to KEYCODE_9. Any other
     * character gives 0, which is KeyEvent.KEYCODE_UNKNOWN.
     */
    private static int digitToKeyCode(char ch) {
        int keyevent = 0;
        switch(ch) {
            case '0':keyevent =7;break;
            case '1':keyevent =8;break;
            case '2':keyevent =9;break;
            case '3':keyevent =10;break;
            case '4':keyevent =11;break;
            case '5':keyevent =12;break;
            case '6':keyevent =13;break;
            case '7':keyevent =14;break;
            case '8':keyevent =15;break;
            case '9':keyevent =16;break;
            default:break;
        }

        return keyevent;
    }

    /**
     * Logs a home button press to the analytics tracker, then opens the welcome screen on a fresh
     * task with the stack above it cleared. This activity is not finished here.
     */
    public void homeKeyPressed(View v) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("login_home_button")
                .setValue(1)
                .build());
        Intent intent = new Intent(this, WelcomeActivityV2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Removes the last PIN digit by rebuilding the text without it, so 1234 becomes 123; an empty
     * field returns at once. The cursor goes back to the end, and the field is hidden once it
     * becomes empty.
     */
    public void backKeyPressed(View v) {
        StringBuilder pin = new StringBuilder();
        Editable tmp = passwordField.getText();
        pin.append(tmp);
        if (pin.length() == 0)
            return;

        pin.deleteCharAt(pin.length() -1);
        passwordField.setText(pin.toString());
        passwordField.setSelection(passwordField.getText().length());

        if (passwordField.getText().toString().isEmpty()) {
            passwordField.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts the inherited login with the root view set in onCreate.
     */
    public void loginKeyPressed(View v) {
        login(rootView);
    }

    /**
     * Styles the login and wait screens by theme. The five listed themes get dark text styles and
     * have their background and hand images cleared. Other themes get the regular greeting style
     * and the background image on both screens, with the hand images cleared.
     */
    @Override
    protected final void onCheckPassed() {
        ImageView bgImage = (ImageView) this.findViewById(R.id.main_bg);
        ImageView handimg = (ImageView) this.findViewById(R.id.hand);
        ImageView bgImage_wait = (ImageView) this.findViewById(R.id.main_bg_wait);
        ImageView handimg_wait = (ImageView) this.findViewById(R.id.hand_wait);
        TextView helloText = (TextView) this.findViewById(R.id.l_hellotext);
        TextView l_footerText = (TextView) this.findViewById(R.id.l_footer_text);
        TextView txnforgot_pin = (TextView) this.findViewById(R.id.txn_forgot_pin);

        int resId;
        if(ThemeHelper.getCurrentTheme() != null &&
                (ThemeHelper.getCurrentTheme().equals("HDFC") || ThemeHelper.getCurrentTheme().equals("IDBI") || ThemeHelper.getCurrentTheme().equals("KOTAK") || ThemeHelper.getCurrentTheme().equals("BOB") || "FEDERAL".equals(ThemeHelper.getCurrentTheme()))){
            resId = 0;
            helloText.setTextAppearance(getActivity(), R.style.WibmoFontLoginDark);
            l_footerText.setTextAppearance(getActivity(), R.style.WibmoFontLoginFooterDark);
            txnforgot_pin.setTextAppearance(getActivity(), R.style.WibmoFontLoginFooterDark);
            bgImage.setImageBitmap(null);
            handimg.setImageBitmap(null);
            bgImage_wait.setImageBitmap(null);
            handimg_wait.setImageBitmap(null);
        } else {
            helloText.setTextAppearance(getActivity(), R.style.WibmoFontLogin);
            l_footerText.setTextAppearance(getActivity(), R.style.WibmoFontLoginFooterDark);
            txnforgot_pin.setTextAppearance(getActivity(), R.style.WibmoFontLoginFooterDark);


            if("KOTAK".equals(ThemeHelper.getCurrentTheme())){
                resId = 0;
            }else {
                resId = R.drawable.welcome_bg4;
            }

            // A zero resource id means no background is loaded. While loading and on error, the
            // login screen's background falls back to the welcome image; the wait screen's
            // background has no fallback.
            if (resId != 0) {

                ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                imageSetterPojo.view=(bgImage);
                imageSetterPojo.fitCenter=(true);
                imageSetterPojo.placeholder=(R.drawable.welcome);
                imageSetterPojo.errorResId=(R.drawable.welcome);
                imageSetterPojo.fadeIn=(true);

                MyApplication.imageLoader.fetchImage(resId, imageSetterPojo);

                ImageSetterPojo imageSetterPojo2 = new ImageSetterPojo();
                imageSetterPojo2.view=(bgImage_wait);
                imageSetterPojo2.fitCenter=(true);
                imageSetterPojo2.fadeIn=(true);
                MyApplication.imageLoader.fetchImage(resId, imageSetterPojo2);
            }
            handimg.setImageBitmap(null);
            handimg_wait.setImageBitmap(null);
        }
    }
}
