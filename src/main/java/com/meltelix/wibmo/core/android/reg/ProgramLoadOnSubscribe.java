package com.meltelix.wibmo.core.android.reg;

import android.app.Activity;

import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;

import rx.Observable;
import rx.Subscriber;

/**
 * Loads the program with the given id and applies its theme. It is to be used with the RxJava infrastructure, and is designed to operate on the
 * io() thread. The observable returned from this class will need to get later mapped to the main thread for updating the UI
 */
    /* package */ final class ProgramLoadOnSubscribe implements Observable.OnSubscribe {
    final RegisterPreActivity owner;
    final Activity hostActivity;
    final String programId;

    ProgramLoadOnSubscribe(RegisterPreActivity activity, Activity hostActivity,
                           String programID) {
        this.owner = activity;
        this.hostActivity = hostActivity;
        this.programId = programID;
    }

    @Override
    public void call(Object o) {
        final Subscriber<Boolean> subscriber = (Subscriber<Boolean>) o;
        try {
            boolean ret = true;

            // Refreshed first so the ID lookup sees the server's current programs.
            WibmoApi.refreshProgramList(hostActivity);
            // Assigned from the background thread. If the lookup yields null, getThemeId throws
            // and the error reaches onError.
            owner.selectedProgram = UserSession.getProgramById(programId);

            // apply theming to support various colors
            ThemeHelper.applyTheme(owner.selectedProgram.getThemeId());


            // ret is always true.
            subscriber.onNext(new Boolean(ret));
        } catch (Throwable t) {
            subscriber.onError(t);
        } finally {
            subscriber.onCompleted();
        }

    }
}
