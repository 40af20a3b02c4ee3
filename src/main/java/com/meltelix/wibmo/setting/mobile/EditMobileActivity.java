/*
 * Shows one registered mobile number, passed in the launching intent, and lets the user choose its
 * default card program or delete it. The number arrives as a serialized QCOMobileData under the
 * extra key "QCOMobileData", and both actions pass that object to a service call run on an io
 * thread, with results handled on the main thread. The default-bank section is hidden when the
 * number is unverified, when the user has at most one bank account, or when a resource flag
 * disables it. Either action, when it succeeds, shows a toast, sets RESULT_OK and closes the
 * screen, so the caller learns the number changed.
 */
package com.meltelix.wibmo.setting.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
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
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditMobileActivity extends WibmoLoggedinNonTopLevelActivity {
    /**
     * Null until onCreate reads it from the intent extras; the change-bank and delete handlers
     * both capture it at click time.
     */
    private QCOMobileData mobileData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.doOnCreatePreChecks();
        setContentView(R.layout.activity_edit_mobile);

        // As in the add screen, the flag is set between the pre- and post-checks so it is in place
        // before the base-class setup runs.
        rightIconVisibility = false;
        super.doOnCreatePostChecks();
        super.initCustomActionBar(false, true);

        LinearLayout defaultBankLL = (LinearLayout) findViewById(R.id.default_bank_ll);

        Bundle extras = getIntent().getExtras();
        // Without extras the number text stays empty and mobileData stays null, so the spinner
        // keeps its default selection.
        if (extras != null) {
            mobileData = (QCOMobileData) extras.getSerializable("QCOMobileData");
            final TextView mobileText = (TextView) findViewById(R.id.main_mobile_value);
            mobileText.setText(mobileData.mobileNumber);
            if (!mobileData.verified) {
                defaultBankLL.setVisibility(View.GONE);
            }
        }

        // Each of these checks can only hide the section and none shows it again, so any one of
        // them is enough to hide it.
        if(UserSession.getUserBankAcCount() <= 1) {
            defaultBankLL.setVisibility(View.GONE);
        }

        if(!getResources().getBoolean(R.bool.enable_uas_default_bank_selection)) {
            defaultBankLL.setVisibility(View.GONE);
        }

        final Spinner bankSpinner = (Spinner) findViewById(R.id.bank_list_spinner);
        List<WibmoProgram> cardPrograms = UserSession.getUserPrograms();

        // Index 0 is the "auto" choice, marked by an empty program id
        final List<WibmoProgram> withAuto = new ArrayList<>(cardPrograms);
        // The synthetic entry gets the auto label for both bank and program name and an empty id,
        // which later tells it apart from real programs.
        WibmoProgram autoProgram = new WibmoProgram();
        autoProgram.setBankName(getString(R.string.label_auto));
        autoProgram.setProgramName(getString(R.string.label_auto));
        autoProgram.setProgramId("");
        withAuto.add(0, autoProgram);

        // Names come from withAuto, so spinner positions match its indexes: position 0 is auto,
        // and position i+1 is cardPrograms.get(i).
        List<String> bankList = UserSession.getProgramNames(withAuto);

        ArrayAdapter<String> bankListAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, bankList);
        bankListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bankSpinner.setAdapter(bankListAdapter);

        if (mobileData != null && mobileData.defaultProgramId != null) {
            // The saved default is preselected by matching program ids. With no match the loop
            // leaves index 0, the auto entry; a defaultProgramId equal to the second user
            // program's id selects position 2.
            int selIndex = 0;
            for (int i = 0; i < withAuto.size(); i++) {
                if (withAuto.get(i).getProgramId().equals(mobileData.defaultProgramId)) {
                    selIndex = i;
                    break;
                }
            }
            bankSpinner.setSelection(selIndex);
        }

        Button buttonChangeBank = (Button) findViewById(R.id.main_btnChangeBank);
        UiUtils.styleButton(activity, buttonChangeBank);
        buttonChangeBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selected position indexes straight into withAuto because the adapter was
                // built from the same list in the same order.
                int position = bankSpinner.getSelectedItemPosition();
                WibmoProgram program = withAuto.get(position);
                // The auto entry is recognized by its empty id and sent to DefaultBankUpdater as a
                // null program.
                final WibmoProgram defaultProgram = program.getProgramId().equals("") ? null : program;
                final QCOMobileData data = mobileData;

                Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // setDefaultBank runs on the io thread; its boolean reaches onNext,
                            // which ignores the value and treats any call that does not throw as
                            // success.
                            boolean result = DefaultBankUpdater.setDefaultBank(EditMobileActivity.this, data, defaultProgram);
                            subscriber.onNext(result);
                        } catch (Throwable e) {
                            subscriber.onError(e);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                });

                showWait(true);
                Subscription subscription = observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                showWait(false);
                                UiUtils.handleError(EditMobileActivity.this, e, true);
                            }

                            @Override
                            public void onNext(Boolean obj) {
                                showWait(false);
                                UiUtils.showLongToast(EditMobileActivity.this, getString(R.string.label_mobile_bank_changed));
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                compositeSubscription.add(subscription);
            }
        });

        Button buttonDelete = (Button) findViewById(R.id.main_btnDelete);
        UiUtils.styleButton(activity, buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A primary number cannot be deleted; the error goes through handleError and no
                // confirmation dialog opens.
                if (mobileData.primary) {
                    UiUtils.handleError(getActivity(), new WibmoException(getString(R.string.label_can_not_delete_primary)));
                } else {
                    // Deletion needs confirmation; the dialog is not cancelable, so only the yes
                    // or no button closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.confirm_delete))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    final QCOMobileData data = mobileData;
                                    Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                        @Override
                                        public void call(Subscriber<? super Boolean> subscriber) {
                                            try {
                                                // deleteAccessString3 runs off the main thread on
                                                // the number received from the intent; errors go to
                                                // onError and leave the screen open.
                                                boolean result = AccessStringService2.deleteAccessString3(EditMobileActivity.this, data);
                                                subscriber.onNext(result);
                                            } catch (Throwable e) {
                                                subscriber.onError(e);
                                            } finally {
                                                subscriber.onCompleted();
                                            }
                                        }
                                    });

                                    showWait(true);
                                    Subscription subscription = observable.subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<Boolean>() {
                                                @Override
                                                public void onCompleted() {
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    showWait(false);
                                                    UiUtils.handleError(EditMobileActivity.this, e, true);
                                                }

                                                @Override
                                                public void onNext(Boolean obj) {
                                                    showWait(false);
                                                    UiUtils.showLongToast(EditMobileActivity.this, getString(R.string.label_mobile_deleted));
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            });
                                    compositeSubscription.add(subscription);
                                }

                            })
                            .setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismissal is skipped for a null dialog, and an
                                    // IllegalArgumentException from dismiss is dropped.
                                    if (dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (IllegalArgumentException e) {
                                        }
                                    }
                                }
                            });

                    final AlertDialog show = builder.create();
                    // Showing the dialog can throw; the Throwable is reported to Bugsnag and the
                    // screen stays as it was.
                    try {
                        show.show();
                    } catch (Throwable e) {
                        Bugsnag.notify(e);
                    }
                }
            }
        });

        doHouseKeeping();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Home closes the screen and consumes the event; the close item finishes the screen and is
        // still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            if (item.getItemId() == R.id.menu_close) {
                finish();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
