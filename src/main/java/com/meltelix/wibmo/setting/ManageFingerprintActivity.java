/*
 * Runs the fingerprint settings screen: it enrolls a device-held signing key with the backend and
 * offers a local test authentication. refreshEnrollState(), called from onCreate, after a
 * permission grant and after each enrollment answer, enables the enroll button only when the
 * hardware, lock screen, permission and registered fingerprints allow it. enroll() creates an EC
 * key pair in the Android KeyStore and waits for a fingerprint match. On a match it signs the
 * session salt on the io scheduler and sends the public key, signature and salted password hash
 * through Retrofit, with the answer handled on the main thread. All three permission requests use
 * code 17, and enrollOnGrant and testAuthOnGrant tell onRequestPermissionsResult which action to
 * resume. cancellationSignal is shared by both authentication flows and the stop button.
 */
package com.meltelix.wibmo.setting;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.FingerprintEnrollRequest;
import com.meltelix.wibmo.backend.serv.FingerprintService;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServerApi;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.FingerprintAuth;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import retrofit2.Response;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@TargetApi(Build.VERSION_CODES.M)
public class ManageFingerprintActivity extends WibmoLoggedinNonTopLevelActivity {
  @BindView(R.id.enroll_button)
  Button enrollButton;

  @BindView(R.id.do_test_auth_button)
  Button doTestAuthButton;

  @BindView(R.id.stop_auth_button)
  Button stopAuthButton;

  @BindView(R.id.deactivate_button)
  Button deactivateButton;

  @BindView(R.id.main_pwd_edit)
  EditText pwdEt;

  @BindView(R.id.current_status)
  TextView currentStatusTextView;

  /**
   * Replaced with a new signal before each authenticate() call; cancelAuth() cancels and nulls it,
   * and does nothing while it is null.
   */
  private CancellationSignal cancellationSignal;

  /**
   * Set when enroll() has to ask for the fingerprint permission, then read and reset in
   * onRequestPermissionsResult so a grant resumes enrollment.
   */
  private boolean enrollOnGrant;

  /**
   * Same role as enrollOnGrant, for doTestAuth().
   */
  private boolean testAuthOnGrant;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    doOnCreatePreChecks();
    setContentView(R.layout.activity_manage_fingerprint);
    doOnCreatePostChecks();
    initCustomActionBar(false, true);

    // Binding must follow setContentView, because Butter Knife looks the annotated views up in the
    // inflated layout.
    ButterKnife.bind(this);

    UiUtils.styleButton(activity, enrollButton);
    UiUtils.styleButton(activity, deactivateButton);

    doHouseKeeping();


