/*
 * Takes a user name, which must be either a 10-digit number or a value containing '@', and hands
 * it on once READ_PHONE_STATE has been granted. onCreate picks one of two layouts from the
 * first_login_var resource and prefills the stored user name. Both the login button and the OK
 * menu item call submitUsername. When the permission is missing, submitUsername requests it with
 * code 10, and onRequestPermissionsResult calls submitUsername again after a grant, so every check
 * reruns. A name that differs from the stored one switches the session user and clears that user's
 * data, while the default program is kept.
 */
package com.meltelix.wibmo.core.android.login;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;

public class FirstLoginActivity
  extends WibmoNonLoggedinActivity
{
  /**
   * ButterKnife.bind fills these four views in onCreate, so each id must exist in whichever layout
   * was set; before that call they are null.
   */
  @BindView(R.id.pci_logo)
  ImageView banklogo;
  @BindView(R.id.fl_text_username)
  EditText editText;
  @BindView(R.id.fl_btnLogin)
  Button loginBtn;
  @BindView(R.id.poweredby_logo)
  ImageView poweredByImg;
  /**
   * Read from the boolean "action" extra. When true, a valid name is returned to the caller with
   * RESULT_OK instead of opening the login screen.
   */
  private boolean returnResult;
  
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Any value other than 1 selects the second layout.
    int layoutVariant = getResources().getInteger(R.integer.first_login_var);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      this.returnResult = extras.getBoolean("action");
    }
    doOnCreatePreChecks();
    if (layoutVariant == 1) {
      setContentView(R.layout.activity_first_loginv2);
    } else {
      setContentView(R.layout.activity_first_loginv2a2);
    }
    doOnCreatePostChecks();
    initCustomActionBar(false, true);
    // Binding has to come after setContentView, because the views are looked up in the layout that
    // was just set.
    ButterKnife.bind(this);
    String userName = UserSession.getUserName(this);
    if (userName != null)
    {
      this.editText.setText(userName);
      // Puts the cursor at the end of the prefilled name.
      this.editText.setSelection(this.editText.getText().length());
    }
    UiUtils.styleButton(this.activity, this.loginBtn);
    this.loginBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        FirstLoginActivity.this.submitUsername();
      }
    });
    BankLogoHelper.setFooterLogo(getActivity(), this.banklogo, null);
    // Footer taps are wired only when enable_footer_action is true; otherwise both images do
    // nothing when tapped.
    if (getResources().getBoolean(R.bool.enable_footer_action))
    {
      this.poweredByImg.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          UiUtils.openLink(FirstLoginActivity.this.getApplicationContext(), FirstLoginActivity.this.getString(R.string.url_poweredby));
        }
      });
      this.banklogo.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          if ((FirstLoginActivity.this.wibmoProgram != null) && (FirstLoginActivity.this.wibmoProgram.getBankURL() != null)) {
            UiUtils.openLink(FirstLoginActivity.this.getApplicationContext(), FirstLoginActivity.this.wibmoProgram.getBankURL());
          }
        }
      });
    }
    if (!UiUtils.isNetworkAvailable(this)) {
      UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
    }
    doHouseKeeping();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // 10 is the request code that submitUsername uses for READ_PHONE_STATE. Only a single result
    // equal to PERMISSION_GRANTED retries the submit.
    if (requestCode == 10)
    {
      // Any other outcome, including an empty result array, shows a snackbar that points the user
      // to settings.
      if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        submitUsername();
      } else {
        PermissionUtils.showSettingsSnackbar(this.activity, getString(R.string.phone_state_permission_missing_msg));
      }
    }
    else
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  
  private void submitUsername()
  {
    // All spaces are removed and the result is written back into the field, so "98765 43210"
    // becomes "9876543210" both in the box and in the value that is checked.
    String userName = this.editText.getText().toString().replaceAll(" ", "");
    this.editText.setText(userName);
    if ((userName != null) && (userName.length() != 0))
    {
      // Without an '@' the user name has to be a 10-digit mobile number
      if (userName.indexOf("@") == -1)
      {
        try
        {
          // The parsed value is thrown away; this only tests that the text is an integer. A
          // 12-digit number parses and then fails the length check with the mobile-number message,
          // while a 20-digit one overflows long and gets error_username instead.
          Long.parseLong(userName);
        }
        catch (NumberFormatException e)
        {
          UiUtils.showAlert(this, getString(R.string.error_username));
          return;
        }
        if (userName.length() != 10)
        {
          UiUtils.showAlert(this, getString(R.string.label_enter_valid_mob_num));
          return;
        }
      }
      if (PermissionUtils.checkPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED)
      {
        // The rationale dialog appears only when the system reports that a rationale should be
        // shown; the permission request then runs from the dialog's runnable.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE"))
        {
          PermissionUtils.showDialogThen(this, getString(R.string.phone_state_permission_rationale), new Runnable()
          {
            @Override
            public final void run()
            {
              ActivityCompat.requestPermissions(FirstLoginActivity.this, new String[] { "android.permission.READ_PHONE_STATE" }, 10);
            }
          });
        }
        else
        {
          ActivityCompat.requestPermissions(this, new String[] { "android.permission.READ_PHONE_STATE" }, 10);
        }
      }
      else
      {
        if (!userName.equals(UserSession.getUserName(this)))
        {
          // The default program is read before clearUserData and restored afterwards, so it
          // survives the clearing; reordering these calls would lose it.
          WibmoProgram program = UserSession.getDefaultProgram(this);
          UserSession.switchUser(this, userName);
          UserSession.clearUserData(this);
          UserSession.setDefaultProgram(getApplicationContext(), program);
          IntercomHelper.resetUser();
          // The Kiask logout runs only when the remote flag is on and its data reports a logged-in
          // state.
          if (RemoteConfigFlags.isKiaskEnabled() && KiaskData.getInstance(KiaskIntializer.getContext()).getLoginStatus()) {
            new KiaskMessenger().logout();
          }
        }
        if (this.returnResult)
        {
          Intent intent = new Intent();
          intent.putExtra("username", userName);
          setResult(RESULT_OK, intent);
          finish();
        }
        else
        {
          UiUtils.goToLogin(this);
        }
      }
    }
    else
    {
      UiUtils.showAlert(this, getString(R.string.error_username));
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.ok_with_logo, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    int itemId = item.getItemId();
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (itemId == R.id.menu_about) {
      UiUtils.openAbout(this);
    } else if (itemId == R.id.menu_ok) {
      // The OK item runs the same submit path as the login button.
      submitUsername();
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
}
