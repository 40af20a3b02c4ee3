/*
 * Displays the string from the qrData extra as a QR code and offers several ways to hand the same
 * string to another device: a LanmeTra session, an Android Beam NDEF push message, writing the
 * string to an NFC tag, and an emailed bill. A LanmeTra session answers "SendQRCode" requests, and
 * tapping the QR image also sends the string over it. The Beam push message is registered once in
 * onCreate. Tag writing follows the checkbox: updateForegroundDispatch turns dispatch on or off.
 * Tags then arrive through onNewIntent, which checks the tag's technologies and writability before
 * writeTag does the I/O. The email send runs through EBillApi on an io thread, and the LanmeTra
 * session is released for that time and rebuilt when the result arrives.
 */
package com.meltelix.wibmo.wallet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.EBillApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;
import com.lanmetra.sdk.LanmeTra;

import java.io.IOException;
import java.nio.charset.Charset;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

//Bills activity
public class ShowQRCodeActivity extends WibmoLoggedinNonTopLevelActivity {

	/**
	 * Shows qrData as a QR code and can also hand it over by LanmeTra, Android Beam push, an NFC
	 * tag write or an emailed bill.
	 */
	private View rootView = null;
	private Context context = null;
	private TextView nfcText = null;
	private CheckBox nfcWriteCheckBox = null;
	private TextView nfcWriteStatusView = null;

	private IntentFilter[] intentFilters = null;
	private boolean foregroundEnabled = false;
	private PendingIntent foregroundIntent;
	/**
	 * Set once in onCreate from the package manager's NFC feature flag; onResume and onPause only
	 * touch foreground dispatch when it is true.
	 */
	private boolean nfcSupported;
	private boolean nfcDisabled;
	/**
	 * True between onResume and onPause. The checkbox listener changes foreground dispatch only
	 * while it is true, because NfcAdapter allows foreground dispatch to be enabled only for a
	 * resumed activity.
	 */
	private boolean resumed = false;

	private String qrTitle;
	private String qrMsg;
	String qrData;
	/**
	 * Mirrors the write checkbox and decides, in updateForegroundDispatch, whether tag intents are
	 * routed to this activity.
	 */
	boolean nfcWriteEnabled;
	/**
	 * When true, writeTag locks a pre-formatted tag after a successful write, which cannot be
	 * undone.
	 */
	private boolean makeReadOnly = false;
	/**
	 * Both defaults match the defaults used when reading the showNFC and showEmail extras, so a
	 * missing extra and a missing bundle behave the same.
	 */
	private boolean showNfc = true;
	private boolean showEmail = false;
	LanmeTra lanmeTra = null;
	private LinearLayout nfcLayout = null;
	@Override
	public void showWait(boolean waitOn) {
		// Drives the action bar's indeterminate progress indicator, turned on while the bill email
		// is being sent.
		setSupportProgressBarIndeterminateVisibility(waitOn);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();
		context = this;
		// LanmeTra starts before the extras are read. Its listener reads the qrData field only
		// when a request arrives, so it sees the value set below.
		initLanmeTra();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Keys absent from the bundle give null strings here, so qrTitle and qrMsg may stay
			// null.
			qrData = bundle.getString("qrData");
			qrTitle = bundle.getString("qrTitle");
			qrMsg = bundle.getString("qrMsg");
			showNfc = bundle.getBoolean("showNFC", true);
			showEmail = bundle.getBoolean("showEmail", false);
		}

		setContentView(R.layout.activity_showqrcode);
		doOnCreatePostChecks();
		// The action bar
		initCustomActionBar(false, true);

		nfcLayout = (LinearLayout) findViewById(R.id.layout_nfc);

		TextView qrTextView1 = (TextView)findViewById(R.id.text);
		qrTextView1.setText(qrMsg);

