/*
 * Turns received push messages into app behaviour and keeps the device's push token registered.
 * registerFcmToken decides whether the stored token is stale, then hands the current Firebase
 * token, on an IO thread, to storeRegistrationId. That method registers it with the server,
 * records it with the app version and hashed account identifiers in the GCM_PREF preferences, and
 * passes it to the other push helpers. handleMessage reads a received Bundle and either runs a
 * click action, sends an analytics event or builds one of several notifications, with many
 * branches swallowing their own exceptions. getStoredAccountNumber reads back what
 * storeRegistrationId saved.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.prefs.PrefsEditorHolder;
import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.core.pojo.SendMoneyReq;
import com.meltelix.wibmo.core.pojo.TxnNotifyData;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MainActivity;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.wallet.notification.GenericNotificationData;
import com.meltelix.wibmo.wallet.notification.NotificationCache;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.helper.TelroVanConstants;

import java.util.Date;

import org.json.JSONObject;

import rx.Observable;
import rx.Observer;

public final class GcmHandler {

	public static int notificationId = 0;

	/**
	 * Skips re-registration when the session already reports a registration, a still-valid stored
	 * id exists, and its hash matches the login response's gcmB64Hash or there is no login
	 * response. Otherwise it pushes the current Firebase token. Exceptions other than
	 * WibmoAuthExpiredException go to Bugsnag.
	 */
	public static void registerFcmToken(final Activity activity) {
		try {
			final SharedPreferences gcmPrefs = activity.getSharedPreferences("GCM_PREF",
					Context.MODE_PRIVATE);
			String registrationId = gcmPrefs.getString("registration_id", "");
			// A blank stored id and an id saved under another app version code are both treated as
			// absent, which forces the registration below. A missing appVersion entry reads as
			// Integer.MIN_VALUE and so mismatches any normal version code.
			if (registrationId.trim().length() == 0) {
				registrationId = "";
			} else {
				final int registeredVersion = gcmPrefs.getInt("appVersion", Integer.MIN_VALUE);
				final int currentVersion = ServiceApiClient.getAppVersionCode(activity.getApplicationContext());
				if (registeredVersion != currentVersion) {
					registrationId = "";
				}
			}

			// Both conditions must hold before skipping is considered; inside, a missing login
			// response also returns, so nothing is sent before login data exists.
			if (UserSession.isGcmRegistered() && registrationId.trim().length() > 0) {
				final String gcmB64Hash = Base64Hasher.hashBase64(registrationId);
				if (UserSession.getLoginResponse() == null) {
					return;
				}
				if (gcmB64Hash.equals(UserSession.getLoginResponse().getGcmB64Hash())) {
					return;
				}
			}

			final Context appContext = activity.getApplicationContext();

			// The token sent is the current Firebase token, not the stored id. A null or empty
			// token ends the method without any registration.
			final String fcmToken = FirebaseInstanceId.getInstance().getToken();

			if (fcmToken != null && !fcmToken.isEmpty()) {
				// The server registration and preference writes run on the IO scheduler, with
				// results observed on the main thread, so the calling activity is not blocked.
				Observable.create(new Observable.OnSubscribe() {
					@Override
					public void call(final Object subscriberObj) {
						final rx.Subscriber subscriber = (rx.Subscriber) subscriberObj;
						try {
							// Registers the token first, then hands it to KiaskMessenger with the
							// app_package_name string; any throw goes to onError and skips onNext.
							GcmHandler.storeRegistrationId(appContext, fcmToken);
							if (fcmToken != null) {
								KiaskMessenger.getInstance().setGCMToken(fcmToken, activity.getString(R.string.app_package_name));
							}
							subscriber.onNext(true);
						} catch (final Throwable ex1) {
							subscriber.onError(ex1);
							return;
						} finally {
							subscriber.onCompleted();
						}
					}
				}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new Observer() {

							@Override
							public void onNext(final Object done) {
							}

							@Override
							public void onCompleted() {

							}

							@Override
							public void onError(Throwable e) {
								// Expired-auth errors are not reported; any other error is sent to
								// Bugsnag.
								if (!(e instanceof WibmoAuthExpiredException))
									Bugsnag.notify(e);
							}
						});
			}
		} catch (final Exception e1) {
			if (!(e1 instanceof WibmoAuthExpiredException))
				Bugsnag.notify(e1);
		}
	}

	/**
	 * Returns true only when Google Play services report SUCCESS. On any other result it returns
	 * false, and it also shows the resolution dialog when the user can resolve the error.
	 */
	public static boolean checkPlayServices(final Activity activity) {
		final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

		final int result = googleAPI.isGooglePlayServicesAvailable(activity);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				// 9000 is the request code of the resolution dialog
				googleAPI.getErrorDialog(activity, result,
						9000).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Each stage sits in its own try, so a failure in server registration, preference writing or
	 * any one helper does not stop the rest. The DownloadUserDefaultMobile cache download is
	 * queued at the end even when earlier stages failed.
	 */
	public static void storeRegistrationId(final Context context, final String regId) {
		try {
			// Preferences are written only when the server accepts the device; a rejected
			// registration leaves the previously stored id and version untouched.
			if (WibmoApi.registerDevice2(context, regId)) {
				final SharedPreferences gcmPrefs = context.getSharedPreferences("GCM_PREF",
						Context.MODE_PRIVATE);
				int appVersion = ServiceApiClient.getAppVersionCode(context);
				final SharedPreferences.Editor editor = gcmPrefs.edit();
				editor.putString("registration_id", regId);
				editor.putInt("appVersion", appVersion);
				// The identifiers are stored in hashBase64 form and only when present. A failure
				// here is reported, but the id and version put above are still committed.
				try {
					if (UserSession.getProgramIdValue() != null) {
						editor.putString("pc_program_id", Base64Hasher.hashBase64(UserSession.getProgramIdValue()));
					}
					if (UserSession.getPcAccountNumber2() != null) {
						editor.putString("pc_ac_num", Base64Hasher.hashBase64(UserSession.getPcAccountNumber2()));
					}
				} catch (final Throwable ex1) {
					Bugsnag.notify(ex1);
				}
				// commit writes synchronously; when called from registerFcmToken this happens on
				// the IO scheduler.
				editor.commit();
			}
		} catch (final Throwable ex1) {
			Bugsnag.notify(ex1);
		}
		// The token is passed to the other push helpers even if server registration failed or
		// returned false.
		try {
			IntercomHelper.sendPushToken(regId);
		} catch (final Throwable ex1) {
			Bugsnag.notify(ex1);
		}

		try {

			MixpanelTracker.track(regId);

		} catch (final Throwable ex1) {
			Bugsnag.notify(ex1);
		}

		try {

			ZineoneHelper.registerPush(regId);

		} catch (final Throwable ex1) {
			Bugsnag.notify(ex1);
		}

		CacheService.enqueueDownload(context, "DownloadUserDefaultMobile");
	}

	/**
	 * Returns the hashBase64 form of the account number saved by storeRegistrationId, or null if
	 * none was saved.
	 */
	public static String getStoredAccountNumber(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("GCM_PREF", Context.MODE_PRIVATE);
		return prefs.getString("pc_ac_num", null);
	}

	/**
	 * Checks run in a fixed order and the first match wins: debugAppOnly, then doAction, then the
	 * FetchRemoteConfig and CountInstallations actions, then the mp_message, zineone_data and
	 * aps-plus-chatType payload keys, and only then the other action names. A payload with
	 * mp_message is therefore shown as a plain or offer notification even if it also carries an
	 * action such as TxnNotification.
	 */
	public static void handleMessage(final Context context, final Bundle extras) {
		NotificationUtil.getNotificationManager(context);
		final String action = extras.getString("action");
		final String trackerId = extras.getString("tracker_id");
		final String debugAppOnly = extras.getString("debugAppOnly");

		// Only the exact string true suppresses handling; any other value, or none, continues.
		if (debugAppOnly != null && "true".equals(debugAppOnly)) {
			// return with no tunes if debug mode
			return;
		}

		final boolean doAction = extras.getBoolean("doAction", false);
		if (doAction) {
			int actionOnClick = 0;
			try {
				final String actionOnClickStr = extras.getString("actionOnClick", "0");
				// A missing or non-numeric actionOnClick leaves 0, e.g. "abc" gives 0 and "5"
				// gives 5. 0 opens MainActivity; anything else runs the slide action.
				actionOnClick = Integer.parseInt(actionOnClickStr);
			} catch (final NumberFormatException ex) {
			}
			final String actionOnClickData = extras.getString("actionOnClickData");
			if (actionOnClick != 0) {
				SlideActionHandler
						.handleSlideAction(context, actionOnClick, actionOnClickData, null);
			} else {
				context.startActivity(new Intent(context, MainActivity.class));
			}
		} else {
			// send action to analytics; read "action" and must know which event to track
			// on analytics
			if (action != null) {
				if (action.equals("FetchRemoteConfig")) {
					RemoteConfigFlags.fetchRemoteConfig(0);
					return;
				} else if (action.equals("CountInstallations")) {
					// Sent as a non-transaction event, so AnalyticsTracker2 gives it value 1 and
					// the label InstallCount followed by " - " and the tickerid, or just
					// InstallCount when tickerid is absent.
					final String tickerid = extras.getString("tickerid");
					final WibmoEvent event = new WibmoEvent();

					event.setEventType(WibmoEvent.TYPE_NON_TXN);
					event.setStatus(tickerid);
					AnalyticsTracker2.sendEvent("InstallCount", event);

					return;
				}
			}

			if (extras.containsKey("mp_message")) {
				final String message = extras.getString("mp_message");
				final String offerImageUrl = extras.getString("offerImageUrl");
				// Without an image URL, a plain action notification is shown with the message as
				// both ticker and text and actionOnClick 0. With one, the offer path reads all its
				// fields from the same extras.
				if (offerImageUrl == null) {
					NotificationUtil.showActionNotification(context,
							message,
							context.getString(com.telrovan.R.string.app_name),
							message, 0, null, trackerId);
				} else {
					showOfferNotification(context, extras);
				}
			} else if (extras.containsKey("zineone_data")) {
				// This payload keeps its text under message rather than mp_message but is
				// otherwise handled the same way.
				final String message = extras.getString("message");
				final String offerImageUrl = extras.getString("offerImageUrl");
				if (offerImageUrl == null) {
					NotificationUtil.showActionNotification(context,
							message,
							context.getString(com.telrovan.R.string.app_name),
							message, 0, null, trackerId);
				} else {
					showOfferNotification(context, extras);
				}
			} else if (extras.containsKey("aps") && extras.containsKey("chatType")) {
				String title = null;
				int id = 1;
				String body = null;

				try {

					String aps = (String) extras.get("aps");
					JSONObject jsonObject;
					jsonObject = new JSONObject(aps);

					// "alert" holds "title:body"
					body = jsonObject.get("alert").toString().split(":", 2)[1];
					// Only the first colon splits, e.g. alert "Shop: hi: there" gives title "Shop"
					// and body " hi: there". An alert with no colon makes index 1 throw, and the
					// outer catch returns without a notification; a non-numeric badge does the
					// same.
					title = jsonObject.get("alert").toString().split(":", 2)[0];
					// The badge value becomes the id passed to showFindBusinessNotification,
					// replacing the default of 1.
					id = Integer.valueOf(jsonObject.get("badge").toString());

					String from_jid = extras.getString("from_jid");
					String messageId = extras.getString("messageId");
					String chatType = extras.getString("chatType");

					if (aps == null) {
						return;
					} else {
						try {
							TelroVanConstants.logInfo("body", body);
							NotificationUtil.showFindBusinessNotification(body, id, title);
						} catch (Exception e) {
						}

					}

				} catch (Exception e) {
					return;
				}
			} else if (action != null) {
				// Transaction notifications build a TxnNotifyData from string extras. Any parse
				// failure, such as a non-numeric time, is swallowed and no notification is shown.
				if (action.equals("TxnNotification")) {
					try {
						// fields in txn notification; txnId, amount, narration, time, txnType
						final String ticker = extras.getString("ticker");
						final String title = extras.getString("title");
						final String message = extras.getString("detail");
						final String time = extras.getString("time");
						final String amount = extras.getString("amount");
						final String narration = extras.getString("narration");
						final String txnId = extras.getString("txnId");
						final String tToken = extras.getString("tToken");
						final String td = extras.getString("td");// transferDescription
						final String txnType = extras.getString("txnType");
						final String locationPosting = extras.getString("locationPosting");
						final String locationPostingKey = extras.getString("locationPostingKey");

						final TxnNotifyData txnNotifyData = new TxnNotifyData();
						txnNotifyData.setTxnId(txnId);
						txnNotifyData.settToken(tToken);
						txnNotifyData.setAmount(amount);
						txnNotifyData.setNarration(narration);
						txnNotifyData.setTransferDescription(td);
						if (time != null) {
							// time is read as milliseconds since the epoch, e.g. "1000" is one
							// second after it; when absent, the current time is used.
							txnNotifyData.setTime(new Date(Long.parseLong(time)));
						} else {
							txnNotifyData.setTime(new Date());
						}
						txnNotifyData.setTxnType(txnType);

						// Only the exact string true enables location posting; null or any other
						// value disables it.
						if ("true".equals(locationPosting)) { // locationPosting = true
							txnNotifyData.setLocationPosting(true);
						} else {
							txnNotifyData.setLocationPosting(false);
						}
						txnNotifyData.setLocationPostingKey(locationPostingKey);

						NotificationUtil
								.showTxnNotification(context, ticker, title, message, time,
										txnNotifyData);
						// The balance refresh is queued only for a logged-in session.
						if (UserSession.isLoggedIn()) {
							CacheService.enqueueDownload(context, "DownloadAccountBalance");
						}
					} catch (final Exception ex) {
					}

				} else if (action.equals("ReqForPayment")) {
					try {
						final String ticker = extras.getString("ticker");
						final String title = extras.getString("title");
						final String message = extras.getString("detail");
						final String time = extras.getString("time");
						final String recName = extras.getString("rec_name");
						final String recUas = extras.getString("rec_uas");
						final String recUast = extras.getString("rec_uast");
						final String amount = extras.getString("amount");
						final String currencyCode = extras.getString("currency_code");
						final String transDesc = extras.getString("trans_desc");
						final String transType = extras.getString("trans_type");
						final String paymentReqId = extras.getString("payment_req_id");
						final String source = extras.getString("source");
						final String image = extras.getString("image");
						final String messageHash = extras.getString("message_hash");

						// The request is only carried into the payment request notification;
						// nothing is sent from here.
						final SendMoneyReq sendMoneyReq = new SendMoneyReq();
						sendMoneyReq.setRecName(recName);
						sendMoneyReq.setRecUserAccessString(recUas);
						sendMoneyReq.setRecUserAccessStringType(recUast);
						sendMoneyReq.setAmount(amount);
						sendMoneyReq.setCurrencyCode(currencyCode);
						sendMoneyReq.setTransDesc(transDesc);
						sendMoneyReq.setTransType(transType);
						sendMoneyReq.setSource(source);
						sendMoneyReq.setImage(image);
						sendMoneyReq.setPaymentReqId(paymentReqId);
						sendMoneyReq.setMessageHash(messageHash);

						NotificationUtil
								.showPaymentRequestNotification(context, ticker, title, message, time,
										sendMoneyReq);

					} catch (final Exception ex) {
					}

				} else if (action.equals("PCNotification")) {
					final String ticker = extras.getString("ticker");
					final String title = extras.getString("title");
					final String message = extras.getString("detail");
					final String time = extras.getString("time");
					NotificationUtil.showGenericNotification(context, ticker, title, message, time);
				} else if (action.equals("ReqForIAP-WPay")) {
					try {
						final String ticker = extras.getString("ticker");
						final String title = extras.getString("title");
						final String message = extras.getString("detail");
						final String time = extras.getString("time");
						final String wPayInitRequest = extras.getString("wPayInitRequest");
						final String wPayInitResponse = extras.getString("wPayInitResponse");

						NotificationUtil
								.showIapWpayNotification(context, ticker, title, message, time,
										wPayInitRequest,
										wPayInitResponse);
					} catch (final Exception ex) {
					}

				} else if (action.equals("ReqForIAP-w2fa")) {
					try {
						final String ticker = extras.getString("ticker");
						final String title = extras.getString("title");
						final String message = extras.getString("detail");
						final String time = extras.getString("time");
						final String w2faInitRequest = extras.getString("w2faInitRequest");
						final String w2faInitResponse = extras.getString("w2faInitResponse");

						NotificationUtil
								.showIapW2faNotification(context, ticker, title, message, time,
										w2faInitRequest,
										w2faInitResponse);
					} catch (final Exception ex) {
					}
				} else if (action.equals("ReqForIAP-W2FA")) {
					try {
						final String ticker = extras.getString("ticker");
						final String title = extras.getString("title");
						final String message = extras.getString("detail");
						final String time = extras.getString("time");
						final String w2faInitRequest = extras.getString("w2faInitRequest");
						final String w2faInitResponse = extras.getString("w2faInitResponse");

						NotificationUtil
								.showIapW2faNotification(context, ticker, title, message, time,
										w2faInitRequest,
										w2faInitResponse);
					} catch (final Exception ex) {
					}
				} else if (action.equals("NotifyOffer")) {
					showOfferNotification(context, extras);
				} else if (action.equals("NotifyGeneric")) {
					try {
						final String ticker = extras.getString("ticker");
						final String title = extras.getString("title");
						final String message = extras.getString("detail");
						final String time = extras.getString("time");

						int actionOnClick = 0;
						try {
							final String actionOnClickStr = extras.getString("actionOnClick", "0");
							actionOnClick = Integer.parseInt(actionOnClickStr);
						} catch (final NumberFormatException ex) {
						}
						final String actionOnClickData = extras.getString("actionOnClickData");

						// gnd is used only for the notification cache, and only when saving
						// notifications is enabled. The notification that is shown takes the raw
						// fields instead.
						final GenericNotificationData gnd = new GenericNotificationData();
						gnd.action = action;
						gnd.title = title;
						gnd.ticker = ticker;

						if (time != null) {
							gnd.time = (new Date(Long.parseLong(time)));
						} else {
							gnd.time = (new Date());
						}
						gnd.detail = message;

						NotificationUtil
								.showActionNotification(context, ticker, title, message, actionOnClick,
										actionOnClickData, trackerId);
						if (AppPreferenceUtils.isSaveNotificationEnabled(context)) {
							NotificationCache.saveNotification(context, gnd);
						}

					} catch (final Exception ex) {
					}

				} else if (action.equals("NotifyClear")) {
					try {
						final String orgAction = extras.getString("org_action");

						if (orgAction != null) {
							final String tag = extras.getString("tag");
							// Clearing a notification from an in-app payment request (WPay or
							// either W2FA spelling) passes delay 3000; any other original action
							// passes 0. Without org_action nothing is cancelled.
							final int delay = (("ReqForIAP-WPay".equals(orgAction)) ||
									("ReqForIAP-W2FA".equals(orgAction)) || ("ReqForIAP-w2fa"
									.equals(orgAction)) ? 3000 : 0);
							NotificationUtil.cancelNotification(context, tag, delay);
						}
					} catch (final Exception ex) {
					}

				} else if (action.equals("NotifyKill")) {
					try {
						// Logs the user out: the session is cleared, the active user is switched
						// to an empty one, then stored user data is removed. A failure partway
						// leaves the later steps undone and is ignored.
						UserSession.clearSession();
						UserSession.switchUser(context, "");

						UserSession.clearUserData(context);
					} catch (final Exception ex) {
					}

				} else if (action.equals("eBillPushNotification")) {
					try {

						final String eBillId = extras.getString("eBillID");

						final String ticker = extras.getString("ticker");
						final String title = extras.getString("title");
						final String message = extras.getString("detail");
						final String time = extras.getString("time");

						NotificationUtil
								.showEBillNotification(context, ticker, title, message, time, eBillId);

					} catch (final Exception ex) {
					}

				} else {
					// Unrecognised actions show nothing and are reported together with the whole
					// extras bundle.
					Bugsnag.notify(new Exception("Unknown action got in gcm! " + action + ";" + extras));
				}
			}
		}
	}

	/**
	 * Used for NotifyOffer and for payloads that include offerImageUrl. The notification is shown
	 * only when the display-offer-notification preference is on, with its default coming from
	 * resources. Caching depends separately on the save setting, so an offer can be cached without
	 * being displayed. Any failure, such as a non-numeric time, ends silently.
	 */
	private static void showOfferNotification(final Context context, final Bundle extras) {
		try {
			final String ticker = extras.getString("ticker");
			final String title = extras.getString("title");
			final String message = extras.getString("detail");
			final String time = extras.getString("time");
			final String offerImageUrl = extras.getString("offerImageUrl");
			final String trackerId = extras.getString("tracker_id");
			final boolean offerSave = extras.getBoolean("offerSave");

			int actionOnClick = 0;
			try {
				final String actionOnClickStr = extras.getString("actionOnClick", "0");
				actionOnClick = Integer.parseInt(actionOnClickStr);
			} catch (final NumberFormatException ex) {
			}
			final String actionOnClickData = extras.getString("actionOnClickData");

			final GenericNotificationData gnd = new GenericNotificationData();
			// The cached entry is always tagged NotifyOffer, whichever payload led here, and
			// unlike NotifyGeneric it also keeps the click action and image URL.
			gnd.action = ("NotifyOffer");
			gnd.title = title;
			gnd.ticker = ticker;

			if (time != null) {
				gnd.time = (new Date(Long.parseLong(time)));
			} else {
				gnd.time = (new Date());
			}
			gnd.detail = message;
			gnd.actionOnClick = actionOnClick;
			gnd.actionOnClickData = actionOnClickData;
			gnd.imageUrl = offerImageUrl;

			final PrefsEditorHolder prefsHolder = new PrefsEditorHolder(context);
			if (prefsHolder.getBoolean(context.getString(R.string.checkbox_display_offer_notification_key),
					context.getResources().getBoolean(R.bool.checkbox_display_offer_notification_default))) {

				NotificationUtil
						.showOfferNotification(context, ticker, title, message, offerImageUrl, actionOnClick,
								actionOnClickData, trackerId);

			}

			if (AppPreferenceUtils.isSaveNotificationEnabled(context)) {
				NotificationCache.saveNotification(context, gnd);
			}
		} catch (final Exception ex) {
		}
	}
}
