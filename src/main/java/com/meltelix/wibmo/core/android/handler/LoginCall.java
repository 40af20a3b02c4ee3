/*
 * Runs the password login on the thread it is subscribed on, which LoginTask sets to the io
 * scheduler. It reports a map holding loginFlag and selectBank to its subscriber. First it logs an
 * Attempt event and clears the session and program id. It then refreshes the program list,
 * resolves a preferred program id and calls loginWithPassword. It resolves the bank account and
 * marks the history cache fresh. task.startTime and task.endTime bracket the login call, and
 * LoginObserver logs their difference.
 */
package com.meltelix.wibmo.core.android.handler;


import com.meltelix.wibmo.core.LocaleHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.pojo.WibmoEvent;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

final class LoginCall implements Observable.OnSubscribe {
    final LoginTask task;
    final String loginId;
    WibmoEvent event;

    LoginCall(LoginTask task, String loginId) {
        this.task = task;
        this.loginId = loginId;
        this.event = null;
    }

    @Override
    public final void call(Object val) {
        Subscriber subscriber = (Subscriber) val;
        try {
            task.startTime = System.currentTimeMillis();
            // An endTime of -1 means the login call has not returned, so the finally block can
            // fill in the time when an exception skipped the normal assignment.
            task.endTime = -1;

            event = new WibmoEvent();
            event.setEventType(WibmoEvent.TYPE_ATTEMPT);
            event.setStatus("Attempt");
            WibmoEventService.enqueueEvent(task.host.getActivity().getApplicationContext(), "Login", event);

            UserSession.clearSession();
            UserSession.setProgramId(null);
            WibmoApi.refreshProgramList(task.host.getActivity());
            String preferredProgramId = BankLogoHelper.resolveProgramId(task.host.getActivity());
            boolean loginFlag = WibmoApi.loginWithPassword(task.host.getActivity().getApplicationContext(), loginId, preferredProgramId);
            task.endTime = System.currentTimeMillis();

            // If an exception happens before this line, the catch block re-sends the Attempt event
            // with status Errored; after it, the non-transaction event is sent instead.
            event = new WibmoEvent();
            event.setEventType(WibmoEvent.TYPE_NON_TXN);
            Map<String, Object> extras = new HashMap<>(1);
            extras.put("Language", LocaleHelper.getSavedLanguage(task.host.getActivity()));
            event.setExtraData(extras);
            boolean selectBank = UserSession.resolveBankAccount(task.host.getActivity());
            UserSession.setHistoryCacheFresh(true);
            // LoginObserver.onNext reads these two keys; both are always present when onNext is
            // reached.
            Map<String, Boolean> result = new HashMap<String, Boolean>();
            result.put("loginFlag", loginFlag);
            result.put("selectBank", selectBank);
            System.gc();
            if (loginFlag) {
                event.setStatus("Pass");
            } else {
                event.setStatus("Failed");
            }
            WibmoEventService.enqueueEvent(task.host.getActivity().getApplicationContext(), "Login", event);
            subscriber.onNext(result);
        } catch (Exception e) {
            if (event != null) {
                event.setStatus("Errored");
                WibmoEventService.enqueueEvent(task.host.getActivity().getApplicationContext(), "Login", event);
            }
            subscriber.onError(e);
        } finally {
            // For example, if loginWithPassword throws after 2000 ms, endTime is still -1 here and
            // gets the current time, so the logged duration is about 2000 ms and not negative.
            if (task.endTime == -1) {
                task.endTime = System.currentTimeMillis();
            }
            // onCompleted is sent in every case, including after onError.
            subscriber.onCompleted();
        }
    }
}
