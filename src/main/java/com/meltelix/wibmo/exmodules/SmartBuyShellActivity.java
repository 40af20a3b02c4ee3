/*
 * Shell activity that loads the URL passed in the "service_url" intent extra into the inherited
 * webView.
 */
package com.meltelix.wibmo.exmodules;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;

public class SmartBuyShellActivity extends GenericIAPShellActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * When there are no extras or no service_url, it shows a long toast and finishes; otherwise it
     * loads the URL with loadUrl.
     */
    @Override
    public void postInWebView() {
        String serviceUrl = null;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            serviceUrl = extras.getString("service_url");
        }

        if (serviceUrl == null) {
            UiUtils.showLongToast(this, getString(R.string.url_was_null));
            this.finish();
        } else {
            webView.loadUrl(serviceUrl);
        }
    }
}
