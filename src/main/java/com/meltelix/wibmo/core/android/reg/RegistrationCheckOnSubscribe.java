package com.meltelix.wibmo.core.android.reg;

import android.app.Activity;

import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.setting.SecretQuestionApi;

import java.util.Map;

import rx.Observable;
import rx.Subscriber;

/**
 * Does the Registration check with the server. It is to be used with the RxJava infrastructure, and is designed to operate on the
 * io() thread. The observable returned from this class will need to get later mapped to the main thread for updating the UI
 */
/* package */ final class RegistrationCheckOnSubscribe implements Observable.OnSubscribe {
    /**
     * The activity is kept so selectedProgram is read when call runs, not when this object is
     * built.
     */
    final RegisterPreActivity owner;
    final Activity hostActivity;
    final String mobile;
    final String referralCode;

    RegistrationCheckOnSubscribe(RegisterPreActivity registerPreActivity, Activity activity, String mobile, String referralCode) {
        this.owner = registerPreActivity;
        this.hostActivity = activity;
        this.mobile = mobile;
        this.referralCode = referralCode;
    }

    @Override
    public void call(Object resultContainer) {
        final Subscriber<Map> subscriber = (Subscriber<Map>) resultContainer;

        try {
            Map retMap;
            // The program list is refreshed before the status check.
            WibmoApi.refreshProgramList(owner);
            // retMap must be mutable because "isValidReferralCode" is added to it.
            retMap = WibmoApi.checkRegistrationStatus(hostActivity, owner.selectedProgram, mobile);
            // A null or empty referral code counts as valid.
            if (referralCode != null && !referralCode.isEmpty()) {
                boolean isValidReferralCode = WibmoApi.validateReferralCode2(hostActivity,
                        owner.selectedProgram, referralCode);
                retMap.put("isValidReferralCode", isValidReferralCode);
            } else {
                retMap.put("isValidReferralCode", new Boolean(true));
            }

            // If this fetch fails, the whole check ends in onError even though the status call
            // succeeded.
            SecretQuestionApi.fetchSecretQuestions(hostActivity);   // fetch all questions

            subscriber.onNext(retMap);

        } catch (Throwable t) {
            subscriber.onError(t);
        } finally {
            // onCompleted is also sent after onError. The observers here do nothing in
            // onCompleted.
            subscriber.onCompleted();
        }
    }
}