		nfcWriteCheckBox = (CheckBox) findViewById(R.id.nfcWriteCheckBox);
		nfcWriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				nfcWriteEnabled = isChecked;
				// Before the first onResume the new state is only recorded; onResume then applies
				// it through updateForegroundDispatch.
				if (resumed) {
					updateForegroundDispatch();
				}
			}
		});
		nfcWriteStatusView = (TextView) findViewById(R.id.nfcWriteStatus);

		nfcText = (TextView) findViewById(R.id.nfctext);
		nfcText.setText("");
		//attempting to generate qr code
		Bitmap myBitmap = UiUtils.generateQrCode(this, qrData);
		ImageView image = (ImageView) findViewById(R.id.image);
		image.setImageBitmap(myBitmap);

		// Tapping the QR image pushes the same qrData over LanmeTra.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lanmeTra != null)
					lanmeTra.send(LanmeTra.stringToBytes(qrData));
			}
		});

		nfcSupported = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

		if (showNfc && nfcSupported) {
			// The NFC section is shown or hidden by its layout size, full width and wrapped height
			// here and zero by zero below, rather than by visibility.
			nfcLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));//really show nfc section
			// Any exception while querying the adapter or building records is swallowed, so the
			// section stays laid out but keeps the empty status text.
			try {
				//detecting NFC devices if available
				NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
				// A device reporting the NFC feature can still return no adapter; in that case the
				// checkbox and status are not made visible here.
				if (mNfcAdapter == null) {
					nfcDisabled = false;
				} else if (!mNfcAdapter.isEnabled()) {
					// With NFC switched off the user only gets a toast; the checkbox is not made
					// visible, so tag writing cannot be turned on from this branch.
					UiUtils.showLongToast(context, getString(R.string.label_nfc_disabled));
					nfcDisabled = true;
				} else {
					// Level 14 is needed for setNdefPushMessage, and level 10 is the check used
					// for showing the write controls.
					if (Build.VERSION.SDK_INT >= 14) {
						nfcText.setText(R.string.label_your_device_supports_nfc);
					}
					if (Build.VERSION.SDK_INT >= 10) {
						nfcWriteCheckBox.setVisibility(View.VISIBLE);
						nfcWriteStatusView.setText("");
						nfcWriteStatusView.setVisibility(View.VISIBLE);
					}
					//register NDEF message to push
					if (Build.VERSION.SDK_INT >= 14) {
						NdefMessage msg;
						NdefRecord appRecord = NdefRecord.createApplicationRecord("com.meltelix.wibmo.wallet");
						// qrData is stored as the type field of an absolute-URI record with empty
						// id and payload; encoding as US-ASCII turns each non-ASCII character into
						// a '?' byte.
						NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, qrData.getBytes(Charset.forName("US-ASCII")), new byte[0], new byte[0]);
						// The application record follows the data record, so a receiving device
						// that has this package opens it with the pushed message.
						msg = new NdefMessage(ndefRecord, appRecord);
						mNfcAdapter.setNdefPushMessage(msg, this);
					}

				}
			} catch (Exception e) {
				//ignore
			}
		} else {//don't show nfc section
			// Zero-size params keep the view in the hierarchy but take no space.
			nfcLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}

		Button closeBtn = (Button)findViewById(R.id.close_button);
		UiUtils.styleButton(this, closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Button emailBtn = (Button)findViewById(R.id.email_button);
		UiUtils.styleButton(this, emailBtn);
		// INVISIBLE still reserves the button's space, so the layout does not shift between the
		// two modes.
		emailBtn.setVisibility(showEmail? View.VISIBLE : View.INVISIBLE);
		// Kept as a named reference because inside the anonymous listeners "this" is the listener,
		// not the activity.
		final ShowQRCodeActivity activity = this;
		emailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				AlertDialog.Builder alertDialog;
				AlertDialog alert = null;
				alertDialog = new AlertDialog.Builder(activity);

				LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.dialog_email_bill, null);
				final EditText customerName = (EditText)dialogLayout.findViewById(R.id.customer_name);
				final EditText customerEmail = (EditText)dialogLayout.findViewById(R.id.customer_email);

				alertDialog.setView(dialogLayout);

				// Only OK or Cancel can close the dialog; a tap outside or back does nothing.
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						final String name = customerName.getText().toString();
						final String email = customerEmail.getText().toString();

						// The send call blocks, so it is wrapped in an Observable and moved off
						// the main thread by subscribeOn below. A true or false result goes to
						// onNext and a thrown error to onError.
						Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
							@Override
							public final void call(Subscriber<? super Boolean> thisSubscriber) {
								try {
									boolean sent = EBillApi.sendEBillEmail(getApplicationContext(), name, email, qrData);
									thisSubscriber.onNext(new Boolean(sent));
								} catch (Throwable e) {
									thisSubscriber.onError(e);
								} finally {
									thisSubscriber.onCompleted();
								}
							}
						});

						// LanmeTra is released for the duration of the send. It is rebuilt in
						// both onNext and onError, and the lifecycle callbacks skip it while it is
						// null.
						if(lanmeTra != null)
							lanmeTra.onDestroy();
						lanmeTra = null;
						showWait(true);
						// Work runs on the io scheduler while results are observed on the main
						// thread, so toasts, the progress indicator and initLanmeTra run on the UI
						// thread.
						Subscription subscription = observable
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new Observer<Boolean>() {
								@Override
								public final void onNext(Boolean result) {
									showWait(false);
									// A false result from the API gets the generic try-later error
									// message rather than the error handler.
									if (result) {
										UiUtils.showLongToast(activity, getString(R.string.label_email_sent));
									} else {
										UiUtils.showLongToast(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
									}
									initLanmeTra();//initialize lanmeTra again now that we performed action nfc
								}
								@Override
								public final void onCompleted() {
									//this will be called on main thread
								}
								@Override
								public final void onError(Throwable throwable) {
									//this will be called on main thread
									showWait(false);
									UiUtils.handleError(activity, throwable, true);
									initLanmeTra();//initialize lanmeTra again now that we performed action nfc
								}
							});
						// Registered so that onDestroy's unsubscribe stops these callbacks once
						// the activity is gone.
						compositeSubscription.add(subscription);
					}
				});
				alertDialog.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
				alert = alertDialog.create();
				// A failure to show the dialog is reported to Bugsnag instead of crashing the
				// activity.
				try {
					alert.show();
				} catch (Throwable e) {
					Bugsnag.notify(e);
				}

			}
		});

		doHouseKeeping();
	}

	/**
	 * Creates a new LanmeTra session and answers "SendQRCode" requests with qrData. The app id
	 * resource must parse as an int, because only NBException is caught here. If the constructor
	 * throws, the field keeps its previous value.
	 */
	public final void initLanmeTra() {
		try {
			lanmeTra = new LanmeTra(this,
							Integer.parseInt(getString(R.string.lanmetra_appid)),
							getString(R.string.lanmetra_appkey));
			lanmeTra.startListening();
			lanmeTra.setLanmeTraListener(new LanmeTra.LanmeTraListener() {
				@Override
				public void OnReceiveError(int errorCode, String error) {
				}

				@Override
				public void OnReceiveData(byte[] data) {
					// Only a payload that converts to exactly "SendQRCode" gets a reply; any other
					// data is ignored.
					if ("SendQRCode".equals(LanmeTra.bytesToString(data))) {
						lanmeTra.send(LanmeTra.stringToBytes(qrData));
					}
				}
			});
		} catch (LanmeTra.NBException e) {
		}
	}

	/**
	 * Enables or disables NFC foreground dispatch depending on whether tag writing is enabled.
	 */
	@SuppressLint("NewApi")

	public final void updateForegroundDispatch() {
		// The adapter is looked up on every call rather than cached.
		NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter == null) {
			nfcDisabled = false;
		} else {
			if (!nfcWriteEnabled) {
				mNfcAdapter.disableForegroundDispatch(this);
			} else {
				// FLAG_ACTIVITY_SINGLE_TOP makes a tag intent reach this running instance through
				// onNewIntent instead of starting a new copy.
				foregroundIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				// All three NFC actions are captured, but onNewIntent acts only on
				// ACTION_TAG_DISCOVERED, so intents with the other two actions do nothing here.
				intentFilters = new IntentFilter[]{
						new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
						new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
						new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), };
				mNfcAdapter.enableForegroundDispatch(this, foregroundIntent, intentFilters, null);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared first so a checkbox change during pause does not try to enable dispatch while
		// the activity is not resumed.
		resumed = false;
		if(lanmeTra != null)
			lanmeTra.onPause();
		if(nfcSupported) {
			NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (mNfcAdapter != null) {
				// Foreground dispatch must be off before the activity leaves the foreground;
				// onResume re-enables it from the checkbox state.
				mNfcAdapter.disableForegroundDispatch(this);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unsubscribing first keeps a pending email result from calling initLanmeTra after the
		// session below is released.
		compositeSubscription.unsubscribe();
		if(lanmeTra != null)
			lanmeTra.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before updateForegroundDispatch so later checkbox changes take effect at once.
		resumed = true;
		if(lanmeTra != null)
			lanmeTra.onResume();
		if(nfcSupported) {
			//listening for NFC intent
			updateForegroundDispatch();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.ok_menu, menu);
		setActionBarTitle(getString(R.string.label_add_money));
		setActionBarSubTitle(getString(R.string.label_show_qr_bill));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Home goes to the load-money screen with a zero amount instead of just closing this
			// one.
			UiUtils.openLoadMoneyWithAmount(this, true, 0L);
			retVal = true;
		} else {
			// The close item finishes the activity but still passes the item on to the base class.
			if (id == R.id.menu_close) {
				finish();
			}
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
		{
			nfcWriteStatusView.setText(R.string.label_got_new_tag);
			// This key is the value of NfcAdapter.EXTRA_TAG.
			Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
			NdefFormatable ndefFormatable = NdefFormatable.get(tag);
			// The status text moves through stages (new tag, supported tag, writing, result) so
			// the user sees how far the tag got.
			if (isSupportedTech(tag.getTechList())) {
				nfcWriteStatusView.setText(R.string.label_got_new_tag_supported_tag);
				if(isTagWritable(tag)) {
					nfcWriteStatusView.setText(R.string.label_writing_to_tag_in_progress);
					NdefRecord ndeffRecord = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, qrData.getBytes(Charset.forName("US-ASCII")), new byte[0], new byte[0]);
					NdefMessage ndeffMessage = new NdefMessage(ndeffRecord);
					WriteResult result = writeTag(ndeffMessage, tag);
					// Code 1 means success and 0 failure. For a 48-byte tag and a 60-byte message,
					// the text becomes "Failed: Tag capacity is 48 bytes, message is 60 bytes.".
					String finalresultMessage = (result.code == 1) ? "Success: " : "Failed: ";
					finalresultMessage += result.message;
					Toast.makeText(context, finalresultMessage, Toast.LENGTH_SHORT).show();
					nfcWriteStatusView.setText(String.format(getString(R.string.label_writing_to_tag, finalresultMessage)));
				} else {
					nfcWriteStatusView.setText(R.string.label_tag_not_writable);
					Toast.makeText(context, getString(R.string.label_tag_not_writable), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "This tag type is not supported", Toast.LENGTH_SHORT).show();
			}
		}
	}

	//check if supported technologies are available on tag
	private static boolean isSupportedTech(String[] techList) {

		// Returns true only when all three groups are present: a Mifare tech (Ultralight or
		// Classic both set the same flag), NfcA, and Ndef or NdefFormatable. For NfcA,
		// MifareUltralight and NdefFormatable it returns true; for NfcA and Ndef alone it returns
		// false.
		boolean supported = false;
		boolean mifareUL = false;
		boolean ndef = false;
		boolean nfcA = false;

		// parse the tag's supported technologies
		for (String tech : techList) {
			if (tech.equals("android.nfc.tech.MifareUltralight")) mifareUL = true;
			else if (tech.equals("android.nfc.tech.MifareClassic")) mifareUL = true;
			else if (tech.equals("android.nfc.tech.NfcA")) nfcA = true;
			else if (tech.equals("android.nfc.tech.Ndef") ||
					tech.equals("android.nfc.tech.NdefFormatable")) ndef = true;
		}

		if (mifareUL && nfcA && ndef)
			supported = true;

		return supported;
	}

	@SuppressLint("NewApi")
	private boolean isTagWritable(Tag tag) {
		// Connects only to read the writable flag and closes again before returning. A tag without
		// the Ndef tech, such as one that is only NdefFormatable, gives false, and any I/O error
		// gives a toast and false.
		boolean writable = false;
		try{
			Ndef ndefTag = Ndef.get(tag);
			if (ndefTag != null) {
				ndefTag.connect();
				if (!ndefTag.isWritable()) {
					Toast.makeText(context,
							"Tag is read-only.",
							Toast.LENGTH_SHORT).show();
					ndefTag.close();
				} else {
					ndefTag.close();
					writable = true;
				}
			}
		}catch(Exception e){
			Toast.makeText(context, "Failed to read tag", Toast.LENGTH_SHORT).show();
		}
		return writable;
	}

	@SuppressLint("NewApi")
  private WriteResult writeTag(NdefMessage message, Tag tag) {
		// Size of the serialized message, compared with the tag's capacity before writing.
		int size = message.toByteArray().length;
		WriteResult result;
		Ndef ndef = null;
		NdefFormatable format = null;
		try{
			// An already NDEF-formatted tag is written directly; otherwise the tag is formatted
			// with the message in one step.
			ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();

				if (!ndef.isWritable()) {
					result = new WriteResult(0, "Tag is read-only");
				}
				else if (ndef.getMaxSize() < size) {
					String reason = "Tag capacity is " + ndef.getMaxSize() + " bytes, message is " + size + " bytes.";
					result = new WriteResult(0, reason);
				} else {
					ndef.writeNdefMessage(message);
					if (makeReadOnly) {
						ndef.makeReadOnly();
					}
					result = new WriteResult(1, "Wrote message to pre-formatted tag.");
				}
			} else {
				format = NdefFormatable.get(tag);
				if (format != null) {
					try {
						format.connect();
						format.format(message);
						result = new WriteResult(1, "Formatted tag and wrote message");
					} catch (IOException e) {
						result = new WriteResult(0, "Failed to format tag.");
					}
				} else {
					result = new WriteResult(0, "Tag doesn't support NDEF.");
				}
			}
		}catch(Exception e){
			result = new WriteResult(0, "Failed to write tag");
		} finally {
			// Both technologies are closed separately, and close errors are ignored so they cannot
			// replace the result already chosen.
			try {
				if (ndef != null) ndef.close();
			} catch (IOException e) {
				//ignore
			}
			try {
				if (format != null) format.close();
			} catch (IOException e) {
				//ignore
			}
		}
		return result;
	}


	/**
	 * Outcome of writeTag: code 1 for success, 0 for failure, with a message that onNewIntent
	 * shows after a "Success: " or "Failed: " prefix.
	 */
	private final class WriteResult {
		int code;
		String message;

		WriteResult(int _code, String _message) {
			this.code = _code;
			this.message = _message;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The shared LanmeTra instance, if one exists, replaces the one onCreate just created.
		if(LanmeTra.shared() != null)
			lanmeTra = LanmeTra.shared();
	}
}
