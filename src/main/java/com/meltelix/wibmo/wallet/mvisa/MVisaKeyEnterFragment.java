/*
 * Lets the user type a merchant id by hand and, once it passes validation, opens
 * MVisaMerchantAmountActivity with it as the "qrMerchantId" extra. Validation needs a trimmed id
 * of at least eight characters that CardNetwork classifies as a Visa or Mastercard key; any
 * failure shows the same error toast and the user stays on the screen. The Continue button and the
 * keyboard Send action run identical checks. The host activity, not this fragment, receives the
 * result under request code 103. The QR type logos shown on the screen follow remote config flags.
 */
package com.meltelix.wibmo.wallet.mvisa;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;


//------------------------------------------------------- 
public class MVisaKeyEnterFragment extends Fragment
//------------------------------------------------------- 
{
    /**
     * Kept as a field so the click and editor listeners can look up the merchant id field after
     * onCreateView has returned.
     */
    private View    rootView    = null;
    private Context     appContext = null;   
    
    //--------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    //--------------------------------------------------------------------------------------
    {
        super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = this.getActivity();
        appContext  = activity.getApplicationContext();
        
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        rootView    = inflater.inflate( R.layout.fragment_mvisa_key_enter, container, false);
        
        TextView contButton = (TextView) rootView.findViewById(R.id.main_btnContinue);

        contButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Trimmed first, so input made only of spaces counts as empty.
                String mvisaMerchantIdV = ((EditText) rootView.findViewById(R.id.mvisa_merchant_id)).getText().toString().trim();

                if (mvisaMerchantIdV.isEmpty())
                {
                    UiUtils.showErrorToast(getActivity(),getString(R.string.error_bad_qr_merchantid)); 
                    return;
                }
                
                // For example "1234567" (7 characters) is rejected here, while an 8-character id
                // goes on to the card type check.
                if (mvisaMerchantIdV.length() < 8 )
                {
                    UiUtils.showErrorToast(getActivity(),getString(R.string.error_bad_qr_merchantid)); 
                    return;
                }
                
                // A null result and any type other than the two accepted network keys below both
                // end in the same error toast.
                String cardType  = CardNetwork.getCardType(mvisaMerchantIdV);
                if (cardType == null)
                {
                    UiUtils.showErrorToast(getActivity(),getString(R.string.error_bad_qr_merchantid));    
                    return;
                }
                
                if (!cardType.equals("w.ds.pt.card_visa") && !cardType.equals("w.ds.pt.card_mastercard"))
                {
                    UiUtils.showErrorToast(getActivity(),getString(R.string.error_bad_qr_merchantid));    
                    return;                 
                }

                
                Intent intent = new Intent(getActivity(), MVisaMerchantAmountActivity.class);
                intent.putExtra("qrMerchantId", mvisaMerchantIdV);
                // Started on the host activity, so the host's onActivityResult receives request
                // code 103, not this fragment.
                getActivity().startActivityForResult(intent, 103);
            }
        });

        UiUtils.styleButton(activity, contButton);

        EditText eText = (EditText) rootView.findViewById(R.id.mvisa_merchant_id);
        eText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                // Only the Send action is handled; returning true consumes it even after an error
                // so no further default handling runs, while false lets other actions proceed
                // normally.
                if (actionId == EditorInfo.IME_ACTION_SEND) 
                {
                    String mvisaMerchantIdV = ((EditText) rootView.findViewById(R.id.mvisa_merchant_id)).getText().toString().trim();

                    if (mvisaMerchantIdV.isEmpty())
                    {
                        UiUtils.showErrorToast(getActivity(),getString(R.string.error_bad_qr_merchantid));    
                        return true;
                    }
                    else if (mvisaMerchantIdV.length() < 8 )
                    {
                        UiUtils.showErrorToast(getActivity(),getString(R.string.error_bad_qr_merchantid));    
                        return true;
                    }
                    else
                    {
                        // Mirrors the button's checks step by step; any change to the validation
                        // has to be made in both listeners.
                        String cardType  = CardNetwork.getCardType(mvisaMerchantIdV);
                        if (cardType == null)
                        {
                            UiUtils.showErrorToast(getActivity(),getString(R.string.error_bad_qr_merchantid));    
                            return true;
                        }
                        
                        if (!cardType.equals("w.ds.pt.card_visa") && !cardType.equals("w.ds.pt.card_mastercard"))
                        {
                            UiUtils.showErrorToast(getActivity(),getString(R.string.error_bad_qr_merchantid));    
                            return true;                    
                        }

                        Intent intent = new Intent(getActivity(), MVisaMerchantAmountActivity.class);
                        intent.putExtra("qrMerchantId", mvisaMerchantIdV);
                        getActivity().startActivityForResult(intent, 103);
                        return true;
                    }
                }
                return false;
            }
        });

        
        ImageView   mvisaQrLogo = null;
        ImageView   mpQrLogo = null;
        ImageView   rpQrLogo = null;
        
        mvisaQrLogo = (ImageView)rootView.findViewById(R.id.qrTypeLogoMVisa);
        mpQrLogo    = (ImageView)rootView.findViewById(R.id.qrTypeLogoMasterpass);
        rpQrLogo    = (ImageView)rootView.findViewById(R.id.qrTypeLogoRupay);               

        // Flags are read once, when the view is created, so a later flag change shows only after
        // the view is created again.
        if (RemoteConfigFlags.isMvisaDisabled())
        {
            mvisaQrLogo.setVisibility(View.GONE);
        }
        else
        {
            mvisaQrLogo.setVisibility(View.VISIBLE);        
        }
        
        if (!RemoteConfigFlags.isMastercardQrEnabled())
        {
            mpQrLogo.setVisibility(View.GONE);
        }
        else
        {
            mpQrLogo.setVisibility(View.VISIBLE);       
        }
        
        // The RuPay logo is hidden regardless of any flag.
        rpQrLogo.setVisibility(View.GONE);
        
        return rootView;
    }

    
    

}
