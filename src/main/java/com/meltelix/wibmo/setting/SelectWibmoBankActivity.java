/*
 * Lets a logged-in user choose which bank program the session runs under, then loads wallet data
 * and forwards the user to the next screen. onCreate fills a spinner from the session's program
 * list. It preselects either the program whose id BankLogoHelper has stored or the saved default.
 * When a stored id exists, it confirms at once without waiting for a tap. confirmSelection writes
 * the chosen program id, the remember flag and the default into UserSession and applies that
 * program's theme. It then runs checkWalletAccount on an io thread while showWait swaps the
 * content for a wait screen, and on success hands the extras, data uri, callback class and request
 * code captured in onCreate to LoginRouter.
 */
package com.meltelix.wibmo.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.meltelix.wibmo.core.android.LoginRouter;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SelectWibmoBankActivity extends WibmoLoggedinNonTopLevelActivity {
    /**
     * Read from the "callback" extra and passed unchanged to LoginRouter after a successful
     * selection; stays null when the launch intent carries no extras.
     */
    Class callbackClass = null;
    Bundle extras = null;
    Uri dataUri = null;
    /**
     * Read from the "requestCode" extra with 0 as the fallback; also stays 0 when there are no
     * extras at all.
     */
    int requestCode;

    private RelativeLayout waitScreen = null;
    private ScrollView switchScreen = null;

    private Spinner bankSpinner = null;
    /**
     * Kept in the same order as bankNames, so spinner position i always refers to programs.get(i),
     * which confirmSelection relies on.
     */
    private List<WibmoProgram> programs = null;
    private List<String> bankNames = null;
    private CheckBox defaultBankCheckBox = null;

    /**
     * Locks orientation and shows the wait screen on true; shows the content and releases the lock
     * on false. The lock is released only on the false branch, so every show(true) needs a
     * matching show(false).
     */
    @Override
    public void showWait(final boolean isTobeShown) {
        if (isTobeShown) {
            UiUtils.lockOrientation(this.activity);
            this.switchScreen.setVisibility(View.INVISIBLE);
            this.waitScreen.setVisibility(View.VISIBLE);
        } else {
            this.switchScreen.setVisibility(View.VISIBLE);
            this.waitScreen.setVisibility(View.INVISIBLE);
            UiUtils.resetOrientation(this.activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.doOnCreatePreChecks();
        setContentView(R.layout.activity_select_wibmobank);
        this.doOnCreatePostChecks();
        this.initCustomActionBar(false, true);

        this.waitScreen = (RelativeLayout) this.findViewById(R.id.rl_wait_screen);
        this.switchScreen = (ScrollView) this.findViewById(R.id.sv_switch_screen);

        // When the intent has no extras, requestCode keeps its default 0 and callbackClass stays
        // null.
        this.extras = this.getIntent().getExtras();
        if (this.extras != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Intent extras: ").append(this.extras.keySet());
            this.requestCode = this.extras.getInt("requestCode", 0);
        }
        if (this.extras != null) {
            this.callbackClass = (Class) this.extras.getSerializable("callback");
        }
        this.dataUri = this.getIntent().getData();

        this.defaultBankCheckBox = (CheckBox) findViewById(R.id.default_bank);
        // Restores the checkbox from the remember state written by the last confirmSelection.
        this.defaultBankCheckBox.setChecked(UserSession.isSwitchProgramRemState(this));

        this.bankSpinner = (Spinner) this.findViewById(R.id.bank_list_spinner);

        // bankNames is derived from this same list, so adapter positions line up with program
        // indices.
        this.programs = UserSession.getUserPrograms();
        this.bankNames = UserSession.getProgramNames(this.programs);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.bankNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.bankSpinner.setAdapter(dataAdapter);
        Button button = (Button) this.findViewById(R.id.button_continue);
        UiUtils.styleButton(activity, button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        // A stored logo program id takes priority over the saved default and skips user input: the
        // matching program is preselected, saved as the default and confirmed immediately.
        // Example: programs [A, B, C] with B's id stored gives position 1.
        if (BankLogoHelper.getStoredProgramId() != null) {
            WibmoProgram currentProgram  = null, bankLogoProgram = UserSession.getProgramById(BankLogoHelper.getStoredProgramId());
            // Position stays 0 when no program id matches.
            int position = 0;
            for (int i = 0; i < programs.size(); i++) {
                currentProgram = programs.get(i);
                if (bankLogoProgram.getProgramId().equals(currentProgram.getProgramId())) {
                    position = i;
                    break;
                }
            }
            bankSpinner.setSelection(position);
            UserSession.setDefaultProgram(activity, currentProgram);
            this.confirmSelection();
        } else if (UserSession.getDefaultProgram(this) != null) {
            WibmoProgram defaultProgram = UserSession.getDefaultProgram(this);
            int position = 0;
            for (int i = 0; i < this.programs.size(); i++) {
                WibmoProgram currentProgram = programs.get(i);
                if (defaultProgram.getProgramId().equals(currentProgram.getProgramId())) {
                    position = i;
                    break;
                }
            }
            this.bankSpinner.setSelection(position);
        }

        this.doHouseKeeping();
    }

    /**
     * Maps the spinner position back into programs, so the adapter and list must stay in the same
     * order. The session is updated before the network step, so the program id, history reset and
     * default choice are already applied even if checkWalletAccount then fails.
     */
    private void confirmSelection() {
        int selectedPosition = this.bankSpinner.getSelectedItemPosition();
        WibmoProgram selectedWProgram = this.programs.get(selectedPosition);

        UserSession.setProgramId(selectedWProgram.getProgramId());
        UserSession.clearHistoryState();
        // The checkbox decides both the persisted remember flag and whether the selected program
        // is stored as the default or the default is cleared with null.
        boolean isChecked = this.defaultBankCheckBox.isChecked();

        UserSession.setSwitchProgramRemState(this.activity, isChecked);
        if (isChecked) {
            UserSession.setDefaultProgram(this.activity, selectedWProgram);
        } else {
            UserSession.setDefaultProgram(this.activity, null);
        }

        // apply the theme of the selected bank right away
        ThemeHelper.applyTheme(selectedWProgram.getThemeId());

        // On subscription runs checkWalletAccount; a thrown error goes to onError, otherwise a
        // single true reaches onNext.
        Observable<Boolean> cardMetaObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                try {
                    UserSession.checkWalletAccount(SelectWibmoBankActivity.this);
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable throwable) {
                    // error path
                    StringBuilder sb = new StringBuilder();
                    sb.append("Error: ").append(throwable);
                    subscriber.onError(throwable);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        // Shown before subscribing; onError and onNext each hide it again.
        this.showWait(true);
        // The work runs on the io scheduler and results come back on the main thread, so the
        // observer can touch views and start activities.
        Subscription cardMetaSubscription = cardMetaObservable.subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        SelectWibmoBankActivity.this.showWait(false);
                        UiUtils.handleError(SelectWibmoBankActivity.this, e, true);
                    }

                    @Override
                    public void onNext(Boolean isLoadingComplete) {
                        // Navigation is started before the wait screen is hidden, using the values
                        // captured in onCreate.
                        LoginRouter.navigateAfterLogin(SelectWibmoBankActivity.this, extras, dataUri, callbackClass, requestCode);
                        SelectWibmoBankActivity.this.showWait(false);
                    }
                });
        // Tracked in the inherited compositeSubscription alongside the activity's other
        // subscriptions.
        this.compositeSubscription.add(cardMetaSubscription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.only_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow and the close item both return to the login screen; any other item falls
        // through to the base class.
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            UiUtils.goToLoginScreen(activity);
        } else if (id == R.id.menu_close) {
            UiUtils.goToLoginScreen(activity);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * For request codes 24671 and 24672, the result code and data are handed back to this
     * activity's caller and the activity finishes; any other code gets only the base handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 24671 || requestCode == 24672) {
            setResult(resultCode, data);
            finish();
        }
    }
}
