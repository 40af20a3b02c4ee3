/*
 * Takes a link opened from outside the app, sends it to the matching in-app screen based on its
 * URL, and then closes itself. onCreate first sets up the API client and starts a background
 * thread that queues a program download without waiting for it. If exactly one country code is
 * configured, it stores that code when none is set, gives the QR payment router the first chance
 * at the link, and then picks a screen from the path. Payment links must also start with a
 * configured URL prefix. With any other count of country codes, it shows an alert and opens the
 * main screen.
 */
package com.meltelix.wibmo.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.reg.HaveInviteActivity;
import com.meltelix.wibmo.core.android.reg.RegisterPreActivity;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MainActivity;
import com.meltelix.wibmo.sdk.inapp.EBillActivity;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.qrcode.QrPaymentRouter;

public class BrowsableActivity extends Activity {

  /**
   * Set to this activity in onCreate and used to read string resources during routing.
   */
  private Context context;

  /**
   * Tells whether the given url is a payment url, i.e. contains "/t/" or "/mp/".
   */
  public static boolean isPaymentUrl(String url) {

    // default case
    boolean isPaymentUrl = false;

    if (url != null) {
      if (url.indexOf("/t/") != -1) {
        isPaymentUrl = true;
      } else if (url.indexOf("/mp/") != -1) {
        isPaymentUrl = true;
      }
    }

    return isPaymentUrl;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.context = this;

    // Runs before any routing so that the target screens find the client ready.
    ServiceApiClient.initialize(getApplicationContext());

    final Activity _activity = this;
    // The download runs in parallel with the routing below and may still be running after this
    // activity has finished.
    new Thread() {
      public final void run() {
        CacheService.enqueueDownload(_activity, "DownloadPrograms");
      }
    }.start();


    // The size of the country_instance array picks the branch. Exactly one entry allows direct
    // routing, and any other count, zero included, falls to the alert at the end.
    ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(this,
        R.array.country_instance,
        android.R.layout.simple_spinner_item);

    // If there are multiple country codes...let user open the app and select CC
    if (countryAdapter.getCount() == 1) {

      // The single code is stored only on first use, and cached URLs are cleared right after it is
      // set.
      if (UserSession.getCountryCode(this) == null) {
        UserSession.setCountryCode(this, (String) countryAdapter.getItem(0));
        CoreHelper.clearCachedUrls();
      }

      Uri intentData = getIntent().getData();
      if (intentData != null) {
        new StringBuilder("getPath: ").append(intentData.getPath());
      }

      // Before we continue, lets check for QR payment
      if (intentData != null && QrPaymentRouter.route(this, intentData.toString())) {
        // When the QR router reports that it handled the link, no path checks run.
        finish();
        return;
      }


      // "/t/" must start the path, while "/mp/" below may appear anywhere in it. A path like
      // "/t/mp/x" is therefore handled here as a "/t/" link.
      if (intentData != null && intentData.getPath().startsWith("/t/")) {
        String startsUrl = context.getString(R.string.qco_startswith_url);
        // The check uses the full URL string, so the scheme and host must match the
        // qco_startswith_url resource as well as the path. On a mismatch the activity closes and
        // nothing is opened.
        if (!intentData.toString().startsWith(startsUrl)) {
          new StringBuilder("url start string does not match!: ").append(intentData.toString());
          finish();
          return;
        }

        // The wallet screen gets the untouched URL in "url_passed", and the "url_action" extra and
        // custom action mark it as coming from a link. CLEAR_TOP with NEW_TASK reuses an existing
        // instance of the screen in its task.
        Intent wibmoApp = new Intent(this, WalletActivityV2.class);
        wibmoApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        wibmoApp.setAction("BrowsableActivity");
        wibmoApp.putExtra("url_action", "yes");
        wibmoApp.putExtra("url_passed", intentData.toString());
        startActivity(wibmoApp);
        finish();
      } else if (intentData != null && intentData.getPath().indexOf("/mp/") != -1) {
        // Links containing "/mp/" are checked against the domain_to_post prefix instead of the
        // "/t/" prefix.
        String startsUrl = context.getString(R.string.domain_to_post);
        //valid url - compare here
        if (!intentData.toString().startsWith(startsUrl)) {
          new StringBuilder("url start string does not match!: ").append(intentData.toString());
          finish();
          return;
        }

        Intent wibmoApp = new Intent(this, WalletActivityV2.class);
        wibmoApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        wibmoApp.setAction("BrowsableActivity");
        wibmoApp.putExtra("url_action", "yes");
        wibmoApp.putExtra("url_passed", intentData.toString());
        startActivity(wibmoApp);
        finish();
      } else if (intentData != null && intentData.getPath().indexOf("/0/invite") != -1) {

        // Invite and registration links open their screens with no prefix check.
        Intent wibmoApp = new Intent(this, HaveInviteActivity.class);
        wibmoApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        wibmoApp.setAction("BrowsableActivity");
        wibmoApp.putExtra("url_action", "yes");
        wibmoApp.putExtra("url_passed", intentData.toString());
        startActivity(wibmoApp);
        finish();
      } else if (intentData != null && intentData.getPath().indexOf("/0/registration") != -1) {

        Intent wibmoApp = new Intent(this, RegisterPreActivity.class);
        wibmoApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        wibmoApp.setAction("BrowsableActivity");
        wibmoApp.putExtra("url_action", "yes");
        wibmoApp.putExtra("url_passed", intentData.toString());
        startActivity(wibmoApp);
        finish();
      } else if (intentData != null && intentData.getPath().indexOf("/v1/ebill/") != -1) {
        String urlString = intentData.toString();
        // Finding out the IDs
        int ofsID = urlString.indexOf("/v1/ebill/in/");
        // The ID is found in the full URL string. 13 is the length of "/v1/ebill/in/", so
        // ".../v1/ebill/in/AB12?x=1" gives "AB12?x=1", because everything after the marker is
        // kept. A "/v1/ebill/" link without "/in/" opens nothing.
        if (ofsID != -1) {
          ofsID += 13;
          String ebillID = urlString.substring(ofsID);

          Intent eBillIntent = new Intent(this, EBillActivity.class);
          eBillIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
          eBillIntent.putExtra("eBillId", ebillID);
          eBillIntent.putExtra("url_passed", intentData.toString());
          startActivity(eBillIntent);
        }

        finish();
      } else {
        // Links that match no known path just close the activity.
        finish();
      }
    } else {
      // More than one country code means the user must choose one in the app first.
      UiUtils.showAlert(this, getString(R.string.label_open_app_and_select_cc));
      startActivity(new Intent(this, MainActivity.class));
      finish();
    }

  }

}
