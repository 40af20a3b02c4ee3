/*
 * Collects a load amount and a transaction description for a mobile mPOS load, then passes them on
 * as an MPosTxnReq through UiUtils.openMPosCard. Clicking Next checks both fields and either shows
 * an error toast or builds the request. Cancel goes to UiUtils.showQr. The Home item goes to
 * UiUtils.openLoadMoneyWithAmount. Any other menu item is tried with CoreHelper.handleMenuItem
 * first and then with the base class.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.pojo.MPosTxnReq;
import com.meltelix.wibmo.hdfc.R;

public class LoadMoneyMPosAmtActivity extends WibmoLoggedinNonTopLevelActivity
{
    

    /**
     * Set once in onCreate from the base class's activityContainer; every findViewById in the
     * click handlers searches this view.
     */
    private View containerView = null;
    /**
     * Overwritten on every Next click with the raw field text, untrimmed.
     */
    private String amount = null;
    /**
     * Holds this activity, so the anonymous listeners can use it to build toasts and read string
     * resources.
     */
    private Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The pre-checks run before the layout is set, and containerView is read from
        // activityContainer only after setContentView. Keeping this order means the views looked
        // up below exist.
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        context = this;

        setContentView(R.layout.activity_wallet_load_money_mpos_amt);
        containerView = activityContainer;
        doOnCreatePostChecks();
        
        initCustomActionBar(false, true);
        
        Button nextBtn = (Button)containerView.findViewById(R.id.lm_nextBtn);
        // The type letters 'P' and 'N' go to UiUtils.styleButtonByType unchanged; Next gets 'P'
        // and Cancel gets 'N'.
        UiUtils.styleButtonByType(activity, nextBtn, 'P');
        nextBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                // The views are looked up inside the click, so each press reads what is in the
                // fields at that moment.
                TextView amountView = (TextView)containerView.findViewById(R.id.lm_mposamt_amount_value);
                amount = amountView.getText().toString();
                
                // Only blank text is rejected; nothing checks that the amount is a number. The
                // untrimmed value goes into the request, so " 50 " is sent as " 50 ".
                if (amount.trim().length() == 0) 
                {
                    UiUtils.showLongToast(context, context.getString(R.string.error_amount_missing));
                }
                else
                {
                    // The description is checked only after the amount passes, so at most one
                    // error toast appears per click.
                    TextView tdView = (TextView)containerView.findViewById(R.id.lm_mposamt_td_value);
                    String td = tdView.getText().toString();
                    if (td.trim().length() == 0)
                    {
                        UiUtils.showLongToast(context, context.getString(R.string.error_td_missing));
                    }
                    else
                    {
                        // A new request is built on every valid click, so earlier attempts leave
                        // no state behind.
                        MPosTxnReq request = new MPosTxnReq();
                        request.setAmount(amount);
                        request.setTransDesc(td);
                        
                        UiUtils.openMPosCard(LoadMoneyMPosAmtActivity.this, request);
                    }
                }
            }
        });
        
        Button cancelBtn = (Button)containerView.findViewById(R.id.lm_mposamt_cancelBtn);
        UiUtils.styleButtonByType(activity, cancelBtn, 'N');
        cancelBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                UiUtils.showQr(LoadMoneyMPosAmtActivity.this);
            }
        });

        doHouseKeeping();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The title comes from com.telrovan.R, while the subtitle comes from this app's own R.
        setActionBarTitle(getString(com.telrovan.R.string.app_name));
        setActionBarSubTitle(getString(R.string.label_mobile_mpos));
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean isHandled = false;

        // Home does not pop the back stack; it calls openLoadMoneyWithAmount with true and an
        // amount of 0L.
        if (item.getItemId() == android.R.id.home)
        {
            UiUtils.openLoadMoneyWithAmount(this, true, 0L);
            isHandled = true;
        }
        else
        {
            // Items not handled by CoreHelper.handleMenuItem fall back to the base class, and its
            // answer is returned.
            isHandled = CoreHelper.handleMenuItem(item, this);
            if (!isHandled)
            {
                isHandled = super.onOptionsItemSelected(item);
            }
        }

        return isHandled;
    }

    
}
