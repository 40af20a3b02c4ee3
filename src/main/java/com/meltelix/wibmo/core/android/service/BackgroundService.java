/*
 * Runs phone-verification status polling in the background. enqueueWork puts a job name into the
 * intent's data URI and a Serializable argument into an extra, and onHandleIntent reads both back
 * and dispatches on the job name. Only "CheckPVCStatus" does any work. It treats the argument as a
 * VerifyNewPhoneReq and polls the server until the SMS is reported, sending a second SMS once if
 * it lags. On success it persists the new proof keys. It logs a "PVC" event and shows a
 * notification with the outcome. Any other job name is accepted and ignored.
 */
package com.meltelix.wibmo.core.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.util.NotificationUtil;
import com.meltelix.wibmo.core.android.util.SmsUtil;
import com.meltelix.wibmo.core.DeviceProof;
import com.meltelix.wibmo.core.SimProofStore;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneReq;
import com.meltelix.wibmo.core.pojo.VerifyNewPhoneRes;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

import java.io.Serializable;

public class BackgroundService extends IntentService {

    public BackgroundService() {
        super("WibmoBgService");
    }

    /**
     * Starts the service with the job name as the intent data and the argument under the "param"
     * extra. onHandleIntent reads back these same strings, so callers must pass a job name such as
     * "CheckPVCStatus" exactly.
     */
    public static void enqueueWork(Context context, String work, Serializable param) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setData(Uri.parse(work));
        intent.putExtra("param", param);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String work = intent.getDataString();
        final Serializable param = intent.getSerializableExtra("param");

        // The job runs on the service's worker thread, so onHandleIntent returns only when polling
        // ends and the service stays alive until then. Every step uses the application context,
        // which outlives the service.
        new Thread() {
            @Override
            public final void run() {
                try {
                    ServiceApiClient.initialize(getApplicationContext());

                    if ("CheckPVCStatus".equals(work)) {
                        // success means the server reported the SMS with a passing status, and
                        // failed means a timeout or an exception. When both are false, the SMS
                        // arrived but the status did not pass, and that case gets its own
                        // notification below.
                        boolean success = false;
                        boolean failed = false;
                        String error = null;
                        try {
                            // A param that is not a VerifyNewPhoneReq makes this cast throw, which
                            // lands in the generic-error branch below.
                            VerifyNewPhoneReq req = (VerifyNewPhoneReq) param;

                            final long time = System.currentTimeMillis();

                            NotificationUtil.showOngoingNotification(getApplicationContext(), "checkPVCStatus", "Checking phone verification status",
                                    "Phone Validation",
                                    "Checking Status..",
                                    true);

                            // Poll the server every 5 seconds until it reports that the SMS has arrived
                            for (int i = 0; i < 24; i++) {
                                // The sleep comes before each check, so the first status request
                                // happens about 5 seconds after start. 24 rounds of 5 seconds
                                // bound the loop near two minutes.
                                Thread.currentThread().sleep(5 * 1000);

                                VerifyNewPhoneRes res = SimProofStore.checkPvcStatus(getApplicationContext(), req);
                                new StringBuilder().append("isSmsReached: ").append(res.isSmsReached());
                                new StringBuilder().append("isStatus: ").append(res.isStatus());
                                // Once the server has seen the SMS the loop ends either way; only
                                // a true status makes the run a success.
                                if (res.isSmsReached()) {
                                    if (res.isStatus()) {
                                        success = true;
                                    }
                                    break;
                                }

                                // Elapsed whole seconds since polling began, including time spent
                                // inside the status calls, not just the sleeps.
                                int sec = (int) ((System.currentTimeMillis() - time) / 1000);

                                // Either guard ends the run as a timeout: reaching the last of the
                                // 24 rounds, or passing 120 seconds. For example, slow responses
                                // could push round 20 past 2 minutes and trigger the second guard
                                // first.
                                if (i >= 23 || sec > 2 * 60) {
                                    failed = true;
                                    error = getString(R.string.error_phone_verification_timedout_for_service);
                                    break;
                                }

                                // After 30 seconds without the SMS, a second SMS goes to the
                                // request's alternate number, with the keyword string and a space
                                // in front of the body. Setting the flag first keeps it to one
                                // resend per request.
                                if (!req.isSecondSmsSent()
                                        && sec > 30
                                        && !res.isSmsReached()) {
                                    req.setSecondSmsSent(true);
                                    String keyword = getApplicationContext().getString(R.string.sms_keyword_phone_verification);
                                    String smsBodyFor2SMS = req.getSmsBodyFor2SMS();

                                    SmsUtil.sendSms(getApplicationContext(), req.getPhoneNubmerToSendFor2SMS(), keyword + " " + smsBodyFor2SMS, false);
                                }
                            }

                            // The event is built only when the loop finishes without throwing, so
                            // runs that end in an exception log no "PVC" event.
                            WibmoEvent wibmoEvent = new WibmoEvent();
                            wibmoEvent.setEventType(WibmoEvent.TYPE_NON_TXN);

                            if (success) {
                                // The save comes first, so the restore that follows the cache
                                // clear reads the newly saved keys from preferences.
                                SimProofStore.saveSimProof(getApplicationContext(), req.getRsaPubKey(), req.getAesKeyForRsa());
                                SimProofStore.clearCache();
                                SimProofStore.restoreFromPrefs(getApplicationContext());
                                // Verification type 2 also stores the same RSA public key and AES
                                // key as the device proof, then clears and reloads it the same
                                // way.
                                if (req.getVerificationType() == 2) {
                                    DeviceProof.storeDeviceProof(getApplicationContext(), req.getRsaPubKey(),
                                            req.getAesKeyForRsa());

                                    DeviceProof.clearCachedKeys();
                                    DeviceProof.loadDeviceProof(getApplicationContext());
                                }
                                wibmoEvent.setStatus("Pass");
                            } else {
                                wibmoEvent.setStatus("Failed");
                            }

                            WibmoEventService.enqueueEvent(getApplicationContext(), "PVC", wibmoEvent);

                        } catch (WibmoException e) {
                            // A WibmoException supplies its own message for the notification. Any
                            // other exception, including a failed cast of param, shows a generic
                            // string resource instead.
                            failed = true;
                            error = e.getMessage();
                        } catch (Exception e) {
                            failed = true;
                            error = getString(com.telrovan.R.string.error_generic_try_after_st);
                        }

                        // Every outcome reuses the "checkPVCStatus" tag of the progress
                        // notification, passing false as the last argument where the progress call
                        // passed true.
                        if (failed) {
                            NotificationUtil.showOngoingNotification(getApplicationContext(), "checkPVCStatus", error,
                                    "Phone Validation Erred",
                                    error,
                                    false);
                        } else if (success) {
                            NotificationUtil.showOngoingNotification(getApplicationContext(), "checkPVCStatus",
                                    "Congratulation! Your phone validation is now complete!",
                                    "Phone Validation",
                                    "Congratulation! Your phone is validated!",
                                    false);
                        } else {
                            NotificationUtil.showOngoingNotification(getApplicationContext(), "checkPVCStatus",
                                    "We are sorry! Your phone validation has failed!",
                                    "Phone Validation",
                                    "Sorry! Phone validation failed!",
                                    false);
                        }
                    } else {
                    }
                } catch (Exception e) {
                }
            }
        }.run();
    }
}
