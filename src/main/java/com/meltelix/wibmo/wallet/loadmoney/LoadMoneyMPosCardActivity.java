/*
 * Runs the card-entry step of an mPOS load for an MPosTxnReq received as the "MPosTxnReq" intent
 * extra; without that extra it sends the user to login and builds no UI. It adds an expiry row of
 * spinners, keeps the card-number field grouped in blocks of four digits, and can fill the number
 * and expiry from a card.io scan through onActivityResult. On Charge it copies the cardholder
 * name, number and expiry into the shared txnRequest. A form-encoded POST to CoreHelper.getPostUrl
 * then runs on an io thread, and the reply is parsed into a LoadMoneyRes. A result with action 4
 * leads to the signature step with a masked card alias; any other action opens
 * LoadMoneyStatusActivity.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.util.CardScanHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.core.pojo.MPosTxnReq;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.LoadMoneyParser;

import io.card.payment.CreditCard;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class LoadMoneyMPosCardActivity extends WibmoLoggedinNonTopLevelActivity
{
    

    private View containerView = null;
    private Context context = null;
    /**
     * This request is shared between onCreate, the Charge handler and the onNext callback. It
     * arrives with the amount and description, gains card fields on Charge, and gains the
     * transaction id when the signature step is opened.
     */
    MPosTxnReq txnRequest = null;
    // Expiry month spinner gets this id, the year spinner this id + 1
    private int expiryBaseId = 1050;
    /**
     * These are cached so onActivityResult can fill them from a scan. They stay null if the extra
     * was missing or the expiry row was never added, and the scan handler checks for that.
     */
    private EditText panField = null;
    private Spinner expiryYearSpinner = null;
    private Spinner expiryMonthSpinner = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The extra is cast to MPosTxnReq as it is read; a missing key leaves txnRequest null.
            txnRequest = (MPosTxnReq)extras.getSerializable("MPosTxnReq");
        }
        
        if (txnRequest == null)
        {
            // Without a request, nothing below runs: there is no layout, no listeners and no
            // housekeeping.
            UiUtils.goToLogin(this);
        }
        else
        {

            doOnCreatePreChecks();
            // This flag on the base class is set before any showWait call in this activity.
            this.useDialogForWait = true;

            setContentView(R.layout.activity_wallet_load_money_mpos_card);
            containerView = activityContainer;
            
            TableLayout tableLayout2 = (TableLayout)containerView.findViewById(R.id.loadMoneyMPosCrdTableLayoutMiddle);
            // The expiry row is added only if the table exists in the layout. Otherwise the
            // spinner lookups just below return null.
            if (tableLayout2 != null)
            {
                FundInput expDateInput = new FundInput();
                expDateInput.setLabel("Card Expiry");
                expDateInput.setComment("Card Expiry");
                expDateInput.setType(FundInput.CARD_EXP);
                // expiryBaseId is handed to addFundInputRow, and the month and year spinners are
                // then found by that id and the next one.
                UiUtils.addFundInputRow(this, tableLayout2, expDateInput, context, expiryBaseId);
            }

            panField = (EditText)containerView.findViewById(R.id.lm_mposcrd_pan_value);
            expiryMonthSpinner = (Spinner)containerView.findViewById(expiryBaseId);
            expiryYearSpinner  = (Spinner)containerView.findViewById(expiryBaseId + 1);

            // Groups the card number digits in blocks of four
            final EditText panView = panField;
            panView.addTextChangedListener(new TextWatcher()
            {
                
                // True when the text about to be replaced is exactly one space, which is how
                // backspacing over a group separator is detected.
                private boolean deletingSpace;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) 
                {
                    String deletedText = s.subSequence(start, start+count).toString();
                    // count is the length being replaced, so a single-space deletion gives " " and
                    // anything longer or different gives false.
                    deletingSpace = " ".equals(deletedText);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) 
                {
                    // The listener is removed first because setText below would otherwise call
                    // afterTextChanged again and recurse. It is re-added at the end.
                    panView.removeTextChangedListener(this);
                    
                    int cursorPosition = panView.getSelectionStart();
                    StringBuilder builder = new StringBuilder();
                    
                    int count = 0;
                    // Non-digits, including the old spaces, are dropped, and a space goes before
                    // every fourth digit after the first. For example, "1234 56789" becomes "1234
                    // 5678 9".
                    for (int i = 0; i < s.length(); i++) 
                    {
                        if (!Character.isDigit(s.charAt(i))) 
                        {
                            continue;
                        }
                        
                        if (count % 4 == 0 && count > 0) 
                        {
                            builder.append(" ");
                        }
                        builder.append(s.charAt(i));
                        count++;
                    }

                    String textWithSpaces = builder.toString();
                    panView.setText(textWithSpaces);
                    // The cursor moves by the change in length. Typing a fifth digit into "1234"
                    // gives s = "12345" with the cursor at 5; the rebuilt "1234 5" has length 6,
                    // so the cursor goes to 6 - 5 + 5 = 6.
                    panView.setSelection(textWithSpaces.length() - s.length() + cursorPosition);

                    // Deleting a space changes no digits, so regrouping puts the space back.
                    // Stepping the cursor left by one makes the backspace move past the separator
                    // instead of appearing to do nothing.
                    if (deletingSpace) 
                    {
                        
                        int newPos =  panView.getSelectionStart() - 1;
                        panView.setSelection(newPos);
                        deletingSpace = false;
                    }
                    
                    panView.addTextChangedListener(this);
                }
                
                
            });
            
            doOnCreatePostChecks();
            
            initCustomActionBar(false, true);
            
            Button nextBtn = (Button)containerView.findViewById(R.id.lm_chargeBtn);
            UiUtils.styleButtonByType(activity, nextBtn, 'P');
            nextBtn.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    TextView nocView = (TextView)containerView.findViewById(R.id.lm_mposcrd_noc_value);
                    
                    String nameOnCard = nocView.getText().toString();
                    
                    // The cardholder name must be non-blank before the card number is even read.
                    if (nameOnCard.trim().length() == 0) 
                    {
                        UiUtils.showLongToast(context, context.getString(R.string.error_card_nuc_bad));
                    }
                    else
                    {
                        TextView panView = (TextView)containerView.findViewById(R.id.lm_mposcrd_pan_value);
                        // The grouping spaces are stripped, so "4111 1111" is sent as "41111111".
                        // Apart from that, only emptiness is checked.
                        String pan = panView.getText().toString().replaceAll(" ", "");
                        if (pan.trim().length() == 0)
                        {
                            UiUtils.showLongToast(context, context.getString(R.string.error_td_missing));
                        }
                        else
                        {
                            // These locals hide the fields of the same name and are looked up
                            // again by the same ids; getSelectedItem is cast to String.
                            Spinner expiryMonthSpinner = (Spinner)containerView.findViewById(expiryBaseId);
                            Spinner expiryYearSpinner  = (Spinner)containerView.findViewById(expiryBaseId + 1);
                            
                            String expMM   = (String)expiryMonthSpinner.getSelectedItem();
                            String expYYYY = (String)expiryYearSpinner.getSelectedItem();
                            
                            // Writing into the shared txnRequest, not a copy, is what lets onNext
                            // later read the PAN and pass the filled request to the signature
                            // step.
                            txnRequest.setNameOnCard(nameOnCard);
                            txnRequest.setPan(pan);
                            txnRequest.setExpMM(expMM);
                            txnRequest.setExpYYYY(expYYYY);
                            
                            // A final local is needed for the anonymous OnSubscribe. It points to
                            // the same object as txnRequest.
                            final MPosTxnReq req = txnRequest;
                            
                            Observable<LoadMoneyRes> task = Observable.create(new Observable.OnSubscribe<LoadMoneyRes>()
                            {
                                @Override
                                public void call(Subscriber<? super LoadMoneyRes> subscriber) 
                                {
                                    try
                                    {
                                        String postUrl = CoreHelper.getPostUrl(LoadMoneyMPosCardActivity.this);
            
                                        StringBuilder sb = new StringBuilder();
                                        // Every key and value is URL-encoded as UTF-8 and followed
                                        // by "&", so the body also ends with "&". The session
                                        // fields come from UserSession at the moment the task
                                        // runs.
                                        sb.append(URLEncoder.encode("p", "UTF-8"))               .append("=").append(URLEncoder.encode("mPosRequest", "UTF-8")).append("&");
                                        sb.append(URLEncoder.encode("uid", "UTF-8"))             .append("=").append(URLEncoder.encode(UserSession.getUserId(), "UTF-8")).append("&");
                                        sb.append(URLEncoder.encode("uToken", "UTF-8"))          .append("=").append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8")).append("&");
                                        sb.append(URLEncoder.encode("uAccessData", "UTF-8"))     .append("=").append(URLEncoder.encode(UserSession.getUserName(LoadMoneyMPosCardActivity.this), "UTF-8")).append("&");
                                        sb.append(URLEncoder.encode("uAccessDataType", "UTF-8")) .append("=").append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8")).append("&");
                                        
                                        DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(LoadMoneyMPosCardActivity.this);

                                        // The four GPS fields are sent only when DeviceInfo2
                                        // reports a gpsTime above zero; otherwise they are left
                                        // out entirely.
                                        if (deviceInfo.gpsTime > 0)
                                        {
                                            sb.append(URLEncoder.encode("gps_lat", "UTF-8"))      .append("=").append(URLEncoder.encode("" + deviceInfo.latitude, "UTF-8"))      .append("&");
                                            sb.append(URLEncoder.encode("gps_lon", "UTF-8"))      .append("=").append(URLEncoder.encode("" + deviceInfo.longitude, "UTF-8"))     .append("&");
                                            sb.append(URLEncoder.encode("gps_accuracy", "UTF-8")) .append("=").append(URLEncoder.encode("" + deviceInfo.accuracy, "UTF-8"))      .append("&");
                                            sb.append(URLEncoder.encode("gps_date", "UTF-8"))     .append("=").append(URLEncoder.encode("" + deviceInfo.gpsTime, "UTF-8"))      .append("&");
                                        }

                                        sb.append(URLEncoder.encode("amount", "UTF-8"))      .append("=").append(URLEncoder.encode(req.getAmount(), "UTF-8"))      .append("&");
                                        sb.append(URLEncoder.encode("trans_desc", "UTF-8"))  .append("=").append(URLEncoder.encode(req.getTransDesc(), "UTF-8"))   .append("&");
                                        sb.append(URLEncoder.encode("chName", "UTF-8"))      .append("=").append(URLEncoder.encode(req.getNameOnCard(), "UTF-8"))  .append("&");
                                        sb.append(URLEncoder.encode("pan", "UTF-8"))         .append("=").append(URLEncoder.encode(req.getPan(), "UTF-8"))         .append("&");
                                        // The year text is followed by the month text, so the
                                        // value is in yyyymm form only when the month entry is two
                                        // digits.
                                        sb.append(URLEncoder.encode("expyyyymm", "UTF-8"))   .append("=").append(URLEncoder.encode(req.getExpYYYY() + req.getExpMM(), "UTF-8"))                                                                                             .append("&");
                                        
                                        byte[] postData = sb.toString().getBytes("utf-8");
                                        
                                        // postData is the UTF-8 bytes of the whole form string;
                                        // the false flag is passed to ServiceApiClient.postRequest
                                        // unchanged.
                                        String response = ServiceApiClient.postRequest(postUrl, postData, false);
                                    
                                        // A null response becomes an IOException. The catch below
                                        // turns it into onError, so UiUtils.handleError reports
                                        // it.
                                        if (response == null)
                                        {
                                            throw new IOException("Unable to get acount details!");
                                        }
                                    
                                        // The reply is first split into a key/value map, and
                                        // LoadMoneyParser then builds the LoadMoneyRes from that
                                        // map.
                                        java.util.Map<String, String> respProps = ServiceApiClient.parseProperties(response);
                                        LoadMoneyRes lmRes = LoadMoneyParser.parseLoadMoneyRes(respProps);
                                        subscriber.onNext(lmRes);
                                    } 
                                    catch (Throwable e) 
                                    {
                                        // Every failure, from encoding, network or parsing, ends
                                        // here and reaches the observer's onError on the main
                                        // thread.
                                        subscriber.onError(e);
                                    }
                                    finally
                                    {
                                        // onCompleted always follows, and the observer ignores it;
                                        // the wait indicator is cleared only in onNext and
                                        // onError.
                                        subscriber.onCompleted();
                                    }
                                }
                                
                             });
                            
                            
                            // The wait indicator is turned on before the request starts.
                            showWait(true);
                            // The network call runs on the io scheduler, and the result is handled
                            // on the main thread so screens can be started.
                            Subscription subscription = task
                               .subscribeOn(Schedulers.io())
                               .observeOn(AndroidSchedulers.mainThread())
                               .subscribe(new Observer<LoadMoneyRes>() 
                               {
                                   @Override
                                   public void onCompleted() 
                                   {
                                    
                                   }

                                   @Override
                                   public void onError(Throwable e) 
                                   {
                                       showWait(false);
                                       UiUtils.handleError(LoadMoneyMPosCardActivity.this, e, true);
                                   }

                                   @Override
                                   public void onNext(LoadMoneyRes lmRes)
                                   {
                                       showWait(false);
                                       // Only action 4 continues to the signature step; every
                                       // other action value goes to the status screen, passing the
                                       // result under the key
                                       // "wibmo.wallet.loadmoney.LoadMoneyRes".
                                       if (lmRes.getAction() != 4)
                                       {
                                           Intent i = new Intent(LoadMoneyMPosCardActivity.this, LoadMoneyStatusActivity.class);
                                           i.putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", lmRes);
                                           startActivity(i);
                                       }
                                       else
                                       {
                                           // The server's reference becomes the request's
                                           // transaction id before the signature step opens.
                                           txnRequest.setTxnId(lmRes.getRef());
                                           int len = txnRequest.getPan().length();
                                           // The alias keeps only the last four digits; a PAN of
                                           // "4111111111111111" gives "Card .. 1111".
                                           String card = "Card .. " + txnRequest.getPan().substring(len - 4);
                                           lmRes.setAliasName(card);
                                           UiUtils.openMPosSign(LoadMoneyMPosCardActivity.this, txnRequest, lmRes);
                                       }
                                   }
                               });
                            // The subscription is added to the inherited compositeSubscription,
                            // like the one in the bill screen.
                            compositeSubscription.add(subscription);
                        }
                    }
                }
            });
            
            Button cancelBtn = (Button)containerView.findViewById(R.id.lm_mposcrd_cancelBtn);
            UiUtils.styleButtonByType(activity, cancelBtn, 'N');
            cancelBtn.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel calls UiUtils.showQr; it does not finish this activity or clear the
                    // entered card data.
                    UiUtils.showQr(LoadMoneyMPosCardActivity.this);
                }
            });

            doHouseKeeping();
        }

    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // This menu is inflated here to add the scan item, and the base class's
        // onCreateOptionsMenu is not called.
        getMenuInflater().inflate(R.menu.account_activity_withscan, menu);
        setActionBarTitle(getString(com.telrovan.R.string.app_name));
        setActionBarSubTitle(getString(R.string.label_mobile_mpos));
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean isHandled = false;

        if (item.getItemId() == android.R.id.home)
        {
            UiUtils.openLoadMoneyWithAmount(this, true, 0L);
            isHandled = true;
        }
        else
        {
            // The scan is started with request code 10, which onActivityResult checks. Control
            // then still falls through to CoreHelper.handleMenuItem and the base class, which
            // decide the return value.
            if (item.getItemId() == R.id.menu_scan)
            {
                CardScanHelper.startScan(this, 10);
            }
            
            isHandled = CoreHelper.handleMenuItem(item, this);            
            if (!isHandled)
            {
                isHandled = super.onOptionsItemSelected(item);
            }
        }

        return isHandled;
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only results from request code 10 that carry the card.io scan extra are handled; a
        // cancelled scan without data is ignored.
        if (requestCode == 10 && data != null && data.hasExtra("io.card.payment.scanResult")) 
        {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
            
            if (panField != null)
            {
                // setText triggers the grouping watcher, so a scanned number appears in blocks of
                // four.
                panField.setText(scanResult.cardNumber);
            }

            // The expiry spinners are left unchanged unless the scan reports a valid expiry.
            if (scanResult.isExpiryValid())
            {
                String expiryMonth = null;
                // The month is zero-padded to match the two-digit spinner entries: 7 becomes "07",
                // while 12 stays "12".
                if (scanResult.expiryMonth > 9)
                {
                    expiryMonth = scanResult.expiryMonth + "";
                }
                else
                {
                    expiryMonth = "0" + scanResult.expiryMonth;
                }
                
                // The year is used as a plain number string, compared as-is with the year
                // spinner's entries.
                String expiryYear = scanResult.expiryYear + "";
                
                if (expiryMonthSpinner != null)
                {
                    SpinnerAdapter adapter = expiryMonthSpinner.getAdapter();
                    int index = 0;
                    // The search does not stop early, so the last matching entry wins. If nothing
                    // matches, index stays 0 and the first entry is selected.
                    for (int cnt = 0; cnt < adapter.getCount(); cnt++) 
                    {
                        String text = (String)adapter.getItem(cnt);
                        if (text.equals(expiryMonth))
                        {
                            index = cnt;
                        }
                    }
                    expiryMonthSpinner.setSelection(index);
                }
                
                if (expiryYearSpinner != null)
                {
                    SpinnerAdapter adapter = expiryYearSpinner.getAdapter();
                    int index = 0;
                    // The year uses the same search; a scanned year outside the spinner's range
                    // leaves the first year selected.
                    for (int cnt = 0; cnt < adapter.getCount(); cnt++) 
                    {
                        String text = (String)adapter.getItem(cnt);
                        if (text.equals(expiryYear))
                        {
                            index = cnt;
                        }
                    }
                    expiryYearSpinner.setSelection(index);
                }
            }
        }
    }

    
}
