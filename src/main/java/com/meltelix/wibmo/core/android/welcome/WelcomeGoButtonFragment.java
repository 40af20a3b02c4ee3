/*
 * Collects a mobile number on the welcome screen, checks it, and sends the user to login or to one
 * of the registration screens. onCreateView sets up the country spinner and the number field, and
 * both the field's text watcher and the Go button call submit(). submit() validates the number and
 * makes sure phone-state permission is granted. It then runs a registration-status check on an io
 * thread and acts on the result on the main thread. When no program can be resolved the user picks
 * one and onActivityResult carries on from that choice; both background jobs go into one
 * CompositeSubscription that onDestroy unsubscribes.
 */
package com.meltelix.wibmo.core.android.welcome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.reg.RegOptionsActivity;
import com.meltelix.wibmo.core.android.reg.RegWithAnotherBankActivity;
import com.meltelix.wibmo.core.android.reg.RegisterC1Activity;
import com.meltelix.wibmo.core.android.reg.RegisterPreActivity;
import com.meltelix.wibmo.core.android.reg.SelectWibmoProgram;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.util.AppStatusChecker;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SecretQuestionApi;

import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WelcomeGoButtonFragment extends Fragment
{
  private View rootView = null;
  /**
   * Host activity, read once in onCreateView; the later calls use it as their Context.
   */
  Activity activity = null;
  /**
   * The same host activity cast to WaitView, so a host that does not implement WaitView fails with
   * a ClassCastException in onCreateView.
   */
  WaitView waitListener = null;

  /**
   * Holds the subscriptions of both background jobs so onDestroy can cancel them and keep their
   * callbacks from running against a destroyed fragment.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();

  private EditText usernameField;
  /**
   * Gates the auto-submit in the text watcher. It is cleared while submit() runs and set back when
   * submit() ends without starting the background check, or when the check reports a result or an
   * error, so further typing during a check does not start a second one.
   */
  boolean submitEnabled = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {

    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.fragment_welcome_go_button, container,
        false);
    activity = getActivity();
    waitListener = (WaitView) activity;

    final Spinner countrySpinner = (Spinner) rootView
        .findViewById(R.id.main_country_spinner);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter
        .createFromResource(activity, R.array.country_instance,
            android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    countrySpinner.setAdapter(adapter);

    // With a single country there is nothing to choose. Its entry is saved as the country code
    // only when none is stored yet, the cached URLs are cleared as on every country change, and
    // the spinner is hidden while still taking its space.
    if (adapter.getCount() == 1)
    {
      if (UserSession.getCountryCode(activity) == null)
      {
        String value = (String) adapter.getItem(0);
        UserSession.setCountryCode(activity, value);
        CoreHelper.clearCachedUrls();
      }
      countrySpinner.setVisibility(View.INVISIBLE);
    }
    else
    {
      countrySpinner.setVisibility(View.VISIBLE);
      String countrySelected = UserSession.getCountrySelect(activity);
      if (countrySelected != null)
      {
        String[] countryList = getResources().getStringArray(
            R.array.country_instance);
        // Restores the saved choice by exact, case-sensitive match; if the array held the same
        // entry twice, the last match would win.
        for (int i = 0; i < countryList.length; i++)
        {
          if (countryList[i].equals(countrySelected))
          {
            countrySpinner.setSelection(i);
          }
        }
      }
    }

    usernameField = (EditText) rootView.findViewById(R.id.value_username);
    String username = UserSession.getUserName(activity);
    if (username != null)
    {
      usernameField.setText(username);
      // Puts the cursor after the restored number so typing continues at its end.
      usernameField.setSelection(usernameField.getText().length());
    }
    usernameField.addTextChangedListener(new TextWatcher()
    {
      public final void beforeTextChanged(CharSequence s, int start, int count,
          int after)
      {
      }

      public final void onTextChanged(CharSequence s, int start, int before,
          int count)
      {
        int myNumLength = getResources().getInteger(R.integer.wibmo_mobile_num_length);
        // Auto-submits once the typed length equals the configured number length. That length
        // counts spaces too, and submitEnabled stops a second submit while one is running.
        if (usernameField.getText().toString().length() == myNumLength
            && submitEnabled)
        {
          submit();
          UiUtils.hideKeyboard(getActivity());
        }
      }

      public final void afterTextChanged(Editable s)
      {
      }
    });

    View registerButton = rootView.findViewById(R.id.button_go);
    registerButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View v)
      {
        submit();
      }
    });

    return rootView;
  }

  public final void submit()
  {
    // Cleared first so that the setText call below, which fires the text watcher again, cannot
    // start a nested submit.
    submitEnabled = false;
    boolean pass = AppStatusChecker.checkAppAccess(activity);
    // When the app-access check fails, the flag is restored and nothing else in submit runs.
    if (!pass)
    {
      submitEnabled = true;
    }
    if (pass)
    {
      // selected country
      final Spinner countrySpinner = (Spinner) rootView
          .findViewById(R.id.main_country_spinner);
      String selectedCountry = (String) countrySpinner.getSelectedItem();
      new StringBuilder("getInstanceCountryCode: ")
          .append(UserSession.getCountryCode(activity));
      // Case-insensitive compare against the stored code; only a real change saves the new country
      // and clears the cached URLs.
      if (!selectedCountry.equalsIgnoreCase(UserSession
          .getCountryCode(activity)))
      {
        UserSession.setCountryCode(activity, selectedCountry);
        CoreHelper.clearCachedUrls();
      }
      EditText field = (EditText) rootView.findViewById(R.id.value_username);
      String mobile = field.getText().toString();
      // Spaces are removed, so "98765 43210" becomes "9876543210" and passes the checks below.
      mobile = mobile.replaceAll(" ", "");
      // Writing the stripped text back fires the text watcher again, which is why submitEnabled is
      // only restored on the next line.
      field.setText(mobile);
      submitEnabled = true;
      if (mobile == null || mobile.length() == 0)
      {
        UiUtils.showAlert(activity,
            activity.getString(R.string.error_mobile_missing));
        return;
      }

      try
      {
        // Non-digits are turned into a NumberFormatException so they share the catch below with
        // numbers too long for a long, such as twenty digits; both show the missing-number alert.
        if (!mobile.matches("[0-9]+"))
        {
          throw new NumberFormatException(mobile);
        }
        Long.parseLong(mobile);
      }
      catch (NumberFormatException e)
      {
        UiUtils.showAlert(activity,
            activity.getString(R.string.error_mobile_missing));
        return;
      }

      // After the digit check, exactly 10 digits are required, whatever length resource the
      // auto-submit uses.
      if (mobile.length() != 10)
      {
        UiUtils.showAlert(activity,
            activity.getString(R.string.label_enter_valid_mob_num));
        return;
      }

      // Without READ_PHONE_STATE, permission is requested with request code 10, after a rationale
      // dialog when the platform asks for one, and the status check does not run. It runs only on
      // a submit made while the permission is granted.
      if (PermissionUtils.checkPermission(getContext(),
          Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
      {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
            Manifest.permission.READ_PHONE_STATE))
        {
          // Explain to the user why we need to read the phone state

          PermissionUtils
              .showDialogThen(
                  activity,
                  getString(R.string.phone_state_permission_rationale),
                  new Runnable()
                  {
                    public final void run()
                    {
                      ActivityCompat.requestPermissions(activity,
                          new String[]{
                              Manifest.permission.READ_PHONE_STATE},
                          10);
                    }
                  });
        }
        else
        {
          ActivityCompat.requestPermissions(activity,
              new String[]{Manifest.permission.READ_PHONE_STATE},
              10);
          return;
        }
      }
      else
      {

        final String emailMobile = mobile;
        // A number different from the stored user name switches the session to it and clears the
        // previous user's data and the Intercom user before the check.
        if (!emailMobile
            .equals(UserSession.getUserName(activity)))
        {
          UserSession.switchUser(activity, emailMobile);
          UserSession.clearUserData(activity);
          IntercomHelper.resetUser();
        }

        final FragmentActivity nextActivity = getActivity();
        final FragmentActivity callActivity = getActivity();
        // Disabled again for the length of the check; onNext and onError re-enable it.
        submitEnabled = false;
        waitListener.startWait();
        // The work runs on an io thread and results are observed on the main thread, so the
        // callbacks may show dialogs and start activities.
        Subscription subscription = Observable.create(new Observable.OnSubscribe()
        {
          public final void call(Object o)
          {
            Subscriber sub = (Subscriber) o;
            try
            {
              // The program list is refreshed before the program id is resolved, so the lookup
              // uses current program data.
              WibmoApi.refreshProgramList(callActivity);
              String programId = BankLogoHelper.resolveProgramId(callActivity);
              WibmoProgram program = UserSession.getProgramById(programId);

              Map<String, Boolean> response =
                  WibmoApi.checkRegistrationStatus(callActivity, program,
                      emailMobile);

              // The map holds Boolean values, so a missing "registeredWithProgram" key unboxes to
              // a NullPointerException, which the catch sends to onError.
              boolean registeredWithProgram = response.get("registeredWithProgram");
              if (!registeredWithProgram)
              {
                // For a number not yet registered with the program, the list is refreshed with the
                // true flag and the secret questions are fetched before any registration screen
                // opens.
                WibmoApi.refreshProgramListOrCache(callActivity, true);
                SecretQuestionApi.fetchSecretQuestions(callActivity);
              }

              sub.onNext(response);
            }
            catch (Throwable e)
            {
              sub.onError(e);
            }
            finally
            {
              // onCompleted follows both outcomes; the observer below does nothing with it.
              sub.onCompleted();
            }
          }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer()
        {
          public final void onCompleted()
          {
          }

          public final void onNext(Object o)
          {
            Map<String, Boolean> response = (Map<String, Boolean>) o;
            waitListener.stopWait();
            submitEnabled = true;
            // The program id is resolved again here, after the background refresh. Null means no
            // program is known, so the user picks one and onActivityResult continues with request
            // code 14.
            String programId = BankLogoHelper.resolveProgramId(nextActivity);
            if (programId == null)
            {
              Intent intent =
                  new Intent(nextActivity, SelectWibmoProgram.class);
              startActivityForResult(intent, 14);
            }
            else
            {
              WibmoProgram program = UserSession.getProgramById(programId);
              boolean registeredWithProgram = response.get("registeredWithProgram");
              // Already registered goes to login after queueing the salt download, and closed
              // registration goes to the options screen. Otherwise the "registeredWithWibmo" flag
              // chooses between the fresh registration screen (false) and the other-bank screen
              // (true).
              if (registeredWithProgram)
              {
                CacheService.enqueueDownload(activity, "DownloadSalt");
                UiUtils.goToLogin(activity);
              }
              else if (!program.isRegistrationOpen())
              {
                Intent intent =
                    new Intent(nextActivity, RegOptionsActivity.class);
                intent.putExtra("WibmoProgram", program);
                startActivity(intent);
              }
              else
              {
                boolean registeredWithOtherBank =
                    response.get("registeredWithWibmo");
                if (!registeredWithOtherBank)
                {
                  Intent intent =
                      new Intent(nextActivity, RegisterC1Activity.class);
                  // Both registration screens start with NEW_TASK and CLEAR_TOP and receive the
                  // number and the program as extras.
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("emailMobile", emailMobile);
                  intent.putExtra("WibmoProgram", program);
                  startActivity(intent);
                }
                else
                {
                  Intent intent =
                      new Intent(nextActivity, RegWithAnotherBankActivity.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("emailMobile", emailMobile);
                  intent.putExtra("WibmoProgram", program);
                  startActivity(intent);
                }
              }
            }
          }

          public final void onError(Throwable e)
          {
            // Any failure of the background job ends the wait, re-enables submit and is passed to
            // UiUtils.handleError.
            waitListener.stopWait();
            submitEnabled = true;
            UiUtils.handleError(nextActivity, e);
          }
        });
        if (subscription != null)
        {
          subscriptions.add(subscription);
        }
      }
    }
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode,
      Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful return from the program picker is handled; other results are ignored.
    if (requestCode == 14
        && resultCode == Activity.RESULT_OK)
    {
      WibmoProgram program =
          (WibmoProgram) data.getSerializableExtra("WibmoProgram");
      // The chosen program's theme is applied at once, and the program list is then refreshed in
      // the background before routing.
      ThemeHelper.applyTheme(program.getThemeId());
      final String programId = program.getProgramId();
      // This flow uses showWait rather than startWait and stopWait, and does not touch
      // submitEnabled.
      waitListener.showWait(true);
      final Activity callActivity = activity;
      Subscription subscription = Observable.create(new Observable.OnSubscribe()
      {
        public final void call(Object o)
        {
          Subscriber sub = (Subscriber) o;
          try
          {
            WibmoApi.refreshProgramListOrCache(callActivity, true);
            sub.onNext(new Boolean(true));
          }
          catch (Throwable e)
          {
            sub.onError(e);
          }
          finally
          {
            sub.onCompleted();
          }
        }
      }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer()
      {
        public final void onCompleted()
        {
        }

        public final void onError(Throwable e)
        {
          waitListener.showWait(false);
          UiUtils.handleError(activity, e, false);
        }

        public final void onNext(Object o)
        {
          waitListener.showWait(false);
          // The program is looked up by id from the refreshed session data rather than taken from
          // the returned extra. Closed registration opens the options screen and open registration
          // opens RegisterPreActivity.
          WibmoProgram program = UserSession.getProgramById(programId);
          if (!program.isRegistrationOpen())
          {
            Intent intent = new Intent(activity, RegOptionsActivity.class);
            intent.putExtra("WibmoProgram", program);
            startActivity(intent);
          }
          else
          {
            Intent intent = new Intent(activity, RegisterPreActivity.class);
            intent.putExtra("WibmoProgram", program);
            startActivity(intent);
          }
        }
      });
      if (subscription != null)
      {
        subscriptions.add(subscription);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // Unsubscribing before super.onDestroy drops the pending callbacks of any check still running.
    if (subscriptions != null)
    {
      subscriptions.unsubscribe();
    }
    super.onDestroy();
  }
}
