/*
 * Logged-in screen offering two ways to reach MVisaMerchantAmountActivity: the OK menu item sends
 * the typed merchant id, and the scan button starts ScanReader for QR codes only. A scan result
 * comes back through onActivityResult. There it is trimmed and parsed by MVisaQRDataParser, and
 * both the merchant id and the parsed CardNetworkQRData are passed on. Each path starts the amount
 * screen under request code 103; results for any other request code are ignored here.
 */
package com.meltelix.wibmo.wallet.mvisa;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.scan.ScanReader;
import com.meltelix.wibmo.core.android.scan.ScanResult;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

import java.util.Collections;

//------------------------------------------------------- 
public class MVisaMerchantHomeActivity extends WibmoLoggedinTopLevelActivity 
//------------------------------------------------------- 
{

    //------------------------------------------------------- 
    @Override protected void onCreate(Bundle savedInstanceState) 
    //------------------------------------------------------- 
    {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        
        setContentView(R.layout.activity_wallet_mvisa_home);
        doOnCreatePostChecks();

        super.initCustomActionBar(true, false);
        
        findViewById(R.id.scan_qrcode).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The scanner reports back under ScanReader.REQUEST_CODE, which onActivityResult
                // handles.
                ScanReader scanIntegrator = new ScanReader(MVisaMerchantHomeActivity.this);

                // Targeting QR Codes with this
                scanIntegrator.initiateScan(Collections.singleton("QR_CODE"));
            }
        });

        doHouseKeeping();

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
        boolean         result      = true;
        if (item.getItemId() == R.id.menu_ok) 
        {
            final String  merchantId  = ((EditText)findViewById(R.id.mvisa_merchant_id)).getText().toString();
            // Only emptiness is checked here; unlike the key enter fragment there is no length or
            // card network check, and the untrimmed text is what gets sent.
            if (merchantId.trim().isEmpty())
            {
                UiUtils.showErrorToast(this, getString(R.string.error_no_mvisa_merchant_id));
            }
            else
            {
                Intent intent = new Intent(activity, MVisaMerchantAmountActivity.class);
                intent.putExtra("qrMerchantId", merchantId);
                activity.startActivityForResult(intent, 103);
            }
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;  
    }
    
    //--------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    //--------------------------------------------------------------------------------
    {
        // Request code used by the scanner
        if (requestCode == ScanReader.REQUEST_CODE) 
        {
            ScanResult scanResult = ScanReader.parseResult(requestCode, resultCode, intent);

            // A null result or null content is treated as a cancelled scan and shows a toast
            // instead.
            if (scanResult != null  && scanResult.content != null)
            {
                new StringBuilder("scanResult: ").append(scanResult.content).toString();
                new StringBuilder("FormatName: ").append(scanResult.formatName).toString();
                
                String resultContent = scanResult.content.trim();
                try
                {
                    // Any Throwable from parsing or from starting the next screen is reported to
                    // Bugsnag and shown as a bad QR code toast, leaving the user on this screen.
                    CardNetworkQRData cardNetworkQRData = MVisaQRDataParser.parse(resultContent, getActivity());
                    
                    Intent intent1 = new Intent(activity, MVisaMerchantAmountActivity.class);
                    intent1.putExtra("qrMerchantId", cardNetworkQRData.merchantId);
                    // The whole parsed object travels as a Serializable extra next to the merchant
                    // id.
                    intent1.putExtra("CardNetworkQRData", cardNetworkQRData);                   
                    
                    
                    activity.startActivityForResult(intent1, 103);
                }
                catch(Throwable t)
                {
                    Bugsnag.notify(t);
                    UiUtils.showErrorToast(activity, getString(R.string.error_bad_mvisa_qrcode));             
                }
            }
            else 
            {
                UiUtils.showLongToast(this, getString(R.string.label_scan_cancelled));
            }
        }
    }   
    
}
