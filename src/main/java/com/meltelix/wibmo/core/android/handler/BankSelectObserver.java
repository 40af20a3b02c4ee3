/*
 * Decides where the user goes after a successful login, once the profile-photo step has reported
 * back. The choice is between the bank selection screen and LoginRouter.navigateAfterLogin. It
 * reads the callback class, extras, data and request code stored on the shared LoginTask, plus the
 * selectBank flag that LoginObserver copied there. An error from the upstream step leads to the
 * same navigation as a true value.
 */
package com.meltelix.wibmo.core.android.handler;

import android.content.Intent;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.LoginRouter;
import com.meltelix.wibmo.core.android.util.IntercomHelper;
import com.meltelix.wibmo.setting.SelectWibmoBankActivity;

import rx.Observer;

final class BankSelectObserver implements Observer {
    final LoginTask task;

    BankSelectObserver(LoginTask task) {
        this.task = task;
    }

    @Override
    public final void onNext(Object val) {
        Boolean flag = (Boolean) val;
        navigateNext(flag);

    }

    @Override
    public final void onCompleted() {
    }

    @Override
    public final void onError(Throwable e) {
        // A failed profile-photo step does not block navigation; it takes the same path as a
        // successful result.
        navigateNext(true);
    }

    /**
     * The route depends only on the force action in UserSession and on task.selectBank; the flag
     * argument does not change it.
     */
    private void navigateNext(Boolean flag) {
        StringBuilder sb = new StringBuilder("getReqCode: ");
        sb.append(task.requestCode);
        StringBuilder sb2 = new StringBuilder("flag: ");
        sb2.append(flag);
        // For example, force action 21 with selectBank true still goes to navigateAfterLogin; the
        // bank screen needs selectBank true and a force action other than 21 and 22.
        if (UserSession.getForceAction() != 21L && UserSession.getForceAction() != 22L && task.selectBank) {
            Intent intent = new Intent(task.host.getActivity(), SelectWibmoBankActivity.class);
            intent.putExtra("callback", task.callbackClass);
            // The caller extra holds the callback class name, or the literal LoginActivity when no
            // callback class was set.
            if (task.callbackClass != null)
                intent.putExtra("caller", task.callbackClass.getName());
            else
                intent.putExtra("caller", "LoginActivity");
            if (task.extras != null) {
                new StringBuilder("Extras O KeySet: ").append(task.extras.keySet());
                intent.putExtras(task.extras);
            }
            if (task.data != null) {
                intent.setData(task.data);
            }
            intent.putExtra("requestCode", task.requestCode);
            task.host.getActivity().startActivityForResult(intent, task.requestCode);
        } else {

            // Intercom registration is attempted only when the session already holds a user id.
            if (UserSession.getUserId() != null) {
                IntercomHelper.registerIdentifiedUser2();
            }
            LoginRouter.navigateAfterLogin(task.host.getActivity(), task.extras, task.data, task.callbackClass, task.requestCode);
        }
    }
}
