/*
 * Turns an amount, a description and an optional bill number into QR image data through
 * EBillApi.createWibmoECard, then shows it with UiUtils.showQrCode. The API call runs on an RxJava
 * io thread, and the result comes back on the Android main thread. While the call is pending a
 * wait indicator is shown, and it is cleared on both success and error. The task's subscription is
 * added to the inherited compositeSubscription. Cancel, Home and the other menu items route the
 * same way as the amount screen.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.EBillApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class LoadMoneyMPosBillActivity extends WibmoLoggedinNonTopLevelActivity
{
    

    private View containerView = null;
    /**
     * These two fields have package access, unlike containerView. amount is replaced on each Next
     * click.
     */
    String amount = null;
    Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // context is set before doOnCreatePreChecks here, so it is already available if the
        // pre-checks trigger anything that reads it.
        context = this;
        doOnCreatePreChecks();

        setContentView(R.layout.activity_wallet_load_money_mposbill);
        containerView = activityContainer;
        doOnCreatePostChecks();
        
        initCustomActionBar(false, true);
        
        Button nextBtn = (Button)containerView.findViewById(R.id.lm_mqrbBtn);
        UiUtils.styleButtonByType(activity, nextBtn, 'P');
        nextBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                TextView amountView = (TextView)containerView.findViewById(R.id.lm_mkqr_amount_value);
                // The amount is read fresh on each click; a blank amount stops the flow with a
                // toast, and nothing else is validated.
                amount = amountView.getText().toString();
                
                if (amount.trim().length() == 0) 
                {
                    UiUtils.showLongToast(context, context.getString(R.string.error_amount_missing));
                }
                else
                {
                    TextView tdView = (TextView)containerView.findViewById(R.id.lm_mkqr_td_value);
                    String td = tdView.getText().toString();
                    // An empty description is ignored without a message
                    if (td.trim().length() != 0)
                    {
                        TextView billNoView = (TextView)containerView.findViewById(R.id.lm_mkqr_billno_value);
                        String billNo = billNoView.getText().toString();
                        // A blank bill number is not an error; it is sent as the literal "NA". For
                        // example, amount "200", description "rent" and an empty bill field call
                        // createWibmoECard(context, "200", "rent", "NA").
                        if (billNo.trim().length() == 0)
                        {
                            billNo = "NA";
                        }
                        try
                        {
                            // Final copies are taken for the anonymous classes. They also fix the
                            // values at click time, so a later click that reassigns the amount
                            // field cannot change the text used by this request's success message.
                            final String amountText = amount;
                            final String billNoText = billNo;
                            // Observable.create does no work yet; the EBillApi call runs only when
                            // subscribe is called below, and once for each subscription.
                            Observable<String> task = Observable.create(new Observable.OnSubscribe<String>()
                            {
                                @Override
                                public void call(Subscriber<? super String> subscriber) 
                                {
                                    try 
                                    {
                                        String imageData = EBillApi.createWibmoECard(context, amountText, td, billNoText);
                                        // The single String emitted here reaches onNext as the QR
                                        // image data.
                                        subscriber.onNext(imageData);
                                    } 
                                    catch (Throwable e) 
                                    {
                                        // Any Throwable from the API, including runtime errors,
                                        // goes to onError, so the failure reaches
                                        // UiUtils.handleError instead of escaping the io thread.
                                        subscriber.onError(e);
                                    }
                                    finally
                                    {
                                        // onCompleted runs in finally after either outcome. The
                                        // observer's onCompleted is empty, so all the UI work
                                        // happens in onNext and onError.
                                        subscriber.onCompleted();
                                    }
                                }
                                
                             });
                            
                            
                            // The wait indicator is turned on before subscribing; each terminal
                            // path below turns it off again.
                            showWait(true);
                            // subscribeOn(io) keeps the API call off the UI thread, and
                            // observeOn(mainThread) makes it safe for the callbacks to touch views
                            // and start screens.
                            Subscription subscription = task
                               .subscribeOn(Schedulers.io())
                               .observeOn(AndroidSchedulers.mainThread())
                               .subscribe(new Observer<String>() 
                               {
                                   @Override
                                   public void onCompleted() 
                                   {
                                    
                                   }

                                   @Override
                                   public void onError(Throwable e) 
                                   {
                                       showWait(false);
                                       // The true flag is passed through to UiUtils.handleError
                                       // unchanged.
                                       UiUtils.handleError(LoadMoneyMPosBillActivity.this, e, true);
                                   }

                                   @Override
                                   public void onNext(String imageData)
                                   {
                                       showWait(false);
                                       // The caption is the label text with the captured amount
                                       // appended; for an amount of "200" it is the label followed
                                       // by "200".
                                       UiUtils.showQrCode(LoadMoneyMPosBillActivity.this, imageData, getString(R.string.label_qr_mpos_bill), getString(R.string.label_your_mpos_bill) + amountText);
                                   }
                               });
                            // The subscription is kept in the inherited compositeSubscription,
                            // next to any others the base class tracks.
                            compositeSubscription.add(subscription);
                        } 
                        catch (Exception e) 
                        {
                            UiUtils.showLongToast(context, getString(R.string.we_had_an_error));
                        }
                    }
                }
            }
        });
        
        Button cancelBtn = (Button)containerView.findViewById(R.id.lm_mqrb_cancelBtn);
        UiUtils.styleButtonByType(activity, cancelBtn, 'N');
        cancelBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                // Cancel does not close this screen itself; it calls UiUtils.showQr.
                UiUtils.showQr(LoadMoneyMPosBillActivity.this);
            }
        });

        doHouseKeeping();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Unlike the amount screen, both the title and the subtitle come from this app's R.
        setActionBarTitle(getString(R.string.label_add_money));
        setActionBarSubTitle(getString(R.string.label_make_bill));
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean isHandled = false;

        if (item.getItemId() == android.R.id.home)
        {
            // Home leaves through openLoadMoneyWithAmount with a 0L amount rather than finishing
            // the activity.
            UiUtils.openLoadMoneyWithAmount(this, true, 0L);
            isHandled = true;
        }
        else
        {
            isHandled = CoreHelper.handleMenuItem(item, this);
            if (!isHandled)
            {
                isHandled = super.onOptionsItemSelected(item);
            }
        }

        return isHandled;
    }

    
}