    // Hidden from the start; refreshEnrollState() shows it only when the auth key already exists
    // in the keystore.
    deactivateButton.setVisibility(View.GONE);
    refreshEnrollState();
  }

  @OnClick(R.id.stop_auth_button)
  void cancelAuth() {
    // A second press, or a press after the signal was cleared, finds null and changes nothing.
    if (cancellationSignal != null) {
      cancellationSignal.cancel();
      cancellationSignal = null;
      stopAuthButton.setVisibility(View.GONE);
    }
  }

  @OnClick(R.id.do_test_auth_button)
  void doTestAuth() {
    // Without the permission, a request is made, preceded by a rationale dialog when Android says
    // one should be shown; the flag lets a grant rerun this method.
    if (PermissionUtils.checkPermission(activity, Manifest.permission.USE_FINGERPRINT)
            != PERMISSION_GRANTED) {
      testAuthOnGrant = true;
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.USE_FINGERPRINT)) {
        PermissionUtils.showDialogThen(activity, getString(R.string.fingerprint_permission_rationale),
                new Runnable() {
                  @Override
                  public void run() {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT}, 17);
                  }
                });
      } else {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT},
                17);
        return;
      }
    } else {
      currentStatusTextView.setText("Please touch fingerprint sensor..");
      // A fresh signal for every attempt, so the stop button cancels this particular
      // authentication.
      cancellationSignal = new CancellationSignal();

      KeyStore keyStore = FingerprintAuth.getKeyStore();
      Signature signature = FingerprintAuth.getEcdsaSignature();
      // When the signature cannot be initialised, the prompt text stays set, the stop button stays
      // hidden and no authentication starts.
      if (!FingerprintAuth.initSignature(keyStore, signature)) {
        return;
      }

      // Wrapping the signature in a CryptoObject ties it to this authentication, so a key that
      // requires user authentication becomes usable only after a match.
      FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(signature);

      FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
          super.onAuthenticationError(errMsgId, errString);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
          super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
          super.onAuthenticationSucceeded(result);

          // Only a success hides the stop button here; errors and failed matches leave it visible.
          stopAuthButton.setVisibility(View.GONE);
        }

        @Override
        public void onAuthenticationFailed() {
          super.onAuthenticationFailed();
        }
      };
      // With a null handler the platform delivers the callbacks on the main looper, which is why
      // they can update views directly.
      FingerprintAuth.getFingerprintManager(activity).authenticate(crypto, cancellationSignal,
              0 /* flags */, authenticationCallback, null);

      // Shown only once authenticate() has been called, so it never appears for an attempt that
      // did not start.
      stopAuthButton.setVisibility(View.VISIBLE);
    }
  }

  @OnClick(R.id.enroll_button)
  void enroll() {
    // The typed password is captured as final because the success callback hashes it with the salt
    // much later, on another thread.
    final String pwd = pwdEt.getText().toString();
    // An empty field stops here, before any permission request or key generation.
    if (pwd.length() == 0) {
      UiUtils.showLongToast(activity, getString(R.string.label_current_pin_blank));
      return;
    }

    if (PermissionUtils.checkPermission(activity, Manifest.permission.USE_FINGERPRINT)
            != PERMISSION_GRANTED) {
      enrollOnGrant = true;
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.USE_FINGERPRINT)) {
        PermissionUtils.showDialogThen(activity, getString(R.string.fingerprint_permission_rationale),
                new Runnable() {
                  @Override
                  public void run() {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT}, 17);
                  }
                });
      } else {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT},
                17);
        return;
      }
    } else {
      try {
        try {
          // Each enrollment generates the pair again under the fixed alias "key_for_auth",
          // replacing any earlier key with that alias. The key is EC on curve secp256r1, signs
          // with SHA-256 digests, and can be used only after the user authenticates.
          KeyPairGenerator keyPairGenerator = FingerprintAuth.getKeyPairGenerator();
          // Set the alias of the entry in Android KeyStore where the key will appear
          // and the constrains (purposes) in the constructor of the Builder
          keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                  "key_for_auth",
                  KeyProperties.PURPOSE_SIGN)
                  .setDigests(KeyProperties.DIGEST_SHA256)
                  .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                  .setUserAuthenticationRequired(true)
                  .build());
          keyPairGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException e) {
          // Rethrown unchecked, so a rejected key specification leaves enroll() as an exception
          // rather than reaching the catch below.
          throw new RuntimeException(e);
        }

        final KeyStore keyStore = FingerprintAuth.getKeyStore();
        // load(null) is needed before the Android KeyStore's entries can be read; the success
        // callback captures this loaded store to fetch the certificate.
        keyStore.load(null);

        currentStatusTextView.setText("Please touch fingerprint sensor..");
        cancellationSignal = new CancellationSignal();

        Signature signature = FingerprintAuth.getEcdsaSignature();
        // Here, unlike in doTestAuth(), an initialisation failure is also reported with an error
        // toast.
        if (!FingerprintAuth.initSignature(keyStore, signature)) {
          UiUtils.showErrorToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
          return;
        }

        // Final because the background enrollment work signs through this object after the match.
        final FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(signature);

        FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {

          @Override
          public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // Errors end this attempt: the platform's message is shown, and the user must press
            // enroll again to retry.
            UiUtils.showErrorToast(activity, errString.toString());
          }

          @Override
          public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
          }

          @Override
          public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);

            // Signs the salt and sends the public key to the server to enroll it
            Observable enrollObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
              @Override
              public void call(Subscriber<? super Boolean> subscriber) {
                try {

                  // Everything in call() runs only once subscribed, and on the io scheduler, so
                  // the blocking network call below stays off the main thread.
                  Context appContext = activity.getApplicationContext();

                  String salt = UserSession.fetchSalt(appContext);
                  // The salt is cleared from the session right after it is read. The same value is
                  // signed, hashed with the password and sent in clear, so the server can check
                  // all three against one salt.
                  UserSession.clearSalt();

                  String signedBytes = FingerprintAuth.signTransaction(appContext, salt, crypto);

                  // The certificate that the Android KeyStore keeps for the alias carries the
                  // public half of the key just generated.
                  PublicKey publicKey =
                          keyStore.getCertificate("key_for_auth").getPublicKey();

                  // Rebuilding the key from its X.509 encoding through KeyFactory gives an
                  // ordinary provider's key object; its DER bytes are then Base64-encoded for the
                  // request.
                  PublicKey unrestrictedPublicKey =
                          KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(
                                  new X509EncodedKeySpec(publicKey.getEncoded()));

                  String b64PublicKey =
                          new String(Base64.encode(unrestrictedPublicKey.getEncoded()));

                  FingerprintEnrollRequest request = new FingerprintEnrollRequest();
                  request.setUsername(UserSession.getUserName(appContext));
                  // The password leaves the device only as ServerApi.hashPassword of the salt and
                  // the typed text.
                  request.setPassword(ServerApi.hashPassword(salt, pwd));
                  request.setSalt(salt);
                  request.setBase64PublicKey(b64PublicKey);
                  request.setBase64b64SigBytes(signedBytes);
                  request.setClientInfo(DeviceInfo2.getClientInfo(appContext));
                  request.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(appContext));

                  FingerprintService fingerprintService = ServiceProvider.retrofit.create(FingerprintService.class);
                  // execute() blocks until the response arrives; the path carries the lower-cased
                  // country code and the program id, and the session user id and auth token go
                  // with the request.
                  Response<Map<String, Object>> response = fingerprintService.enroll(UserSession.getCountryCode(appContext).toLowerCase(), wibmoProgram.getProgramId(),
                          UserSession.getUserId(), UserSession.getAuthToken(), request).execute();
                  Map<String, Object> map = response.body();
                  // The outcome is the Boolean stored under "saved" in the response body; any
                  // exception along the way, network or parsing, is passed to onError.
                  subscriber.onNext((Boolean) map.get("saved"));
                } catch (Throwable e) {
                  subscriber.onError(e);
                } finally {
                  subscriber.onCompleted();
                }
              }
            });

            // The wait indicator turned on here is turned off in both onError and onNext, because
            // onCompleted does nothing.
            showWait(true);
            // observeOn moves the result to the main thread, where the alert, toasts and button
            // updates are allowed.
            Subscription subscription = enrollObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                showWait(false);
                UiUtils.handleError(activity, e, true);
              }

              @Override
              public void onNext(Boolean success) {
                showWait(false);

                if (success) {
                  UiUtils.showAlert(activity, getString(R.string.label_enroll_good));
                } else {
                  UiUtils.showErrorToast(activity, getString(R.string.label_enroll_failed));
                }
                // Rerun after every answer, so the buttons match the key now held in the keystore,
                // which shows the deactivate button.
                refreshEnrollState();
              }
            });
            compositeSubscription.add(subscription);

          }

          @Override
          public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // A finger that is not recognised does not end the attempt; the same authentication
            // keeps listening for another touch.
            UiUtils.showErrorToast(activity, "Authentication Failed, please try again..");
          }
        };
        FingerprintManager fingerprintManager = FingerprintAuth.getFingerprintManager(activity);
        // authenticate() needs USE_FINGERPRINT, so the permission is checked again right before
        // the call. If it was revoked meanwhile, nothing starts and the status text stays on the
        // prompt.
        if (PermissionUtils.checkPermission(activity, Manifest.permission.USE_FINGERPRINT)
                == PERMISSION_GRANTED) {
          fingerprintManager.authenticate(crypto, cancellationSignal,
                  0 /* flags */, authenticationCallback, null);
        }
        return;
      } catch (CertificateException | NoSuchAlgorithmException | IOException e) {
      }
    }
  }

  /**
   * Checks in order for fingerprint hardware, a secure lock screen, the permission and at least
   * one registered fingerprint; the first failing check leaves enroll disabled and stops. Once all
   * pass, enroll is enabled, and deactivate is shown as well when the auth key already exists.
   */
  final void refreshEnrollState() {
    // Disabled first, so every early return below leaves the button off.
    enrollButton.setEnabled(false);

    if (!FingerprintAuth.getFingerprintManager(activity).isHardwareDetected()) {
      currentStatusTextView.setText("Fingerprint H/w not dected!");
      return;
    }

    KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
    if (!keyguardManager.isKeyguardSecure()) {
      // Show a message that the user hasn't set up a lock screen.
      Toast.makeText(this,
              "Secure lock screen hasn't set up.\n"
                      + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint",
              Toast.LENGTH_LONG).show();
      enrollButton.setEnabled(false);
      return;
    }

    if (PermissionUtils.checkPermission(activity, Manifest.permission.USE_FINGERPRINT)
            != PERMISSION_GRANTED) {
      // This request sets neither flag, so a grant only reruns this check and starts no action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.USE_FINGERPRINT)) {
        PermissionUtils.showDialogThen(activity, getString(R.string.fingerprint_permission_rationale),
                new Runnable() {
                  @Override
                  public void run() {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT}, 17);
                  }
                });
      } else {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT},
                17);
        return;
      }
    } else {
      if (!FingerprintAuth.getFingerprintManager(activity).hasEnrolledFingerprints()) {
        // This happens when no fingerprints are registered.
        enrollButton.setEnabled(false);
        Toast.makeText(this,
                "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint",
                Toast.LENGTH_LONG).show();
        return;
      }

      if (!FingerprintAuth.hasAuthKey(FingerprintAuth.getKeyStore())) {
        // No key yet: allow enrolling
        enrollButton.setEnabled(true);
        return;
      }

      // Key already present: allow enrolling again and show deactivate
      enrollButton.setEnabled(true);
      deactivateButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 17 is shared by all three request sites. A grant refreshes the enroll state and then
    // continues into the action that requested the permission, if any.
    if (requestCode == 17) {
      // Both flags are copied and cleared before anything runs, so a denial or a later result
      // cannot resume a stale action; if both were set, enrollment takes precedence.
      boolean runEnroll = enrollOnGrant;
      boolean runTestAuth = testAuthOnGrant;
      enrollOnGrant = false;
      testAuthOnGrant = false;
      // Received permission result for the fingerprint permission.
      if (grantResults.length == 1
              && grantResults[0] == PERMISSION_GRANTED) {
        refreshEnrollState();
        if (runEnroll) {
          enroll();
        } else if (runTestAuth) {
          doTestAuth();
        }
      } else {
        PermissionUtils.showSettingsSnackbar(activity, getString(R.string.fingerprint_permission_missing_msg));
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.only_about, menu);
    // return true so that the menu pop up is opened
    return true;
  }

  /**
   * Up/home closes the screen; any other item goes to CoreHelper.handleMenuItem first and to the
   * base class only if that does not handle it.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    //noinspection SimplifiableIfStatement
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }

    boolean handled = CoreHelper.handleMenuItem(item, this);
    if (!handled)
      handled = super.onOptionsItemSelected(item);
    return handled;
  }

}
