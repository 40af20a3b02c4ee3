/*
 * Lets the user set a new PIN, entered twice, and sends it to the backend through
 * WibmoApi.resetForgotPin2 on a background thread. The ChangePinRequest comes from the previous
 * screen in the serializable "ForgotPwdReqBean" extra. The submit handler writes the new PIN into
 * that request and checks it locally before any network call. The background work fetches a public
 * key for the current program and passes it with the request; the boolean result comes back on the
 * main thread. On success the session switches to the request's user, and the screen closes once
 * the user dismisses the confirmation alert.
 */
package com.meltelix.wibmo.core.android.fpw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.pojo.ChangePinRequest;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.pojo.WibmoRSAKeyInfo;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgotPwdSetPINActivity
  extends WibmoNonLoggedinActivity
{
  /**
   * Shared by the submit handler and onCreate: onCreate assigns it near its end, and each submit
   * tap writes the typed PIN into this same object before sending it.
   */
  private ChangePinRequest changePinRequest;
  
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    useDialogForWait = true;
    doOnCreatePreChecks();
    setContentView(R.layout.activity_forgot_pwd_set_pin);
    ButterKnife.bind(this);
    initCustomActionBar(false, true);
    doOnCreatePostChecks();
    // The subtitle is set only when the ui_var_forgotpwd resource equals 1; any other value leaves
    // it unset.
    if (getResources().getInteger(R.integer.ui_var_forgotpwd) == 1) {
      setActionBarSubTitle(getString(R.string.label_step_3_of_3));
    }
    final EditText pinInput = (EditText)findViewById(R.id.fl_text_pwd);
    final EditText confirmPinInput = (EditText)findViewById(R.id.fl_text_pwd_2);
    Button submitButton = (Button)findViewById(R.id.fl_btnSubmit);
    UiUtils.styleButton(this.activity, submitButton);
    submitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // The typed PIN is stored in the request before it is checked, so a value that fails
        // validation stays in the request until the next tap overwrites it.
        ForgotPwdSetPINActivity.this.changePinRequest.setNewPassword(pinInput.getText().toString());
        if (ForgotPwdSetPINActivity.this.changePinRequest.getNewPassword().length() == 0)
        {
          UiUtils.showLongToast(ForgotPwdSetPINActivity.this.activity, ForgotPwdSetPINActivity.this.getString(R.string.label_secure_pin_blank));
          return;
        }
        // Both length bounds come from resources and are inclusive; with a minimum of 4 and a
        // maximum of 6, for example, "123" and "1234567" are rejected while "1234" passes.
        if ((ForgotPwdSetPINActivity.this.changePinRequest.getNewPassword().length() < ForgotPwdSetPINActivity.this.activity.getResources().getInteger(R.integer.min_pin_length)) || (ForgotPwdSetPINActivity.this.changePinRequest.getNewPassword().length() > ForgotPwdSetPINActivity.this.activity.getResources().getInteger(R.integer.max_pin_length)))
        {
          UiUtils.showLongToast(ForgotPwdSetPINActivity.this.activity, ForgotPwdSetPINActivity.this.getString(R.string.error_pin));
          return;
        }
        // The confirmation must match exactly, with no trimming, so "1234 " and "1234" count as
        // different.
        if (!ForgotPwdSetPINActivity.this.changePinRequest.getNewPassword().equals(confirmPinInput.getText().toString()))
        {
          UiUtils.showLongToast(ForgotPwdSetPINActivity.this.activity, ForgotPwdSetPINActivity.this.getString(R.string.label_secure_pin_do_not_match));
          return;
        }
        // Captured in a final local so the background work and the result callback both use the
        // same request object.
        final ChangePinRequest request = ForgotPwdSetPINActivity.this.changePinRequest;
        // The wait indicator started here is stopped in both onNext and onError.
        ForgotPwdSetPINActivity.this.startWait();
        Subscription subscription = Observable.create(new Observable.OnSubscribe()
        {
          @Override
          public final void call(Object o)
          {
            Subscriber subscriber = (Subscriber)o;
            try
            {
              // This runs on a Schedulers.io thread because of the subscribeOn call below. The key
              // is fetched first because resetForgotPin2 needs both the request and the key.
              WibmoRSAKeyInfo keyInfo = WibmoApi.fetchPublicKey(ForgotPwdSetPINActivity.this, ForgotPwdSetPINActivity.this.wibmoProgram.getProgramId());
              // A null key is turned into an exception so that it reaches onError, the same path
              // as a network failure.
              if (keyInfo == null) {
                throw new Exception("WibmoRSAKeyInfo was null!");
              }
              boolean changed = WibmoApi.resetForgotPin2(ForgotPwdSetPINActivity.this, ForgotPwdSetPINActivity.this.wibmoProgram.getProgramId(), request, keyInfo);
              subscriber.onNext(new Boolean(changed));
            }
            catch (Exception e)
            {
              subscriber.onError(e);
              return;
            }
            finally
            {
              subscriber.onCompleted();
            }
          }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer()
        {
          @Override
          public final void onNext(Object o)
          {
            // This runs on the main thread because of observeOn, so the UI can be touched
            // directly.
            ForgotPwdSetPINActivity.this.stopWait();
            if ((Boolean)o)
            {
              // On success the session user becomes the username carried in the request. The
              // screen closes only when the alert's runnable runs.
              UserSession.switchUser(ForgotPwdSetPINActivity.this, request.getUsername());
              UiUtils.showAlert(ForgotPwdSetPINActivity.this, ForgotPwdSetPINActivity.this.getString(R.string.label_secure_pin_changed), new Runnable()
              {
                @Override
                public final void run()
                {
                  ForgotPwdSetPINActivity.this.finish();
                }
              });
            }
            else
            {
              // A false result shows a generic error and keeps the screen open, so the user can
              // submit again.
              UiUtils.showAlert(ForgotPwdSetPINActivity.this, ForgotPwdSetPINActivity.this.getString(com.telrovan.R.string.error_generic_try_after_st));
            }
          }
          
          @Override
          public final void onCompleted() {}
          
          @Override
          public final void onError(Throwable throwable)
          {
            ForgotPwdSetPINActivity.this.stopWait();
            // Exceptions from the key fetch or the reset call end up here after the wait indicator
            // is stopped.
            UiUtils.handleError(ForgotPwdSetPINActivity.this, throwable);
          }
        });
        // The subscription is kept in the inherited compositeSubscription alongside the activity's
        // other subscriptions.
        if (subscription != null) {
          ForgotPwdSetPINActivity.this.compositeSubscription.add(subscription);
        }
      }
    });
    ImageView poweredByLogo = (ImageView)findViewById(R.id.poweredby_logo);
    poweredByLogo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        ForgotPwdSetPINActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ForgotPwdSetPINActivity.this.getString(R.string.url_poweredby))));
      }
    });
    ImageView pciLogo = (ImageView)findViewById(R.id.pci_logo);
    BankLogoHelper.setFooterLogo(getActivity(), pciLogo, null);
    pciLogo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // The bank link opens only when both a program and its bank URL are present; otherwise the
        // tap does nothing.
        if ((ForgotPwdSetPINActivity.this.wibmoProgram != null) && (ForgotPwdSetPINActivity.this.wibmoProgram.getBankURL() != null)) {
          ForgotPwdSetPINActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ForgotPwdSetPINActivity.this.wibmoProgram.getBankURL())));
        }
      }
    });
    // A missing network only produces a warning; the form stays usable.
    if (!UiUtils.isNetworkAvailable(this)) {
      UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
    }
    Bundle extras = getIntent().getExtras();
    // The request is read after the click handler is installed, which is fine because the handler
    // reads the field only when tapped.
    if (extras != null) {
      this.changePinRequest = ((ChangePinRequest)extras.getSerializable("ForgotPwdReqBean"));
    }
    doHouseKeeping();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.only_about, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    int itemId = item.getItemId();
    // Up navigation closes the screen and the about item opens the about screen; any other item
    // goes to the parent class, whose result is returned.
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (itemId == R.id.menu_about) {
      UiUtils.openAbout(this);
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
}
