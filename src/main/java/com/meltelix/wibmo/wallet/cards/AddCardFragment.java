/*
 * Builds the add-card form. It inflates the layout, shows or hides the alias fields according to
 * hideAlias, and pre-fills the name-on-card field from the user session. The scan button first
 * works through the camera permission request and, once permission is granted, starts the card
 * scanner. onActivityResult then copies the scanned number, and the expiry when it is valid, into
 * the form. The subscriptions set is released in onDestroy, and AddCardOnSubscribe and
 * AddCardResultObserver reach into this fragment's waitDialog and pendingAction fields.
 */
package com.meltelix.wibmo.wallet.cards;

import rx.subscriptions.CompositeSubscription;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.util.CardScanHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

public class AddCardFragment extends Fragment {

    private ImageView scanCardButton;
    /**
     * Holds the inflated layout. onActivityResult looks its fields up through this, so a result is
     * only handled after onCreateView has run.
     */
    View rootView = null;
    /**
     * Read only in onCreateView, so it must be set before the view is created to have any effect.
     */
    boolean hideAlias;
    /**
     * Run once by AddCardResultObserver after a card is added, then cleared.
     */
    Runnable pendingAction;
    WaitView waitDialog;
    CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_card, container, false);

        TextView aliasTitle = (TextView) rootView.findViewById(R.id.main_alias_title);
        EditText aliasName = (EditText) rootView.findViewById(R.id.main_alias_edit);


        if(hideAlias) {
            aliasTitle.setVisibility(View.GONE);
            aliasName.setVisibility(View.GONE);
        } else {
            aliasTitle.setVisibility(View.VISIBLE);
            aliasName.setVisibility(View.VISIBLE);
        }


        scanCardButton = (ImageView) rootView.findViewById(R.id.main_scan_card);
        scanCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without camera permission the tap only asks for it. The scanner is not opened in
                // this path, so it starts on a later tap once permission has been granted.
                if (PermissionUtils.checkPermission(getActivity(),
                        Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // When the system says a rationale is due, the request is made from the
                    // Runnable handed to PermissionUtils.showDialogThen along with the rationale
                    // text. Either way 16 is passed as the request code.
                    if (ActivityCompat.
                            shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        PermissionUtils.showDialogThen(getActivity(),getString(R.string.camera_scan_card_permission_rationale),new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.
                                        requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 16);
                            }
                        });
                    } else {
                        ActivityCompat.
                                requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 16);
                    }
                }else {
                    // On a device where card.io reports it cannot read cards with the camera, the
                    // tap does nothing.
                    if (CardIOActivity.canReadCardWithCamera()) {
                        openCardScanner();
                    }
                }
            }
        });

        // Pre-fills the name on card with the session's full name, which the user can still edit.
        String userName = UserSession.getFullName(getActivity());
        EditText cardNoc = (EditText) rootView.findViewById(R.id.main_cardnoc_edit);
        cardNoc.setText(userName);

        return rootView;
    }

    /**
     * Starts the scan through CardScanHelper from the host activity, passing 11 as the request
     * code.
     */
    public final void openCardScanner() {
        CardScanHelper.startCardScan(getActivity(), 11);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying a card.io scan extra is used, whatever its request or result code.
        if (data != null) {
            if (data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                if (scanResult != null) {
                    TextView cardnum = (TextView) rootView.findViewById(R.id.main_cardnum_edit);
                    cardnum.setText(scanResult.cardNumber);

                    if (scanResult.isExpiryValid()) {
                        TextView month = (TextView) rootView.findViewById(R.id.main_cardexp_mm_edit);
                        // Pads one-digit months to two digits for the MM field: expiryMonth 7
                        // becomes "07", while 11 stays "11".
                        if(scanResult.expiryMonth > 9) {
                            month.setText("" + scanResult.expiryMonth);
                        } else {
                            month.setText("0" + scanResult.expiryMonth);
                        }
                        TextView year = (TextView) rootView.findViewById(R.id.main_cardexp_yyyy_edit);
                        year.setText("" + scanResult.expiryYear);
                    }

                    // Removes the scan from the intent once it has been copied into the form.
                    data.removeExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any subscription still held, so no callback runs after the fragment is
        // destroyed.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

}
