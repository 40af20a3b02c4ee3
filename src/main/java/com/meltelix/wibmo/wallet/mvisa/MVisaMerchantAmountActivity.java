/*
 * Collects the amount, tip and any merchant ids for a payment to a merchant named either by a
 * scanned card-network QR or by a keyed merchant id, then runs the payment. onCreate settles which
 * network id to use, and updateQrDataGui and updateCardViews render it. The pay button leads
 * through login (request 24673) and card selection (request 204) into handleMVisaSecureFunds. That
 * method maps the chosen card to a network id, opens dialogs for missing ids or additional data
 * (each dialog calls back into it), requests secure funds on an io thread and opens InAppActivity.
 * onActivityResult processes the in-app result in the background and opens MVisaStatusActivity
 * (request 103), whose result goes back to this screen's caller.
 */
package com.meltelix.wibmo.wallet.mvisa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.ui.ProfilePhotoHelper;
import com.meltelix.wibmo.core.android.util.MixpanelTracker;
import com.meltelix.wibmo.core.pojo.MVisaSecureFundsReqRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.AbortReasonCallback;
import com.meltelix.wibmo.sdk.inapp.InAppActivity;
import com.meltelix.wibmo.sdk.inapp.InAppCancelReasonHelper;
import com.meltelix.wibmo.sdk.inapp.InAppUtil;
import com.meltelix.wibmo.sdk.inapp.pojo.CardInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;
import com.meltelix.wibmo.sdk.intent.WibmoLogin;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.AnalyticalUtil;
import com.meltelix.wibmo.wallet.cards.CardReminderHelper;
import com.meltelix.wibmo.wallet.cards.ResultCallback;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyV2SelectCardActivity;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MVisaMerchantAmountActivity extends WibmoNonLoggedinActivity {

	/**
	 * QR data used for display and payment. For a scanned QR it is the same object as
	 * originalQrData. For a keyed id it stays null until a tip, id or additional-data dialog
	 * builds one with transactionId "00" and the default currency code.
	 */
	CardNetworkQRData qrData;
	/**
	 * Result of the secure-funds request. It is kept so that cardSelectionListener or request 100
	 * can start the in-app payment again, and so that the in-app response can be attached when
	 * request IAP_PAY returns.
	 */
	MVisaSecureFundsReqRes secureFundsReqRes;
	/**
	 * Id of the merchant on the chosen network. It is the keyed qrMerchantId extra, "" when that
	 * extra is absent, or one of the QR's network ids picked in onCreate or
	 * handleMVisaSecureFunds.
	 */
	String merchantId;
	/**
	 * One of "MVISA", "MASTER_QR" or "RUPAY_QR", or null until resolved. It decides which id label
	 * and logo are shown, and it is checked against CardNetwork.getCardType before paying.
	 */
	String merchantType;

	private TextView manualIdView;
	private TextView mvisaIdView;
	private TextView masterCardIdView;
	private TextView rupayIdView;
	private TextView merchantNameView;
	/**
	 * Bill amount without the tip, saved for the load-money offer in cardSelectionListener.
	 */
	double loadAmount;
	private ImageView visaImage;
	private ImageView masterCardImage;
	private ImageView rupayImage;

	private String cardNumber;
	
	/**
	 * Card chosen on the card-selection screen (request 204). When that screen returns no cardId,
	 * cardInfo holds the card instead and is attached to the payment request as is.
	 */
	String cardId;
	CardInfo cardInfo;
	/**
	 * Card types passed to the card-selection screen as cardTypePassed. An entry "*" at index 0
	 * allows all types, and the network branches then add nothing more.
	 */
	private ArrayList<String> cardTypes;

	private View logoLayout;
	/**
	 * cardType and onUs come from the card-selection result. onUs is 2 when the extra is missing,
	 * and only the value 1 lets a Rupay card pay to a Rupay QR id.
	 */
	private String cardType;
	private int onUs;
	private Button payButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setContentView must sit between the two check calls and before the findViewById lookups
		// below, which return null without a layout.
		doOnCreatePreChecks();

		setContentView(R.layout.activity_wallet_mvisa_amount);

		doOnCreatePostChecks();

		initCustomActionBar(false, true);

		visaImage = (ImageView)findViewById(R.id.qrVisa);
		masterCardImage = (ImageView) findViewById(R.id.qrMasterCard);
		rupayImage = (ImageView) findViewById(R.id.qrRupay);
		// Starts empty for each screen; the render methods only append to it.
		cardTypes = new ArrayList<String>();

		mvisaIdView = (TextView) findViewById(R.id.value_mvisa_id_auto);
		masterCardIdView = (TextView) findViewById(R.id.value_mastercard_id_auto);
		rupayIdView = (TextView) findViewById(R.id.value_rupay_id_auto);
		logoLayout = (View)findViewById(R.id.logoLayout);
		logoLayout.setBackgroundDrawable(null);

		// A QR arrives as a serialized CardNetworkQRData and a keyed id as qrMerchantId.
		// originalQrData keeps the scanned QR for the network choice made below and again at
		// payment time.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			merchantId = extras.getString("qrMerchantId");
			qrData = (CardNetworkQRData)extras.getSerializable("CardNetworkQRData");
			originalQrData = qrData;
		}

		// With neither extra there is nothing to pay, so the screen closes at once.
		if (merchantId == null && qrData == null) {
			UiUtils.showErrorToast(activity, getString(R.string.error_bad_card_qr));
			finish();
		} else {
			manualIdView = (TextView) findViewById(R.id.value_mvisa_id_manual);
			
			payButton = (Button) findViewById(R.id.main_btnPay);
			
			// A missing id becomes "", which the network choice below treats the same as null.
			if(merchantId == null){
				merchantId = "";
			}
			// First render. For a scanned QR merchantType is still null here, because
			// updateQrDataGui sets it only in its keyed-id branch, so the network id row stays
			// hidden until the choice below. For a keyed id this call resolves merchantType and
			// may close the screen.
			updateQrDataGui();

			payButton.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(getActivity()));
			UiUtils.styleButton(activity, payButton);		
			// Without a session the tap goes to login, whose result returns as request 24673 and
			// repeats this path. With a session it opens card selection with the accepted card
			// types and the validated amount, and the chosen card returns as request 204.
			payButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!UserSession.isLoggedIn()) {
						Intent i = new Intent(getActivity(), WibmoLogin.class);
						activity.startActivityForResult(i, 24673);
					} else {
						if(validateAmount())
						{
							Intent intent = new Intent(getActivity().getApplicationContext(), LoadMoneyV2SelectCardActivity.class);
							intent.putExtra("reqForCardSel", true);
							intent.putStringArrayListExtra("cardTypePassed", cardTypes);
							intent.putExtra("amount", amount);
							getActivity().startActivityForResult(intent, 204);
						}
					}
				}

			});

			doHouseKeeping();

			new StringBuilder("isMvisaDisabled: ").append(RemoteConfigFlags.isMvisaDisabled());
			new StringBuilder("isMasterCardQrEnabled: ").append(RemoteConfigFlags.isMastercardQrEnabled());
			new StringBuilder("isRupayQrEnabled: ").append(RemoteConfigFlags.isRupayQrEnabled());
			new StringBuilder("enableRupayCardForMVisa: ").append(RemoteConfigFlags.isRupayCardForMvisaEnabled());

			// Picks the merchant id for a scanned QR by testing three ids in order: purposeCode
			// for MVISA, network for MASTER_QR and version for RUPAY_QR, each only when its remote
			// flag allows it. The first match becomes merchantId and merchantType, and any later
			// match only sets hasMoreThanOneMerchantId. Example: a QR with purposeCode and
			// version, both enabled, pays as MVISA by default and shows two ids.
			if (originalQrData != null && (merchantId == null || merchantId.isEmpty() || merchantType == null)) {
				if ((originalQrData.purposeCode != null) && !(RemoteConfigFlags.isMvisaDisabled())) {
					if (hasSupportedMerchantId && !(hasMoreThanOneMerchantId)) {
						hasMoreThanOneMerchantId = true;
					}
					if (!hasSupportedMerchantId) {
						merchantId = originalQrData.purposeCode;
						merchantType = "MVISA";
						hasSupportedMerchantId = true;
					}
				}

				if ((originalQrData.network != null) && RemoteConfigFlags.isMastercardQrEnabled()) {
					if (hasSupportedMerchantId && !(hasMoreThanOneMerchantId)) {
						hasMoreThanOneMerchantId = true;
					}
					if (!hasSupportedMerchantId) {
						merchantId = originalQrData.network;
						merchantType = "MASTER_QR";
						hasSupportedMerchantId = true;
					}
				}

				if ((originalQrData.version != null) && RemoteConfigFlags.isRupayQrEnabled()) {
					if (hasSupportedMerchantId && !(hasMoreThanOneMerchantId)) {
						hasMoreThanOneMerchantId = true;
					}
					if (!hasSupportedMerchantId) {
						merchantId = originalQrData.version;
						merchantType = "RUPAY_QR";
						hasSupportedMerchantId = true;
					}
				}


				// No enabled network among the QR's ids means the QR cannot be paid here.
				if (!hasSupportedMerchantId) {
					UiUtils.showErrorToast(activity, getString(R.string.error_bad_card_qr));
					finish();
				} else {

					// With several ids, updateCardViews shows all of them with smaller logos. With
					// one id, the full render runs again now that merchantType is set, and that
					// render calls updateCardViews itself.
					if (hasMoreThanOneMerchantId) {
						updateCardViews();
					} else {
						updateQrDataGui();
					}
				}
			} else {
				// Reached when there is no scanned QR or the merchant is already resolved. A keyed
				// id with an unsupported network has already closed the screen inside
				// updateQrDataGui.
				hasSupportedMerchantId = true;
			}
		}
	}

	/**
	 * Shows each network id that the QR carries and whose network is enabled, and appends the
	 * matching card types. cardTypes is never cleared here, so each call appends again. A leading
	 * "*" means every card type is allowed, so later networks add nothing. A keyed merchant id
	 * comes with no QR, even once a tip or id dialog has made qrData, so there is nothing to show.
	 */
	private void updateCardViews() {
		if (originalQrData == null) {
			return;
		}
		if ((originalQrData.purposeCode != null) && !(RemoteConfigFlags.isMvisaDisabled())) {
			String format = getString(R.string.label_mvisa_id);
			// With the Rupay-for-mVisa flag any card may pay an mVisa id, so "*" replaces the
			// explicit list.
			if (RemoteConfigFlags.isRupayCardForMvisaEnabled()){
				cardTypes.add("*");	
			}
			else{
				cardTypes.add("w.ds.pt.card_visa");
				cardTypes.add("w.ds.pt.card_mastercard");
				cardTypes.add("w.ds.pt.card_wallet");
			}

			visaImage.setVisibility(View.VISIBLE);
			mvisaIdView.setVisibility(View.VISIBLE);
			mvisaIdView.setText(String.format(format, originalQrData.purposeCode));
			// Logo heights are 13, 25 and 15 dp for mVisa, Mastercard and Rupay when several ids
			// share the row, and 30 dp when there is only one id.
			if(hasMoreThanOneMerchantId){
				visaImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.mvisa_big, UiUtils.dpToPx(getActivity(),13)));
			}
			else{
				visaImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.mvisa_big, UiUtils.dpToPx(getActivity(),30)));
			}
		}
		else{
			visaImage.setVisibility(View.GONE);
			mvisaIdView.setVisibility(View.GONE);
		}

		if ((originalQrData.network != null) && RemoteConfigFlags.isMastercardQrEnabled()) {
			String format = getString(R.string.label_mastercardqr_id);
			masterCardIdView.setVisibility(View.VISIBLE);
			// Nothing is added when "*" is already first, since that already allows every type.
			if(!cardTypes.isEmpty() && cardTypes.get(0).equalsIgnoreCase("*")){
				;
			}
			else{
				cardTypes.add("w.ds.pt.card_mastercard");
			}
			masterCardIdView.setText(String.format(format, originalQrData.network));

			masterCardImage.setVisibility(View.VISIBLE);
			if(hasMoreThanOneMerchantId){
				masterCardImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.masterpass_big, UiUtils.dpToPx(getActivity(),25)));
			}
			else{
				masterCardImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.masterpass_big, UiUtils.dpToPx(getActivity(),30)));
			}
		}
		else{
			masterCardImage.setVisibility(View.GONE);
			masterCardIdView.setVisibility(View.GONE);
		}

		if ((originalQrData.version != null) && RemoteConfigFlags.isRupayQrEnabled()) {
			String format = getString(R.string.label_rupayqr_id);
			rupayIdView.setVisibility(View.VISIBLE);
			rupayIdView.setText(String.format(format, originalQrData.version));
			if(!cardTypes.isEmpty() && cardTypes.get(0).equalsIgnoreCase("*")){
				;

			}
			else{
				cardTypes.add("w.ds.pt.card_rupay");
			}
			rupayImage.setVisibility(View.VISIBLE);
			if(hasMoreThanOneMerchantId){
				rupayImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.rupay_big, UiUtils.dpToPx(getActivity(),15)));
			}
			else{
				rupayImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.rupay_big, UiUtils.dpToPx(getActivity(),30)));
			}
		}
		else{
			rupayImage.setVisibility(View.GONE);
			rupayIdView.setVisibility(View.GONE);
		}
	}

	/**
	 * Renders the QR or keyed-id details and makes the amount field either editable or fixed. It
	 * runs again after each dialog edits qrData, so each pass sets the visibility of every view it
	 * uses. With qrData null it derives merchantType from the keyed id instead, and closes the
	 * screen when that network is unsupported or disabled.
	 */
	final void updateQrDataGui() {

		View autoIdLayout = findViewById(R.id.value_mvisa_auto);
		if (qrData != null) {
			autoIdLayout.setVisibility(View.VISIBLE);
			manualIdView.setVisibility(View.GONE);

			// The network id row appears only once merchantType is known; before that it is
			// cleared and hidden.
			if (merchantType != null) {
				updateCardViews();
			} else {
				mvisaIdView.setText("");
				mvisaIdView.setVisibility(View.GONE);
			}

			// PID
			TextView pidView = (TextView) findViewById(R.id.value_mvisa_pid);
			String[] additionalDataFields = getResources().getStringArray(R.array.array_mvisa_qr01_additional_data_field);

			// Under transactionId "00", billNumber is shown with the primary id label unless it is
			// exactly "?", which marks an id the user must type at payment time. Under "01" the
			// label is taken from the additional-data array at the index held in subMerchantId,
			// which must parse as an int, and "***" marks a value still to be prompted.
			if (qrData.billNumber != null) {
				if ("00".equals(qrData.transactionId)) {
					if (!"?".equals(qrData.billNumber)) {
						pidView.setText(String.format(getString(R.string.label_mvisa_primary_id), qrData.billNumber));
						pidView.setVisibility(View.VISIBLE);
					} else pidView.setVisibility(View.GONE);
				} else if ("01".equals(qrData.transactionId)) {
					if (!"***".equals(qrData.billNumber)) {
						pidView.setText(additionalDataFields[Integer.parseInt(qrData.subMerchantId)] + " " + qrData.billNumber);
						pidView.setVisibility(View.VISIBLE);
					} else pidView.setVisibility(View.GONE);
				} else pidView.setVisibility(View.GONE);
			} else pidView.setVisibility(View.GONE);

			// SID
			TextView sidView = (TextView) findViewById(R.id.value_mvisa_sid);
			// Same rules for the secondary id, using subMerchantName as the label index; under
			// "00" both "?" and "***" hide the row.
			if (qrData.referenceLabel != null) {
				if ("00".equals(qrData.transactionId)) {
					if (!"?".equals(qrData.referenceLabel)
							&& !"***".equals(qrData.referenceLabel)) {
						sidView.setText(String.format(getString(R.string.label_mvisa_secondary_id), qrData.referenceLabel));
						sidView.setVisibility(View.VISIBLE);
					} else sidView.setVisibility(View.GONE);
				} else if ("01".equals(qrData.transactionId)) {
					if (!"***".equals(qrData.referenceLabel)) {
						sidView.setText(additionalDataFields[Integer.parseInt(qrData.subMerchantName)] + " " + qrData.referenceLabel);
						sidView.setVisibility(View.VISIBLE);
					} else sidView.setVisibility(View.GONE);
				} else sidView.setVisibility(View.GONE);
			} else sidView.setVisibility(View.GONE);

			// currencyCode fills the city row and merchantCity fills the merchant name row.
			TextView cityView = (TextView) findViewById(R.id.value_city);
			if (qrData.currencyCode != null && qrData.currencyCode.isEmpty() == false) {
				cityView.setText(String.format(getString(R.string.label_mvisa_city), qrData.currencyCode));
				cityView.setVisibility(View.VISIBLE);
			} else {
				cityView.setVisibility(View.GONE);
			}

			merchantNameView = (TextView) findViewById(R.id.value_mvisa_name);
			if (qrData.merchantCity != null) {
				merchantNameView.setText(qrData.merchantCity);
				merchantNameView.setVisibility(View.VISIBLE);
			} else merchantNameView.setVisibility(View.GONE);

			final EditText amountView = (EditText)findViewById(R.id.input_mvisa_amount);
			// A positive latitude is a fixed amount from the QR, so the field is filled and
			// locked. Otherwise the user types the amount, and each change recomputes a percentage
			// tip.
			if (qrData.latitude > 0) {
				amountView.setText(MVisaSecureFunds.formatAmount(qrData.latitude));
				amountView.setEnabled(false);
				amountView.setFocusable(false);
			}
			else {
				amountView.setEnabled(true);
				amountView.setFocusable(true);

				amountView.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						updateTipText(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {									
					}
				});
			}

			// referenceValue selects the tip mode. "01" lets the user type a tip, refilled from
			// tipAmount when it is non-zero. "02" shows the fixed qrData.amount. "03" shows a
			// percentage of the QR amount: latitude 200 and tipAmount 10 give 200 * 10 / 100 + 0.5
			// = 20.5 passed to formatAmount.
			if (qrData.referenceValue != null) {
				TextView tipLabel = (TextView)findViewById(R.id.label_mvisa_tip_amount);
				tipLabel.setVisibility(View.VISIBLE);

				EditText tipView = (EditText)findViewById(R.id.input_mvisa_tip_amount);
				tipView.setVisibility(View.VISIBLE);

				if (qrData.referenceValue.equals("01")) {				
					if (tipAmount == 0) {
						tipView.setText("");
					} else {
						tipView.setText("" + tipAmount);
					}
					tipView.setEnabled(true);
				} else if (qrData.referenceValue.equals("02")) {
					tipView.setText(MVisaSecureFunds.formatAmount(qrData.amount));
					tipView.setEnabled(false);
					UiUtils.setResizeOnKeyboard(activity);
				} else if (qrData.referenceValue.equals("03")) {
					tipView.setText(MVisaSecureFunds.formatAmount(qrData.latitude * qrData.tipAmount / 100 + 0.5));
					tipView.setEnabled(false);
					UiUtils.setResizeOnKeyboard(activity);
				}

				// When the amount field already holds text, the tip is recomputed from it;
				// updateTipText writes only in modes other than "01" and "02".
				String amountStr = amountView.getText().toString();
				if (!amountStr.isEmpty()) {
					updateTipText(amountStr);
				}
			}

			// Only terminalId "INR" or the default mVisa currency code, compared
			// case-insensitively, is accepted; anything else closes the screen. qrData built by a
			// dialog always carries the default code, so it passes this check.
			if (!"INR".equalsIgnoreCase(qrData.terminalId)
					&& !getString(R.string.default_currency_code_mvisa).equalsIgnoreCase(qrData.terminalId)) {
				UiUtils.showErrorToast(this, getString(R.string.label_supported_transaction));
				getActivity().finish();
			} else if (merchantType != null && qrData != null) {
				if ("01".equals(qrData.transactionId)) {
					if (qrData.subMerchantId != null && "***".equals(qrData.billNumber)) {
						promptAdditionalDataIfNeeded(false);
					} else if (qrData.subMerchantName != null && "***".equals(qrData.referenceLabel)) {
						promptAdditionalDataIfNeeded(false);
					}	
				}
			}
		} else {
			autoIdLayout.setVisibility(View.GONE);
			manualIdView.setVisibility(View.VISIBLE);
			// A keyed id's network comes from the id itself through CardNetwork.getCardType. The
			// visa, mastercard and rupay types map to MVISA, MASTER_QR and RUPAY_QR, and any other
			// type leaves merchantType null, which fails every branch below.
			if (merchantType == null && merchantId != null) {
				String type = CardNetwork.getCardType(merchantId);
				if (type != null) {
					if (type.equals("w.ds.pt.card_visa")) {
						merchantType = "MVISA";
					} else if (type.equals("w.ds.pt.card_mastercard")) {
						merchantType = "MASTER_QR";
					} else if (type.equals("w.ds.pt.card_rupay")) {
						merchantType = "RUPAY_QR";
					}
				}
			}

			// Each branch also needs its remote flag, so a supported type whose flag is off ends
			// in the same error as an unknown type.
			if ("MVISA".equals(merchantType) && !RemoteConfigFlags.isMvisaDisabled()) {

				String format = getString(R.string.label_mvisa_id);
				if (RemoteConfigFlags.isRupayCardForMvisaEnabled()) {
					cardTypes.add("*");	
				} else {
					cardTypes.add("w.ds.pt.card_visa");
					cardTypes.add("w.ds.pt.card_mastercard");
					cardTypes.add("w.ds.pt.card_wallet");
				}

				visaImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.mvisa_big,
						UiUtils.dpToPx(getActivity(),30)));
				visaImage.setVisibility(View.VISIBLE);

				manualIdView.setText(String.format(format, this.merchantId));		
			} else if ("MASTER_QR".equals(merchantType) && RemoteConfigFlags.isMastercardQrEnabled()) {

				String format = getString(R.string.label_mastercardqr_id);
				if(!cardTypes.isEmpty() && cardTypes.get(0).equalsIgnoreCase("*")){
					;
				}
				else{
					cardTypes.add("w.ds.pt.card_mastercard");
				}

				masterCardImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.masterpass_big,
						UiUtils.dpToPx(getActivity(),30)));
				masterCardImage.setVisibility(View.VISIBLE);

				manualIdView.setText(String.format(format, this.merchantId));

			} else if ("RUPAY_QR".equals(merchantType) && RemoteConfigFlags.isRupayQrEnabled()) {

				String format = getString(R.string.label_rupayqr_id);
				if(!cardTypes.isEmpty() && cardTypes.get(0).equalsIgnoreCase("*")){
					;

				}
				else{
					cardTypes.add("w.ds.pt.card_rupay");
				}

				rupayImage.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight(getActivity(), R.drawable.rupay_big,UiUtils.dpToPx(getActivity(),30)));
				rupayImage.setVisibility(View.VISIBLE);

				manualIdView.setText(String.format(format, this.merchantId));
			} else {
				UiUtils.showErrorToast(this.getActivity(), getString(R.string.error_bad_card_qr));
				this.getActivity().finish();
				return;
			}

			// Without QR data there is no fixed amount, so the field stays editable.
			final EditText amountView = (EditText)findViewById(R.id.input_mvisa_amount);
			amountView.setEnabled(true);
			amountView.setFocusable(true);
		}
	}

	/**
	 * Recomputes the percentage tip from the typed amount. It acts only when referenceValue is set
	 * and is neither "01" nor "02", and it writes the tip only for "03". The amount is cut to
	 * whole minor units and the tip is rounded half up: "12.5" gives 1250, and tipAmount 7 gives
	 * 1250 * 7 / 100.0 + 0.5 = 88.0, so formatMinorAmount(88). Clearing the amount clears the tip,
	 * a negative amount leaves the tip as it was, and unparsable text shows the amount error.
	 */
	private void updateTipText(String amountStr) {
		if (qrData.referenceValue != null
				&& !qrData.referenceValue.equals("01")
				&& !qrData.referenceValue.equals("02")) {
			EditText tipView = (EditText)findViewById(R.id.input_mvisa_tip_amount);
			if (amountStr.isEmpty()) {
				tipView.setText("");
			} else {				
				try {
					double amount = Double.parseDouble(amountStr);
					int minorAmount = (int)(amount * 100);
					if (amount < 0) {
						;
					} else {
						new StringBuilder("getTipAndFeeIndicator: ").append(qrData.referenceValue);
						if (qrData.referenceValue.equals("03")) {
							tipView.setText(MVisaSecureFunds.formatMinorAmount((long)(minorAmount * qrData.tipAmount / 100.0 + 0.5)));
							tipView.setEnabled(false);
						}
					}
				} catch (Exception e) {
					UiUtils.showErrorToast(this, getString(R.string.error_amount_valid));
				}
			}
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Tip and id items are offered only when there is no QR tip mode, which includes every
		// keyed id. Item ids 1 to 3 are matched in onOptionsItemSelected.
		if (qrData == null || qrData.referenceValue == null) {
			menu.add(0, 1, 0, R.string.label_add_tip);
			menu.add(0, 2, 0, R.string.label_add_primaryid_dia);
			menu.add(0, 3, 0, R.string.label_add_secondaryid_dia);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Item 1 asks for a tip, accepting 1 to 10 characters after trimming. A trailing "%" makes
		// it a whole-number percentage in mode "03"; anything else is a fixed amount in mode "02".
		// Example: "5%" sets tipAmount 5, and "20" sets amount 20.0.
		if (item.getItemId() == 1) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.label_add_tip_dia));
			alert.setMessage(getString(R.string.label_enter_tip_dia));

			final EditText text = new EditText(this);

			text.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
			alert.setView(text);

			alert.setCancelable(false);

			alert.setPositiveButton(getString(com.telrovan.R.string.label_ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int whichButton) {
					String tip = text.getText().toString();
					tip = tip.trim();
					if(tip.trim().length() <= 0)
					{
						UiUtils.showLongToast(activity, getString(R.string.label_tip_bad_input));
					}
					else if(tip.length() > 10)
					{
						UiUtils.showLongToast(activity, getString(R.string.label_tip_bad_input));
					}
					else
					{
						// A keyed id has no qrData, so a minimal one is built with transactionId
						// "00" and the default currency code. From then on the render and the
						// payment request take the QR path.
						if (qrData == null) {
							qrData = new CardNetworkQRData();
							qrData.transactionId = "00";
							qrData.merchantId = merchantId;
							qrData.merchantName = merchantType;

							qrData.terminalId = getString(R.string.default_currency_code_mvisa);
						}

						try {
							if (tip.endsWith("%")) {
								qrData.referenceValue = "03";

								String val = tip.substring(0, tip.length() - 1);
								try {
									qrData.tipAmount = Integer.parseInt(val);
								} catch (NumberFormatException e) {
									UiUtils.showErrorToast(getApplicationContext(), getString(R.string.label_tip_bad_input));
								}
							} else {
								qrData.referenceValue = "02";

								qrData.amount = Double.parseDouble(tip);
							}
						} catch (NumberFormatException e) {
							UiUtils.showErrorToast(getApplicationContext(), getString(R.string.label_tip_bad_input));
						}

						// Re-render so that the tip row appears in the chosen mode.
						updateQrDataGui();
					}
				}
			});

			alert.setNegativeButton(getString(com.telrovan.R.string.label_cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int whichButton) {
				}
			});

			alert.show();

		} else if (item.getItemId() == 2) {

			// The false argument means the ids are only stored and payment does not start.
			promptPrimaryId(false);

		} else if (item.getItemId() == 3) {

			promptSecondaryId(false);

		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Asks for billNumber first (attrib 1) and only then for referenceLabel (attrib 2). Each
	 * stored value is followed by a fresh check, so a QR with both fields pending asks for them in
	 * turn.
	 */
	private void promptAdditionalDataIfNeeded(final boolean execute) {
		if (qrData.subMerchantId != null && "***".equals(qrData.billNumber)) {
			promptAdditionalData(execute, 1);
		} else if (qrData.subMerchantName != null && "***".equals(qrData.referenceLabel)) {
			promptAdditionalData(execute, 2);
		}
	}

	private void promptAdditionalData(final boolean execute, final int attrib) {	
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// The field's label index comes from subMerchantId or subMerchantName. Index 9 shows no
		// dialog and leaves the field at "***". Index 8 offers a fixed list of purposes in a
		// spinner, and any other index takes free text.
		final int item = Integer.parseInt(attrib == 1 ? qrData.subMerchantId : qrData.subMerchantName);

		if (item == 9) return;

		final String[] additionalDataFields = getResources().getStringArray(R.array.array_mvisa_qr01_additional_data_field);
		alert.setMessage(additionalDataFields[item]);
		final EditText edittext = new EditText(this);
		final Spinner spinner = new Spinner(this); 

		if (item == 8) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.array_mvisa_qr01_additional_purpose_data));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			alert.setView(spinner);
		} else {
			edittext.setInputType(InputType.TYPE_CLASS_TEXT);
			alert.setView(edittext);
		}

		alert.setCancelable(false);

		alert.setPositiveButton(getString(com.telrovan.R.string.label_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value;
				if (item == 8) {
					value = spinner.getSelectedItem().toString();
				} else {
					value = edittext.getText().toString().trim();
				}

				new StringBuilder("AdditionalData").append(additionalDataFields[item]).append(": ").append(value);
				// Empty input only shows a message and closes the dialog; input over 26 characters
				// shows the message and asks again.
				if(value.length() <= 0)
				{
					UiUtils.showLongToast(activity, getString(R.string.label_additional_data_bad_input));
				}
				else if (value.length() > 26)
				{
					UiUtils.showLongToast(activity, getString(R.string.label_additional_data_bad_input));
					promptAdditionalData(execute, attrib);
				}
				else
				{
					if (qrData == null) {
						qrData = new CardNetworkQRData();
						qrData.merchantId = merchantId;
						qrData.merchantName = merchantType;

						qrData.transactionId = "00";
						qrData.terminalId = getString(R.string.default_currency_code_mvisa);
					}

					// The value replaces the "***" marker, so the next check moves on to the other
					// field.
					if (attrib == 1) {
						qrData.billNumber = value;
					} else if (attrib == 2) {
						qrData.referenceLabel = value;
					}
					updateQrDataGui();
					// With execute set, payment resumes from the top of handleMVisaSecureFunds,
					// which checks every pending field again.
					if (execute) handleMVisaSecureFunds();;
				}
			}

		});

		alert.setNegativeButton(getString(com.telrovan.R.string.label_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int whichButton) {
			}
		});

		alert.show();
	}

	private void promptPrimaryId(final boolean execute) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.label_add_primaryid_dia));
		alert.setMessage(getString(R.string.label_enter_primaryid_dia));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);

		alert.setCancelable(false);

		alert.setPositiveButton(getString(com.telrovan.R.string.label_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String primaryId = input.getText().toString();
				primaryId = primaryId.trim();
				// Empty input closes the dialog with a message only, unlike promptSecondaryId,
				// which asks again.
				if(primaryId.length() <= 0)
				{
					UiUtils.showLongToast(activity, getString(R.string.label_primaryid_bad_input));
				}
				else
				{
					// When the scanned QR's billNumber is "?" followed by a character and
					// transactionId is "00", that character, read by
					// MVisaCompactQRParser.parseInt, gives the exact length the id must have, and
					// the 26-character limit does not apply. In every other case any length up to
					// 26 is accepted. A wrong length reopens the dialog with the same execute
					// flag.
					if ((originalQrData != null) && (originalQrData.billNumber != null) && originalQrData.billNumber.startsWith("?")
							&& originalQrData.billNumber.length() > 1) {
						String val = originalQrData.billNumber.substring(1);
						if (originalQrData.transactionId.equals("00")) {
							int requiredLength = MVisaCompactQRParser.parseInt(val.charAt(0));
							if (primaryId.length() != requiredLength) {
								UiUtils.showLongToast(activity, getString(R.string.label_primaryid_bad_input));
								promptPrimaryId(execute);
								return;
							}
						}
					} else if (primaryId.length() > 26) {
						UiUtils.showLongToast(activity, getString(R.string.label_primaryid_bad_input));
						promptPrimaryId(execute);
						return;
					}
					if (qrData == null) {
						qrData = new CardNetworkQRData();
						qrData.merchantId = merchantId;
						qrData.merchantName = merchantType;

						qrData.transactionId = "00"; // Static
						qrData.terminalId = getString(R.string.default_currency_code_mvisa);
					}					
					// For a scanned QR, qrData and originalQrData are one object, so this
					// overwrites the "?" marker. handleMVisaSecureFunds then stops prompting for
					// it, and a later prompt no longer applies the length rule.
					qrData.billNumber = primaryId;
					updateQrDataGui();
					if (execute) {
						handleMVisaSecureFunds();
					}
				}
			}

		});

		alert.setNegativeButton(getString(com.telrovan.R.string.label_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * Same rules as promptPrimaryId, applied to referenceLabel, except that empty input reopens
	 * the dialog.
	 */
	private void promptSecondaryId(final boolean execute) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.label_add_secondaryid_dia));
		alert.setMessage(getString(R.string.label_enter_secondaryid_dia));
		alert.setTitle(getString(R.string.label_add_secondaryid_dia));
		alert.setMessage(getString(R.string.label_enter_secondaryid_dia));
		alert.setCancelable(false);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);	
		alert.setPositiveButton(getString(com.telrovan.R.string.label_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String secondaryId = input.getText().toString();
				secondaryId = secondaryId.trim();
				if(secondaryId.trim().length() <= 0)
				{
					UiUtils.showLongToast(activity, getString(R.string.label_secondaryid_bad_input));
					promptSecondaryId(execute);
				}
				else
				{
					if ((originalQrData != null) && (originalQrData.referenceLabel != null) && originalQrData.referenceLabel.startsWith("?")
							&& originalQrData.referenceLabel.length() > 1) {
						String val = originalQrData.referenceLabel.substring(1);
						if (originalQrData.transactionId.equals("00")) {
							int requiredLength = MVisaCompactQRParser.parseInt(val.charAt(0));
							if (secondaryId.length() != requiredLength) {
								UiUtils.showLongToast(activity, getString(R.string.label_secondaryid_bad_input));
								promptSecondaryId(execute);
								return;
							}
						}
					} else if (secondaryId.length() > 26) {
						UiUtils.showLongToast(activity, getString(R.string.label_secondaryid_bad_input));
						promptSecondaryId(execute);
						return;
					}
					if (qrData == null) {
						qrData = new CardNetworkQRData();
						qrData.transactionId = "00";
						qrData.merchantId = merchantId;
						qrData.merchantName = merchantType;

						qrData.terminalId = getString(R.string.default_currency_code_mvisa);
					}
					// Overwrites the "?" marker, so the next pass of handleMVisaSecureFunds goes
					// on to additional data or payment.
					qrData.referenceLabel = secondaryId;
					updateQrDataGui();
					if (execute) {
						handleMVisaSecureFunds();
					}
				}
			}

		});
		alert.setNegativeButton(getString(com.telrovan.R.string.label_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * amount is parsed by validateAmount and tipAmount in handleMVisaSecureFunds; both feed the
	 * secure-funds request. tipAmount also refills a user-typed tip on re-render.
	 */
	private double amount = 0;
	private double tipAmount = 0;
	/**
	 * Set in onCreate when a scanned QR has more than one usable network id; it switches
	 * updateCardViews to the smaller logos.
	 */
	boolean hasMoreThanOneMerchantId = false;
	boolean hasSupportedMerchantId = false;
	/**
	 * The QR as received. It stays null for a keyed id even after a dialog builds qrData, which is
	 * how updateCardViews and handleMVisaSecureFunds tell a scanned QR apart.
	 */
	private CardNetworkQRData originalQrData;
	
	/**
	 * Parses the amount field into amount and accepts only values above zero. Blank text and text
	 * that does not parse show the same error. Example: "0" fails, while "150.5" sets amount to
	 * 150.5 and returns true.
	 */
	private boolean validateAmount() {
		boolean result = false;

		final EditText amountView = (EditText)findViewById(R.id.input_mvisa_amount);
		String amountStr = amountView.getText().toString();
		if (amountStr.trim().isEmpty()) {
			// Handle validation error.
			UiUtils.showErrorToast(this, getString(R.string.error_amount_valid));
		} else {
			try {
				amount = Double.parseDouble(amountStr);
				if (amount <= 0) {
					// Handle validation error.
					UiUtils.showErrorToast(this, getString(R.string.error_amount_valid));
				} else {
					result = true;
				}
			} catch (Exception e) {
				UiUtils.showErrorToast(this, getString(R.string.error_amount_valid));
			}
		}
		return result;
	}

	/**
	 * Runs the payment after card selection or a dialog. The steps run in order and any of them
	 * may stop the run: pick the network id for the chosen card, read the tip, ask for pending ids
	 * or additional data (the dialog re-enters here with execute set), check the id against its
	 * network, and request secure funds. One payment may pass through here several times, so each
	 * step recomputes from the fields.
	 */
	final void handleMVisaSecureFunds() {

		// An unresolved merchant refreshes the QR network views; for a keyed id updateCardViews
		// returns at once.
		if (merchantId == null || merchantId.isEmpty() || merchantType == null) {
			updateCardViews();
		}

		// For a scanned QR the selected card's type chooses the id and overrides the choice made
		// in onCreate. Visa pays the mVisa id. Mastercard pays the Mastercard QR id when present
		// and enabled, otherwise the mVisa id. Rupay pays the Rupay QR id only when onUs is 1,
		// otherwise the mVisa id if Rupay cards are allowed for mVisa. Any other type, or a
		// disabled or missing id, leaves merchantId null and stops with an error.
		if (originalQrData != null && qrData != null && cardType != null) {
			merchantId = null;
			if (cardType.equalsIgnoreCase("w.ds.pt.card_visa") && !(RemoteConfigFlags.isMvisaDisabled())) {
				merchantId = qrData.purposeCode;
				merchantType = "MVISA";
			}
			if (cardType.equalsIgnoreCase("w.ds.pt.card_mastercard")) {
				if (qrData.network != null && RemoteConfigFlags.isMastercardQrEnabled()) {
					merchantId = qrData.network;
					merchantType = "MASTER_QR";
				} else if (!RemoteConfigFlags.isMvisaDisabled()) {
					merchantId = qrData.purposeCode;
					merchantType ="MVISA";
				}
			}

			if (cardType.equalsIgnoreCase("w.ds.pt.card_rupay")) {
				if (onUs == 1 && qrData.version != null && RemoteConfigFlags.isRupayQrEnabled()) {
					merchantId = qrData.version;
					merchantType = "RUPAY_QR";
				} else if (!RemoteConfigFlags.isMvisaDisabled() && RemoteConfigFlags.isRupayCardForMvisaEnabled()) {
					merchantId = qrData.purposeCode;
					merchantType = "MVISA";
				}
			}

			if (merchantId == null) {
				UiUtils.showErrorToast(this.getActivity(), getString(R.string.error_bad_card_qr));
				return;
			}
		}

		// When a tip row is shown, its text becomes tipAmount. Empty text keeps the previous
		// tipAmount, and a negative or unparsable tip stops the run with an error.
		if (qrData != null && qrData.referenceValue != null) {
			EditText tipView = (EditText)findViewById(R.id.input_mvisa_tip_amount);
			String tipStr = tipView.getText().toString();
			if (!tipStr.trim().isEmpty()) {
				try {
					tipAmount = Double.parseDouble(tipStr);
					if (tipAmount < 0) {
						// Handle validation error.
						UiUtils.showErrorToast(this, getString(R.string.error_tip_amount_valid));
						return;
					}
				} catch (Exception e) {
					UiUtils.showErrorToast(this, getString(R.string.error_tip_amount_valid));
					return;
				}
			}			
		}

		// A "?" marker means the id is still to be typed; the dialog, with execute true, calls
		// back into this method once the id is filled.
		if (qrData != null && qrData.billNumber != null && qrData.billNumber.startsWith("?")) {
			promptPrimaryId(true);
		} else if (qrData != null && qrData.referenceLabel != null && qrData.referenceLabel.startsWith("?")) {
			promptSecondaryId(true);
		} else {
			if (qrData != null && "01".equals(qrData.transactionId)) {
				if (qrData.subMerchantId != null && "***".equals(qrData.billNumber)) {
					promptAdditionalDataIfNeeded(true);
					return;
				}
				if (qrData.subMerchantName != null && "***".equals(qrData.referenceLabel)) {
					promptAdditionalDataIfNeeded(true);
					return;
				}
			}

			// The chosen id and type are written into qrData, so initSecureFunds and the status
			// screen see the network actually used.
			if (qrData != null) {
				qrData.merchantId = merchantId;
				qrData.merchantName = merchantType;
			}

			// The id must match its declared network according to CardNetwork.getCardType. MVISA
			// and MASTER_QR ids are checked here; RUPAY_QR ids pass without this check.
			String type = CardNetwork.getCardType(merchantId);
			if ("MVISA".equals(merchantType) && !"w.ds.pt.card_visa".equals(type)) {
				UiUtils.showErrorToast(this, getString(R.string.error_bad_mvisa_merchant_id));
			} else if ("MASTER_QR".equals(merchantType) && !"w.ds.pt.card_mastercard".equals(type)) {
				UiUtils.showErrorToast(this, getString(R.string.error_bad_mastercardqr_merchant_id));
			} else {

				// Copied into final locals for the background call, so later edits to the fields
				// do not change the request in flight.
				final double amount = this.amount;
				final double tipAmount = this.tipAmount;
				final CardNetworkQRData qrData = this.qrData;

				// With no numeric currency code, the account balance is fetched first and the whole method
				// runs again on success. On error, only the wait state is cleared.
				if (UserSession.getNumericCurrencyCode() == null) {
					final Activity activity = getActivity();
					Observable.OnSubscribe<Boolean> onSubscribe = new Observable.OnSubscribe<Boolean>() {

						@Override
						public void call(Subscriber<? super Boolean> observer) {
							try {
								boolean stat = WibmoApi.fetchAccountBalance(activity);
								observer.onNext(new Boolean(stat));
							} catch (Throwable e) {
								observer.onError(e);
							} finally {
								observer.onCompleted();
							}
						}            
					};

					showWait(true);

					Subscription subscription = Observable.create(onSubscribe)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<Boolean>() {

								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable e) {
									showWait(false);
								}

								@Override
								public void onNext(Boolean stat) {

									showWait(false);
									handleMVisaSecureFunds();
								}            
							});
					compositeSubscription.add(subscription);
				} else {

					// The secure-funds request runs on an io thread, and its result is handled on
					// the main thread.
					Observable.OnSubscribe<MVisaSecureFundsReqRes> onSubscribe = new Observable.OnSubscribe<MVisaSecureFundsReqRes>() {

						@Override
						public void call(Subscriber<? super MVisaSecureFundsReqRes> observer) {
							try {
								MVisaSecureFundsReqRes res;

								// QR data, scanned or built by a dialog, goes through
								// initSecureFunds; a plain keyed id goes through
								// requestSecureFunds with the id and type.
								if (qrData != null) {
									res = MVisaSecureFunds.initSecureFunds(
											MVisaMerchantAmountActivity.this, amount, tipAmount, qrData);
								} else {
									res = MVisaSecureFunds.requestSecureFunds(
											MVisaMerchantAmountActivity.this, amount, tipAmount,
											MVisaMerchantAmountActivity.this.merchantId,
											MVisaMerchantAmountActivity.this.merchantType);
								}
								observer.onNext(res);
							} catch (Throwable e) {
								observer.onError(e);
							} finally {
								observer.onCompleted();
							}
						}            
					};

					showWait(true);

					Subscription subscription = Observable.create(onSubscribe)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<MVisaSecureFundsReqRes>() {

								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable e) {
									showWait(false);
									UiUtils.handleError(MVisaMerchantAmountActivity.this, e, false);
								}

								@Override
								public void onNext(MVisaSecureFundsReqRes res) {
									showWait(false);
									// Attaches the chosen card: by id when the selection returned
									// one, otherwise the CardInfo it returned.
									if(cardId == null)
									{
										res.getWPayInitRequest().setCardInfo(cardInfo);
									}
									else
									{
										CardInfo cardInfo = new CardInfo();
										cardInfo.setCardId(cardId);
										res.getWPayInitRequest().setCardInfo(cardInfo);
									}
									// Kept for onActivityResult and cardSelectionListener, which
									// start or complete the payment later.
									secureFundsReqRes = res;
									
									InAppCancelReasonHelper.loadReasonIfReq(getApplicationContext());
									
									// When the linked-cards resource flag is off and no linked
									// cards are cached, the linked-card check runs first and ends
									// in cardSelectionListener. In every other case InAppActivity
									// starts at once, with auto-submit taken from the remote flag.
									if(!getActivity().getResources().getBoolean(R.bool.enable_mvisa_for_linked_cards))
									{
										loadAmount = amount;
										new StringBuilder("getLinkedCards: ").append(UserSession.getLinkedCards());
										if(UserSession.getLinkedCards()==null)
										{
											CardReminderHelper.checkLinkedCardFlag(getActivity(),compositeSubscription,cardSelectionListener);
										}
										else
										{
											Intent i = new Intent(MVisaMerchantAmountActivity.this, InAppActivity.class);
											i.putExtra("WPayInitRequest", res.getWPayInitRequest());
											i.putExtra("WPayInitResponse", res.getWPayInitResponse());
											i.putExtra("autoSubmitIAPTxn", RemoteConfigFlags.isMvisaIapAutoSubmitEnabled());
			
											startActivityForResult(i, WibmoSDK.REQUEST_CODE_IAP_PAY);
										}
									}
									else
									{
										Intent i = new Intent(MVisaMerchantAmountActivity.this, InAppActivity.class);
										i.putExtra("WPayInitRequest", res.getWPayInitRequest());
										i.putExtra("WPayInitResponse", res.getWPayInitResponse());
										i.putExtra("autoSubmitIAPTxn", RemoteConfigFlags.isMvisaIapAutoSubmitEnabled());
		
										startActivityForResult(i, WibmoSDK.REQUEST_CODE_IAP_PAY);
									}
								}            
							});
					compositeSubscription.add(subscription);
				}
			}
		}
	}
	/**
	 * Called after the linked-card check. With added cards it starts the payment. Otherwise it
	 * offers load money for loadAmount rounded up to a whole number, so 99.99 becomes 100. A successful
	 * load returns as request 100 and starts the payment.
	 */
	ResultCallback cardSelectionListener =new ResultCallback()
	{
		@Override
		public void onComplete(){

			// Uses the secureFundsReqRes stored by the last successful request, so this callback
			// must follow handleMVisaSecureFunds.
			if(UserSession.getAddedCards(getActivity())){
				Intent i = new Intent(activity, InAppActivity.class);
				i.putExtra("WPayInitRequest", secureFundsReqRes.getWPayInitRequest());
				i.putExtra("WPayInitResponse", secureFundsReqRes.getWPayInitResponse());
				i.putExtra("autoSubmitIAPTxn", RemoteConfigFlags.isMvisaIapAutoSubmitEnabled());

				activity.startActivityForResult(i, WibmoSDK.REQUEST_CODE_IAP_PAY);
			}
			else{
				final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle(getString(R.string.mvisa_pay_with_wallet_alert_title));
				alert.setMessage(getString(R.string.mvisa_pay_with_wallet_alert_message));
				alert.setCancelable(false);
				alert.setPositiveButton(getString(com.telrovan.R.string.label_ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent loadMoneyIntent = UiUtils.loadMoneyIntent(activity);
						loadMoneyIntent.putExtra("amount", (long) Math.ceil(loadAmount));
						activity.startActivityForResult(loadMoneyIntent, 100);						
					}
				});
				alert.setNegativeButton(getString(com.telrovan.R.string.label_cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
					}
				});				
				alert.show();
			}


		}

	};
	/**
	 * Routes each returned screen by request code: IAP_PAY for the in-app payment, 103 for the
	 * status screen, 100 for load money, 24673 for login and 204 for card selection. Any other
	 * code is ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) {	
			StringBuilder sb = new StringBuilder();

			// A completed in-app payment is attached to the stored request and processed on an io
			// thread; on success MVisaStatusActivity opens with the final result.
			if (resultCode == RESULT_OK) {
				WPayResponse resp = WibmoSDK.processInAppResponseWPay(data);

				new StringBuilder("resCode: ").append(resp.getResCode()).append("; ResDesc: ").append(resp.getResDesc());
				sb.append("resCode: " + resp.getResCode()).append("\n");
				sb.append("resDesc: " + resp.getResDesc()).append("\n");
				sb.append("wPayTxnId: " + resp.getWibmoTxnId()).append("\n");
				sb.append("msgHash: " + resp.getMsgHash()).append("\n");
				sb.append("dataPickUpCode: " + resp.getDataPickUpCode()).append("\n");

				// Without a stored request there is nothing to complete, so the screen closes with
				// a generic error.
				if (secureFundsReqRes != null) {
					secureFundsReqRes.setWPayResponse(resp);

					final MVisaSecureFundsReqRes reqRes = secureFundsReqRes;
					if (reqRes.getWPayResponse() != null) {
						new StringBuilder("handleMVisaPushFunds: ").append(reqRes.getWPayResponse().getWibmoTxnId());
					}

					Observable.OnSubscribe<MVisaSecureFundsReqRes> onSubscribe = new Observable.OnSubscribe<MVisaSecureFundsReqRes>() {

						@Override
						public void call(Subscriber<? super MVisaSecureFundsReqRes> observer) {
							try {
								MVisaSecureFundsReqRes res = MVisaSecureFunds.processSecureFunds(MVisaMerchantAmountActivity.this, reqRes);
								observer.onNext(res);
							} catch (Throwable e) {
								observer.onError(e);
							} finally {
								observer.onCompleted();
							}
						}            
					};

					showWait(true);

					Subscription subscription = Observable.create(onSubscribe)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<MVisaSecureFundsReqRes>() {
								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable e) {
									showWait(false);
									UiUtils.handleError(MVisaMerchantAmountActivity.this, e, true);
								}

								@Override
								public void onNext(MVisaSecureFundsReqRes res) {					

									showWait(false);
									secureFundsReqRes = res;
									Intent mVisaStatusIntent = new Intent(MVisaMerchantAmountActivity.this, MVisaStatusActivity.class);
									mVisaStatusIntent.putExtra("MVisaSecureFundsReqRes", res);
									// A keyed id without dialog data passes the fields; otherwise
									// qrData holds the id and type written before the request.
									if (qrData == null) {
										mVisaStatusIntent.putExtra("merchantID", merchantId);
										mVisaStatusIntent.putExtra("merchantType", merchantType);
									} else {
										mVisaStatusIntent.putExtra("merchantID", qrData.merchantId);
										mVisaStatusIntent.putExtra("merchantType", qrData.merchantName);
									}									
									// The status screen returns as request 103, and its result
									// code and data are handed to this screen's caller before it
									// closes.
									startActivityForResult(mVisaStatusIntent, 103);										
								}            
							});
					compositeSubscription.add(subscription);
				} else {
					UiUtils.showErrorToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
					finish();
				}
			} else {
				// For a cancelled or failed payment, ResCode "204" with a non-empty analytics
				// token asks the user for a reason and logs the transaction with the stored
				// request and response. Every other case shows the same alert.
				if (data != null) {
					String resCode = data.getStringExtra("ResCode");
					String resDesc = data.getStringExtra("ResDesc");
					sb.append("resCode: " + resCode).append("\n");
					sb.append("resDesc: " + resDesc).append("\n");
					if ("204".equals(resCode)) {
						boolean chkTkn = AnalyticalUtil.getmToken()!=null?!AnalyticalUtil.getmToken().isEmpty():false;
						if (chkTkn) {
							InAppUtil.askReasonForAbort(activity, requestCode, resultCode, data, new AbortReasonCallback() {

								@Override
								public void onSelection(Context context,
										int requestCode, int resultCode,
										Intent data, String selectedReason,
										String selectedMeta) {

									HashMap<String, String> txnData = (HashMap<String, String>) 
											MixpanelTracker.collectIntentData(getActivity(), data, selectedReason, selectedMeta);

									if (secureFundsReqRes != null && secureFundsReqRes.getWPayInitRequest() != null) {
										AnalyticalUtil.logTxn(activity.getApplicationContext(), txnData, 
												secureFundsReqRes.getWPayInitRequest(), secureFundsReqRes.getWPayInitResponse(), 
												requestCode, resultCode, data);
									}									
								}
							});
						} else {
							UiUtils.showAlert(activity, "Funds could not be debited to process your payment!");
						}
					} else {
						UiUtils.showAlert(activity, "Funds could not be debited to process your payment!");
					}
				} else {
					UiUtils.showAlert(activity, "Funds could not be debited to process your payment!");
				}
			}
		} else if (requestCode == 103) {
			setResult(resultCode, data);
			finish();
		} else if( requestCode == 100){
			// Money was loaded, so the stored payment request starts again; a cancelled load does
			// nothing.
			if(resultCode == RESULT_OK){				
				Intent intent = new Intent (activity, InAppActivity.class);
				intent.putExtra("WPayInitRequest", secureFundsReqRes.getWPayInitRequest());
				intent.putExtra("WPayInitResponse", secureFundsReqRes.getWPayInitResponse());
				intent.putExtra("autoSubmitIAPTxn", RemoteConfigFlags.isMvisaIapAutoSubmitEnabled());

				activity.startActivityForResult(intent, WibmoSDK.REQUEST_CODE_IAP_PAY);									
			}
		}
		else if (requestCode == 24673) {
			// After a successful login the pay-button path runs again; a failed login closes the
			// screen.
			if(resultCode == RESULT_OK) {
				if(validateAmount()) {
					Intent intent = new Intent(getActivity().getApplicationContext(), LoadMoneyV2SelectCardActivity.class);
					intent.putExtra("reqForCardSel", true);
					intent.putStringArrayListExtra("cardTypePassed", cardTypes);
					intent.putExtra("amount", amount);
					getActivity().startActivityForResult(intent, 204);
				}
			} else {
					UiUtils.showErrorToast(this.getActivity(), getString(com.telrovan.R.string.error_generic_try_after_st));
					activity.finish();
			}
		} else if (requestCode == 204) {
			// The selected card is saved before handleMVisaSecureFunds, which reads cardType,
			// onUs, cardId and cardInfo. onUs defaults to 2, which rules out the Rupay QR route. A
			// cancelled selection does nothing.
			if(resultCode == RESULT_OK){
				cardNumber = data.getStringExtra("cardNumber");
				cardId = data.getStringExtra("cardId");
				if(cardId == null){
					cardInfo = (CardInfo)data.getSerializableExtra("cardInfo");
				}
				cardType = data.getStringExtra("cardType");
				onUs = data.getIntExtra("onUs", 2);
				handleMVisaSecureFunds();														
			}
		}
	}
	
	/**
	 * Each showWait(true) in this class is paired with showWait(false) in the matching onNext and
	 * onError. Orientation stays locked and the pay button hidden between the two calls.
	 */
	@Override
	public void showWait(boolean show) {	
		if (show) {
			UiUtils.lockOrientation(this);
			payButton.setVisibility(View.GONE);
			if (smoothProgressBar != null) {
				smoothProgressBar.setVisibility(View.VISIBLE);
				smoothProgressBar.progressiveStart();
			}
		} else {
			if (smoothProgressBar != null) {
				smoothProgressBar.progressiveStop();
				smoothProgressBar.setVisibility(View.GONE);			
			}
			payButton.setVisibility(View.VISIBLE);
			UiUtils.resetOrientation(this);
		}
	}
}
