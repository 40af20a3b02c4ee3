/*
 * Shows the outcome of a card-network QR payment from an MVisaSecureFundsReqRes passed as an
 * intent extra, and finishes at once when it is absent. On the first build of the layout it
 * records a transaction event and picks the seal, result code and sound from the response code. It
 * also chooses the network logo from the transaction description, fills in the amount and
 * reference fields, and marks the history caches for refresh. Back sets the activity result again
 * from the same response code before closing.
 */
package com.meltelix.wibmo.wallet.mvisa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.ui.ProfilePhotoHelper;
import com.meltelix.wibmo.core.android.util.SoundPlayer;
import com.meltelix.wibmo.core.pojo.MVisaSecureFundsReqRes;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

import java.util.Date;
import java.util.HashMap;

/**
 * Represents the status of a payment transaction using MasterCard/MVisa QR code.
 */
public class MVisaStatusActivity extends WibmoLoggedinNonTopLevelActivity {

    /**
     * Read from the "MVisaSecureFundsReqRes" extra; the screen cannot be shown without it.
     */
    private MVisaSecureFundsReqRes secureFundsResponse = null;
    private LinearLayout mainDataLayout;
    private LinearLayout buttonsLayout;
    private TableLayout moreDataTable;
    private RelativeLayout mainView;
    private View footerFailedView;
    /**
     * Both merchant values come from extras and are copied into the event's extra data, not shown
     * on screen.
     */
    private String merchantId;
    private String merchantType;
    private ImageView cardLogoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pre-checks run before the extras are read, and post-checks only after the layout is set.
        doOnCreatePreChecks();

