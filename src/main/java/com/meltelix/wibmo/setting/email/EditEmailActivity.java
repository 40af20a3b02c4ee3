/*
 * Shows one stored email address and lets the logged-in user change its default bank program or
 * delete it. onCreate reads the email record from the launching intent, hides the default-bank row
 * when the email is unverified, the user has at most one bank account, or a resource flag turns
 * the feature off, and fills a spinner with the user's programs behind an "Auto" entry. Each
 * button runs its blocking call through an RxJava Observable on the IO scheduler, shows a wait
 * indicator, and on success toasts, sets RESULT_OK and finishes; failures go to
 * UiUtils.handleError. Both subscriptions go into the shared compositeSubscription.
 */
package com.meltelix.wibmo.setting.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.qco.QCOEmailData;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class EditEmailActivity extends WibmoLoggedinNonTopLevelActivity
{
    /**
     * Email record under edit, read from the intent extra "QCOEmailData"; both button handlers
     * read it when clicked, not when created.
     */
    private QCOEmailData selectedEmail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_edit_email);
        rightIconVisibility = false;
        doOnCreatePostChecks();
        initCustomActionBar(false,true);

        // The row starts visible; each of the three checks below can only hide it and none shows
        // it again, so one failing check is enough to remove the choice.
        final LinearLayout defaultBankLL = (LinearLayout)findViewById(R.id.default_bank_ll);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            selectedEmail = (QCOEmailData)extras.getSerializable("QCOEmailData");
            TextView emailStr = (TextView)findViewById(R.id.main_email_value);
            emailStr.setText(selectedEmail.emailId);
            if (!selectedEmail.verified)
            {
                defaultBankLL.setVisibility(View.GONE);
            }
        }

        // For example, a user with exactly one bank account has nothing to choose between, so the
        // row is hidden.
        if (UserSession.getUserBankAcCount() <= 1)
        {
            defaultBankLL.setVisibility(View.GONE);
        }

        if (!getResources().getBoolean(R.bool.enable_uas_default_bank_selection))
        {
            defaultBankLL.setVisibility(View.GONE);
        }

        final List<WibmoProgram> userPrograms = UserSession.getUserPrograms();
        // The copy lets the "Auto" entry be inserted at position 0 without adding it to the list
        // returned by the session.
        final List<WibmoProgram> programs = new ArrayList<>(userPrograms);
        // "Auto" entry with an empty program id means no default bank
        final WibmoProgram wibmoProgram = new WibmoProgram();
        wibmoProgram.setBankName(getString(R.string.label_auto));
        wibmoProgram.setProgramName(getString(R.string.label_auto));
        wibmoProgram.setProgramId("");
        programs.add(0, wibmoProgram);

        final Spinner spinner = (Spinner)findViewById(R.id.bank_list_spinner);
        // Names come from the list that already holds "Auto", so spinner position i always refers
        // to programs.get(i).
        final List<String> programNames = UserSession.getProgramNames(programs);

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, programNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Preselects the email's current default. If no program id matches, index stays 0 and
        // "Auto" is shown; an empty default id also matches "Auto" directly. A default equal to
        // the second user program lands at position 2, because "Auto" takes position 0.
        if ((selectedEmail != null) && (selectedEmail.defaultProgramId != null))
        {
            int index = 0;
            for (int i=0;i<programs.size(); i++)
            {
                WibmoProgram program = programs.get(i);
                String pid = program.getProgramId();
                if (pid.equals(selectedEmail.defaultProgramId))
                {
                    index = i;
                    break;
                }
            }
            spinner.setSelection(index);
        }

        Button changeButton = (Button)findViewById(R.id.main_btnChangeBank);
        UiUtils.styleButton(activity, changeButton);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Valid as an index into programs because the adapter and the list share the same
                // order.
                int index = spinner.getSelectedItemPosition();
                WibmoProgram wibmoProgram = programs.get(index);
                // Choosing "Auto" (empty id) passes null to setDefaultBank, while any other choice
                // passes the program itself.
                final WibmoProgram defaultProgram = wibmoProgram.getProgramId().equals("") ? null: wibmoProgram;

                final QCOEmailData data = selectedEmail;
                Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>()
                {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber)
                    {
                        // Any throwable from the update is handed to the subscriber instead of
                        // escaping, so the observer's onError hides the wait indicator and reports
                        // it.
                        try
                        {
                            DefaultBankUpdater.setDefaultBank(EditEmailActivity.this, data, defaultProgram);
                            subscriber.onNext(new Boolean(true));
                        }
                        catch(Throwable e)
                        {
                            subscriber.onError(e);
                        }
                        finally
                        {
                            subscriber.onCompleted();
                        }
                    }
                });
                // Shown before subscribing; onError and onNext are the two paths that hide it
                // again.
                showWait(true);

                // subscribeOn runs call() on an IO thread, and observeOn moves the observer
                // callbacks to the main thread, where the toast, setResult and finish must run.
                Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Observer<Boolean>() {
                                    // Nothing to do here: the single onNext value carries the
                                    // success handling.
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                        showWait(false);
                                        UiUtils.handleError(EditEmailActivity.this,e,true);
                                    }

                                    @Override
                                    public void onNext(Boolean changed) {
                                        showWait(false);
                                        UiUtils.showLongToast(EditEmailActivity.this, getString(R.string.label_email_bank_changed));
                                        // Tells the activity that started this screen that the
                                        // email's settings were changed.
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                }

                        );
                // Kept in the activity's composite subscription, which the delete flow below also
                // uses.
                compositeSubscription.add(subscription);
            }
        });


        Button deleteButton = (Button)findViewById(R.id.main_btnDelete);
        UiUtils.styleButton(activity, deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A primary email is refused with an error message and no confirmation dialog is
                // shown.
                if (selectedEmail.primary)
                {
                    UiUtils.handleError(getActivity(), new WibmoException(getString(R.string.label_can_not_delete_primary)));
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditEmailActivity.this.activity);
                    // setCancelable(false) means only the Yes or No button can close the dialog;
                    // Yes starts the delete.
                    builder.setMessage(EditEmailActivity.this.activity.getString(R.string.confirm_delete)).setCancelable(false).setPositiveButton(EditEmailActivity.this.activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Same pattern as the default-bank change: the blocking delete runs on
                            // an IO thread and its result is observed on the main thread.
                            final QCOEmailData data = selectedEmail;
                            Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>()
                            {
                                @Override
                                public void call(Subscriber<? super Boolean> subscriber)
                                {
                                    try
                                    {
                                        // A throwable from the delete reaches onError below, which
                                        // clears the wait state and shows the error.
                                        AccessStringService2.deleteAccessString2(EditEmailActivity.this, data);
                                        subscriber.onNext(new Boolean(true));
                                    }
                                    catch(Throwable e)
                                    {
                                        subscriber.onError(e);
                                    }
                                    finally
                                    {
                                        subscriber.onCompleted();
                                    }
                                }
                            });
                            // Hidden again by whichever of onError or onNext fires.
                            showWait(true);

                            Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            new Observer<Boolean>() {
                                                @Override
                                                public void onCompleted() {

                                                }

                                                @Override
                                                public void onError(Throwable e) {

                                                    showWait(false);
                                                    UiUtils.handleError(EditEmailActivity.this,e,true);
                                                }

                                                @Override
                                                public void onNext(Boolean cardInfo) {
                                                    showWait(false);
                                                    UiUtils.showLongToast(EditEmailActivity.this, getString(R.string.label_email_deleted));
                                                    // Success reports RESULT_OK so the starting activity
                                                    // can act on the removal before this screen closes.
                                                    setResult(Activity.RESULT_OK);
                                                    finish();
                                                }
                                            }

                                    );
                            compositeSubscription.add(subscription);

                        }
                    }).setNegativeButton(EditEmailActivity.this.activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Dismissing a dialog whose window is no longer attached can throw
                            // IllegalArgumentException; it is caught so the No button never
                            // crashes the activity.
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                            catch(IllegalArgumentException e)
                            {
                            }
                        }
                    });
                    AlertDialog alert = builder.create();

                    // A failure to show the dialog is sent to Bugsnag instead of crashing the
                    // activity, and in that case nothing is deleted.
                    try {
                        alert.show();
                    }
                    catch(Throwable e)
                    {
                        Bugsnag.notify(e);
                    }
                }
            }
        });

        // Called last, after all views and listeners are in place.
        doHouseKeeping();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the close item to the action bar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal;
        // The home (up) button closes the screen and consumes the event without asking the
        // superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            retVal = true;
        }
        else
        {
            // The close item also finishes, but the item is still passed to the superclass and its
            // return value is used.
            if (item.getItemId() == R.id.menu_close)
            {
                finish();
            }
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }


}
