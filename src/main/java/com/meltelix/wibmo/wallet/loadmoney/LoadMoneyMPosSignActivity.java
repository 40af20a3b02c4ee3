/*
 * Captures the payer's handwritten signature for an mPOS load, encodes it, and passes the
 * transaction on to the receipt screen. onCreate reads the request and the earlier response from
 * the intent extras and goes to login when the request is missing; it then shows the logged-in
 * user's full name and the amount. Continue snapshots the SignatureView, shrinks it, stores it on
 * the request as Base64 PNG text, and starts LoadMoneyMPosReceiptActivity with both objects.
 * Cancel goes straight to the status screen with the earlier response, and the clear link wipes
 * the drawn path.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.SignatureView;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.core.pojo.MPosTxnReq;
import com.meltelix.wibmo.hdfc.R;

import java.io.ByteArrayOutputStream;

public class LoadMoneyMPosSignActivity extends WibmoLoggedinNonTopLevelActivity {
    private View rootView = null;
    private Context context = null;

    private MPosTxnReq txnRequest = null;
    private LoadMoneyRes loadMoneyRes = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        if (extras != null) {
            txnRequest = (MPosTxnReq) extras.getSerializable("MPosTxnReq");
            loadMoneyRes = (LoadMoneyRes) extras.getSerializable("LoadMoneyRes");
        }

        if (txnRequest == null) {
            UiUtils.goToLogin(this);
        } else {
            doOnCreatePreChecks();

            setContentView(R.layout.activity_wallet_load_money_mpos_sign);
            rootView = activityContainer;
            doOnCreatePostChecks();

            initCustomActionBar(false, true);
			
			TextView textView = (TextView) rootView.findViewById(R.id.lm_mpossign_pay_to);
			textView.setText(UserSession.getFullName(this.getActivity()));

            textView = (TextView) rootView.findViewById(R.id.lm_mpossign_amount_text);
            // The amount shown is taken from the response passed in by the previous step.
            textView.setText(loadMoneyRes.getAmount());

            Button button = (Button) rootView.findViewById(R.id.lm_continueBtn);
            UiUtils.styleButtonByType(activity, button, 'P');
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Get the signature, convert to bitmap
                    SignatureView signView = (SignatureView) rootView.findViewById(R.id.lm_mpossig_sig_value);
                    Bitmap bitmap = UiUtils.captureView(signView);
                    // Scale down so that the longer side is at most 200 pixels
                    int w = signView.getWidth();
                    int h = signView.getHeight();

                    Bitmap rbm = bitmap;
                    // The longer side is capped at 200 px and integer division keeps the aspect
                    // ratio. For example, 400x300 becomes 200x150 (200*300/400). A square 500x500
                    // takes the else branch and becomes 200x200. Views with no side over 200 keep
                    // the captured bitmap as it is.
                    if (w > h) {
                        if (w > 200) {
                            rbm = Bitmap.createScaledBitmap(bitmap, 200, (200 * h / w), false);
                        }
                    } else {
                        if (h > 200) {
                            rbm = Bitmap.createScaledBitmap(bitmap, (200 * w / h), 200, false);
                        }
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        // PNG is lossless, so Android ignores the quality value 80 for this
                        // format.
                        rbm.compress(Bitmap.CompressFormat.PNG, 80, bos);
                        bos.close();
                    } catch (Exception e) {
                        // whatever was written so far is still encoded below
                    }

                    // Keep the encoded signature and move on to the receipt screen
                    String sgndata = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
                    txnRequest.setSignData(sgndata);

                    // The extra keys "MPosTxnReq" and "LoadMoneyRes" match the ones the receipt
                    // screen reads, and that screen sends the signature on.
                    Intent intent = new Intent(LoadMoneyMPosSignActivity.this, LoadMoneyMPosReceiptActivity.class);
                    intent.putExtra("MPosTxnReq", txnRequest);
                    intent.putExtra("LoadMoneyRes", loadMoneyRes);
                    LoadMoneyMPosSignActivity.this.startActivity(intent);
                }
            });

            Button cancelBtn = (Button) rootView.findViewById(R.id.lm_mpossig_cancelBtn);
            UiUtils.styleButtonByType(activity, cancelBtn, 'N');
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel skips signing and confirming, and hands the earlier response to the
                    // status screen under the key that screen reads.
                    Intent intent = new Intent(LoadMoneyMPosSignActivity.this, LoadMoneyStatusActivity.class);
                    intent.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", loadMoneyRes);
                    startActivity(intent);
                }
            });

            final SignatureView signatureView = (SignatureView) rootView.findViewById(R.id.lm_mpossig_sig_value);
            TextView clearText = (TextView) rootView.findViewById(R.id.lm_mpossign_clear_text);
            clearText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Resetting the path alone leaves the old drawing on screen, so invalidate
                    // forces a blank redraw.
                    signatureView.path.reset();
                    signatureView.invalidate();
                }
            });

            doHouseKeeping();
            // Unlike the receipt screen, this one sets its title at the end of onCreate rather
            // than in onCreateOptionsMenu.
            setActionBarTitle(getString(com.telrovan.R.string.app_name));
            setActionBarSubTitle(getString(R.string.label_mobile_mpos));
        }
    }
}