        // Getting data from intent, so that we can retrieve it later...
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            secureFundsResponse = (MVisaSecureFundsReqRes) extras.getSerializable("MVisaSecureFundsReqRes");
            merchantId = extras.getString("merchantID");
            merchantType = extras.getString("merchantType");
        }

        // Without a response the activity finishes before any layout is inflated, so the view
        // fields stay null.
        if (secureFundsResponse == null) {
            finish();
        } else {
            setContentView(R.layout.activity_wallet_mvisa_status);

            doOnCreatePostChecks();
            initCustomActionBar(false, true);


            mainDataLayout = (LinearLayout) findViewById(R.id.sm_status_main_data);
            buttonsLayout = (LinearLayout) findViewById(R.id.sm_status_ll_btn);
            moreDataTable = (TableLayout) findViewById(R.id.sm_status_tablelayout_more_data);
            mainView = (RelativeLayout) findViewById(R.id.sm_status_main_view);
            cardLogoView = (ImageView) findViewById(R.id.cardLogo);
            footerFailedView = (View) findViewById(R.id.footer_failed);
            doHouseKeeping();

            if (moreDataTable != null) {

                // The table's tag marks the layout as filled; "Done" is set at the end, so the
                // event, the sound and the cache flags happen at most once per inflated table.
                if (moreDataTable.getTag() == null) {
                    Context ctx = getApplicationContext();
                    ImageView statusImageImg = (ImageView) mainDataLayout.findViewById(R.id.sm_status_image);
                    // The event records the amount, currency, transaction id and merchant name for
                    // the background event service, with status set below.
                    WibmoEvent wibmoEvent = new WibmoEvent();
                    wibmoEvent.setEventType(WibmoEvent.TYPE_TXN);
                    wibmoEvent.setDateTime(new Date());
                    wibmoEvent.setAmount(secureFundsResponse.getTxnAmount());
                    wibmoEvent.setFormattedAmount(secureFundsResponse.getTxnAmountFormatted());
                    wibmoEvent.setCurrency(UserSession.getWalletIdValue());
                    wibmoEvent.setTxnId(secureFundsResponse.getPcIapTxnId());
                    wibmoEvent.setMerchantName(secureFundsResponse.getMerchantName());
                    HashMap<String, Object> extraDataStore = new HashMap<String, Object>(2);
                    extraDataStore.put("merchantID", merchantId);
                    extraDataStore.put("merchantType", merchantType);
                    wibmoEvent.setExtraData(extraDataStore);
                    // Only the exact code "000" counts as success; any other value, null included,
                    // shows the failed footer and seal and returns RESULT_CANCELED.
                    if (!"000".equals(secureFundsResponse.getResCode())) {
                        footerFailedView.setVisibility(View.VISIBLE);
                        statusImageImg.setImageBitmap(UiUtils.decodeSampledBitmap(this, getResources(), R.drawable.failed_seal));
                        wibmoEvent.setStatus("Failed");
                        setResult(Activity.RESULT_CANCELED);
                    } else {

                        footerFailedView.setVisibility(View.GONE);
                        statusImageImg.setImageBitmap(UiUtils.decodeSampledBitmap(this, getResources(), R.drawable.paid_seal));
                        // The paid seal is tinted only under one named theme; other themes keep
                        // the drawable's own colours.
                        if ("FEDERAL".equals(ThemeHelper.getCurrentTheme())) {
                            statusImageImg.setColorFilter(Color.argb(255, 122, 175, 141));
                        }
                        wibmoEvent.setStatus("Pass");
                        setResult(Activity.RESULT_OK);
                        SoundPlayer.playSound(getApplicationContext(), SoundPlayer.txnCompleteSound);
                    }
                    // Queued only after the status is set, under the "CARD-QR-TXN" type.
                    WibmoEventService.enqueueEvent(getApplicationContext(), "CARD-QR-TXN", wibmoEvent);
                    TextView statusTitle = ((TextView) mainDataLayout.findViewById(R.id.sm_status_title));
                    statusTitle.setText(getString(R.string.label_mvisa_txn));

                    TextView statusUasId = ((TextView) mainDataLayout.findViewById(R.id.sm_status_to));
                    statusUasId.setText(secureFundsResponse.getMerchantName());


                    ((TextView) mainDataLayout.findViewById(R.id.sm_status_uas)).setText("( " + secureFundsResponse.getMvisaQRData().merchantId + " )");

                    // Substrings are checked in order and are case-sensitive, so a description
                    // containing both "MVISA" and "Rupay" gets the first logo. The final branch
                    // reuses that same logo for any unmatched text.
                    if(secureFundsResponse.getTxnDesc().contains("MVISA")){
                        cardLogoView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                                (getActivity(), R.drawable.mvisa_big, UiUtils.dpToPx(getActivity(), 25)));
                    } else {
                        if(secureFundsResponse.getTxnDesc().contains("MasterPass")){
                            cardLogoView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                                    (getActivity(), R.drawable.masterpass_big, UiUtils.dpToPx(getActivity(), 25)));

                        } else if(secureFundsResponse.getTxnDesc().contains("Rupay")){
                            cardLogoView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                                    (getActivity(), R.drawable.rupay_big, UiUtils.dpToPx(getActivity(), 25)));

                        } else {
                            cardLogoView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                                    (getActivity(), R.drawable.mvisa_big, UiUtils.dpToPx(getActivity(), 25)));

                        }
                    }



                    ((TextView) mainDataLayout.findViewById(R.id.sm_status_amt_value)).setText(getActivity().getString(R.string.currency_rs_symbol) + " " + secureFundsResponse.getTxnAmountFormatted());
                    ((TextView) mainDataLayout.findViewById(R.id.sm_status_on_value)).setText(secureFundsResponse.getTxnTime());
                    ((TextView) mainDataLayout.findViewById(R.id.sm_status_ref_value)).setText(secureFundsResponse.getPcIapTxnId());
                    ((TextView) mainDataLayout.findViewById(R.id.sm_status_mref_value)).setText(secureFundsResponse.getMerchantTxnId());

                    // The result was already set above, so closing with this button returns it to
                    // the caller unchanged.
                    Button btnOk = (Button) buttonsLayout.findViewById(R.id.sm_status_btnOkay);
                    UiUtils.styleButton(activity, btnOk);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                    moreDataTable.setTag("Done");

                    // Both flags are set so the history view reloads and includes this
                    // transaction.
                    UserSession.setHistoryCacheFresh(true);
                    UserSession.setRefreshHistory(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes without touching the result, leaving the value set in onCreate.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Sets the result again from the same "000" rule as onCreate, so back returns the same
        // outcome.
        if (!"000".equals(secureFundsResponse.getResCode())) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }
}
