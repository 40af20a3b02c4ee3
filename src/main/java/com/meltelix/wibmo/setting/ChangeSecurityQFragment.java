/*
 * Lets a logged-in user replace the secret question and answer, confirmed by the PIN. Creating the
 * view queues a salt download and loads the question list on an IO thread, then fills the spinner
 * on the main thread. The spinner listener copies a chosen question into sqCustomEditText or opens
 * it for a custom question, and submission always reads the question from that editor. Submission
 * checks question, answer and PIN lengths, calls SecretQuestionApi.updateSecretQuestion off the
 * main thread, and on success opens the settings screen. The host must implement WaitView, and all
 * subscriptions are cancelled in onDestroy.
 */
package com.meltelix.wibmo.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.pojo.ChangeSecretQuestionRequest;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.pojo.SecretQuestion;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ChangeSecurityQFragment extends Fragment {

    @BindView(R.id.secret_question_spinner_v2)
    Spinner squestionSpinner;

    @BindView(R.id.sv_main_screen)
    ScrollView mainView;

    @BindView(R.id.rl_wait_screen)
    LinearLayout waitView;

    @BindView(R.id.main_pwd_edit)
    TextEditor pwdEt;

    @BindView(R.id.main_secret_question_qedit)
    TextEditor sqCustomEditText;

    @BindView(R.id.main_secret_question_aedit)
    TextEditor saEditText;

    @BindView(R.id.main_btnSave)
    Button cpButton;

    Context appContext;

    Activity hostActivity;
    /**
     * The host activity cast to WaitView; the cast fails for a host that does not implement it.
     */
    WaitView progressHost;

    /**
     * Holds the question-list load started in onCreateView and every submission; all of them are
     * cancelled in onDestroy.
     */
    private CompositeSubscription subscriptions;

    public ChangeSecurityQFragment() {
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void onDestroy() {
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        this.hostActivity = getActivity();
        this.progressHost = (WaitView) this.hostActivity;
        // Unlike the change-PIN fragment, this one uses the activity itself as context, including
        // for the spinner adapter.
        this.appContext = getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_secret_q, container, false);
        ButterKnife.bind(this, view);

        // Keeps sqCustomEditText holding the question that will be submitted. Position 0 clears
        // it. A listed question with a non-null id hides the editor and copies the question text
        // in. An entry with a null id shows the editor blank and focused so the user can type a
        // question. For example, picking position 3 with an id set fills in its text while hidden,
        // whereas an id-less entry at 3 leaves the editor empty for typing.
        squestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // Short-circuit evaluation means position 0 is decided without fetching the
                    // list.
                    if (pos == 0 || SecretQuestionApi.fetchSecretQuestions(hostActivity).get(pos).getId() != null) {
                        sqCustomEditText.setVisibility(View.GONE);
                        if (pos != 0)
                            sqCustomEditText.setText(SecretQuestionApi.fetchSecretQuestions(hostActivity).get(pos).getQuestion());
                        else
                            sqCustomEditText.setText("");
                    } else {
                        sqCustomEditText.setVisibility(View.VISIBLE);
                        sqCustomEditText.setText("");
                        sqCustomEditText.requestFocus();
                    }
                } catch (Exception e) {
                    // A failed list fetch is reported and the editor is left as it was.
                    UiUtils.handleError(getActivity(), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        UiUtils.styleButton(hostActivity, cpButton);
        cpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSecretQuestion();
            }
        });

        // Queues the salt download, then fetches the question list on the IO thread. The result
        // itself is not kept here, and onNext fetches the list again to build the adapter.
        Observable<Boolean> getSQ = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                try {
                    CacheService.enqueueDownload(hostActivity, "DownloadSalt");

                    //Download SecretQ
                    SecretQuestionApi.fetchSecretQuestions(hostActivity);
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable throwable) {
                    subscriber.onError(throwable);
                }finally{
                    subscriber.onCompleted();
                }
            }
        });

        // startWait here is matched by stopWait in both onError and onNext.
        progressHost.startWait();

        // Work runs on IO; the observer runs on the main thread because it fills the spinner.
        Subscription subscription = getSQ
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressHost.stopWait();
                        UiUtils.handleError(hostActivity, e, true);
                    }

                    @Override
                    public void onNext(Boolean success) {

                        progressHost.stopWait();

                        // Stays null if the list fetch throws, and the spinner is then left
                        // without an adapter.
                        ArrayAdapter<SecretQuestion> dataAdapter = null;
                        try {
                            dataAdapter = new ArrayAdapter<SecretQuestion>(appContext, R.layout.multiline_spinner_dropdown_item, SecretQuestionApi.fetchSecretQuestions(appContext));
                        } catch (Exception e) {
                            UiUtils.handleError(getActivity(), e);
                        }
                        if (dataAdapter != null) {
                            // The same multiline layout serves both the closed spinner and its
                            // drop-down rows.
                            dataAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
                            squestionSpinner.setAdapter(dataAdapter);
                        }
                    }

                });

        subscriptions.add(subscription);

        return view;
    }

    /**
     * Validates in the order question, answer, PIN, reading each field only after the previous one
     * passes; the first failure shows one toast and returns. Accepted lengths are 4 to 100 for the
     * question, 2 to 50 for the answer and 4 to 12 for the PIN, all inclusive. For example, a
     * one-letter answer with a valid question stops at the answer-too-small toast, and the PIN is
     * never read.
     */
    private void submitSecretQuestion() {

        final ChangeSecretQuestionRequest request = new ChangeSecretQuestionRequest();
        // The question text comes from sqCustomEditText, which the spinner listener fills for
        // listed questions, not from the spinner selection.
        request.setSecretQuestion(sqCustomEditText.getText().toString());

        if (request.getSecretQuestion().length() == 0) {
            UiUtils.showLongToast(hostActivity, getString(R.string.label_security_q_not_selected));
            return;
        } else if (request.getSecretQuestion().length() < 4) {
            UiUtils.showLongToast(hostActivity, getString(R.string.label_security_q_too_small));
            return;
        } else if (request.getSecretQuestion().length() > 100) {
            UiUtils.showLongToast(hostActivity, getString(R.string.label_security_q_too_long));
            return;
        }

        request.setSecretAnswer(saEditText.getText().toString());

        if (request.getSecretAnswer().length() == 0) {
            UiUtils.showLongToast(hostActivity, getString(R.string.label_security_answer_blank));
            return;
        } else if (request.getSecretAnswer().length() < 2) {
            UiUtils.showLongToast(hostActivity, getString(R.string.label_security_answer_too_small));
            return;
        } else if (request.getSecretAnswer().length() > 50) {
            UiUtils.showLongToast(hostActivity, getString(R.string.label_security_answer_too_large));
            return;
        }

        request.setPassword(pwdEt.getText().toString());
        if (request.getPassword().length() == 0) {
            UiUtils.showLongToast(hostActivity, getString(R.string.label_secure_pin_blank));
            return;
        } else if ((request.getPassword().length() < 4) || (request.getPassword().length() > 12)) {
            UiUtils.showLongToast(hostActivity, getString(R.string.label_bad_secure_pin));
            return;
        }

        // The validated request is captured and sent on the IO thread, and the boolean result goes
        // to onNext.
        Observable<Boolean> changeSQ = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                try {
                    boolean result = SecretQuestionApi.updateSecretQuestion(hostActivity, request);
                    subscriber.onNext(new Boolean(result));
                } catch (Throwable throwable) {
                    subscriber.onError(throwable);
                }finally{
                    subscriber.onCompleted();
                }
            }
        });

        progressHost.startWait();

        Subscription subscription = changeSQ
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressHost.stopWait();
                        UiUtils.handleError(hostActivity, e, true);
                    }

                    @Override
                    public void onNext(Boolean success) {

                        progressHost.stopWait();

                        // On success, opens the settings screen chosen by the ui_var_setting value
                        // (2 selects SettingActivityA2), clears activities above it, and passes
                        // the confirmation as the msg extra.
                        if (success) {

                            boolean useAltTheme = getActivity().getResources().getInteger(R.integer.ui_var_setting) == 2;
                            Class<?> MAIN_ACTIVITY = useAltTheme ? SettingActivityA2.class : SettingActivity.class;
                            Intent intent = new Intent(hostActivity, MAIN_ACTIVITY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("msg", getString(R.string.label_security_q_or_a_changed));
                            startActivity(intent);

                        } else {
                            // The request completed but reported false.
                            UiUtils.showAlert(hostActivity, getString(com.telrovan.R.string.error_generic_try_after_st));
                        }
                    }

                });

        // Registered so onDestroy can cancel it if the fragment goes away first.
        subscriptions.add(subscription);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ok_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Home closes the host activity directly.
        if (item.getItemId() == android.R.id.home) {
            hostActivity.finish();
            return true;
        }

        // menu_close from ok_menu acts as submit.
        if (item.getItemId() == R.id.menu_close) {
            submitSecretQuestion();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
