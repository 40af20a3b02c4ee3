/*
 * Shows the user's referral code and lets them change it when the server allows. It checks whether
 * a new code is available as it is typed, and it shares an invite message. Each server call runs
 * in an Observable on the io scheduler and delivers its result on the main thread. The host's wait
 * indicator is shown before each call starts and hidden in onError or onNext. onViewCreated and
 * submitReferralCode both fill referralCode, allowEdit and referrerOffer, then redraw the same
 * views from them, and onDestroy unsubscribes every pending request.
 */
package com.meltelix.wibmo.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.ReferrerOffer;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.backend.serv.WdocsService;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.hdfc.R;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ReferralCodeFragment extends Fragment {

    static String logTag = ReferralCodeFragment.class.getSimpleName();

    Activity activity;
    /**
     * The host activity cast to WaitView, so onCreateView throws ClassCastException if the
     * activity does not implement it. Every request in this class shows and hides the wait
     * indicator through it.
     */
    WaitView progressHost;
    /**
     * Used on the io thread to read the country code and the generic error string, so the request
     * code does not need the fragment's activity.
     */
    Context appContext;

    @BindView(R.id.referral_code_view_layout)
    View codeViewLayout;

    @BindView(R.id.referral_code_view)
    TextView referralCodeView;

    @BindView(R.id.edit_img)
    ImageView editImage;

    @BindView(R.id.referral_code_edit_layout)
    View codeEditLayout;

    @BindView(R.id.referral_code_edit)
    EditText referralCodeEdit;

    @BindView(R.id.referral_code_availability)
    TextView referralCodeAvailabilityView;

    @BindView(R.id.referral_code_offer_view)
    TextView offerView;

    @BindView(R.id.updateButton)
    Button updateButton;

    @BindView(R.id.inviteButton)
    Button inviteButton;

    /**
     * Visible while the typed code contains a character that is neither a letter nor a digit.
     */
    @BindView(R.id.referral_code_input_check)
    LinearLayout validateReferralInputLayout;


    /**
     * Length hint, shown only together with the input-check layout, when the invalid input is also
     * shorter than 6 characters.
     */
    @BindView(R.id.referral_code_length_check)
    TextView validateReferralInputLen ;

    /**
     * Code last returned by the server, null until the first load finishes. The watcher compares
     * the field text with it to skip needless checks, and inviteFriends puts it into the share
     * text.
     */
    String referralCode;
    /**
     * Whether the server lets this user change the code; it decides if the edit image is visible.
     */
    boolean allowEdit;
    /**
     * True while the edit layout and update button are showing. The close menu item reads it to
     * leave edit mode instead of finishing the activity.
     */
    private boolean inEditMode;

    private View rootView;
    /**
     * Optional offer from the secondary service. It stays at its earlier value, null at first,
     * when the fetch fails or returns an error, and inviteFriends then falls back to the built-in
     * text.
     */
    ReferrerOffer referrerOffer;
    /**
     * Collects every request subscription so onDestroy can stop the ones still running.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the close item never appears.
        this.setHasOptionsMenu(true);
        activity = getActivity();
        progressHost = (WaitView) activity;
        appContext = getActivity().getApplicationContext();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_referral_code, container, false);

        // Fills the @BindView fields and wires the @OnClick handlers, so every view field below
        // may be used only after this line.
        ButterKnife.bind(this, rootView);

        UiUtils.styleButton(activity, updateButton);
        UiUtils.styleButton(activity, inviteButton);

        inEditMode = false;
        offerView.setVisibility(View.GONE);

        // Runs on every change to the field, including setText calls made by this class. Text of
        // one character or less skips all checks.
        referralCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 1){
                    // flag input that contains anything other than letters and digits
                    String checkText = s.toString();
                    int checkChar = 0;
                    for (int i=0; i<checkText.length(); i++) {
                        if (Character.isDigit(checkText.charAt(i)) || Character.isLetter(checkText.charAt(i))) {
                            continue;
                        } else {
                            checkChar = 1;
                            break;
                        }
                    }
                    // Example: "ab-1" shows both the input-check layout and the length hint,
                    // because it is shorter than 6. "abc-123" shows only the input-check layout.
                    if(checkChar ==1){
                        validateReferralInputLayout.setVisibility(View.VISIBLE);
                        if(s.length() >= 6){
                            validateReferralInputLen.setVisibility(View.GONE);
                        }else {
                            validateReferralInputLen.setVisibility(View.VISIBLE);
                        }
                    }else{
                        validateReferralInputLayout.setVisibility(View.GONE);
                        validateReferralInputLen.setVisibility(View.GONE);
                        // Only letter-and-digit text of 6 or more characters is sent to the
                        // server; shorter valid text clears the availability label.
                        if(s.length() >= 6){

                            // Skipped while referralCode is still null before the first load. Also
                            // skipped when the text equals the current code, so redrawing the
                            // field with its own code does not query the server.
                            if (referralCode != null && !referralCode.equals(s.toString())) {
                                final String code = referralCodeEdit.getText().toString().trim();
                                if(code.length() < 6) {
                                    UiUtils.showErrorToast(activity, getString(R.string.error_bad_referral_code_length));
                                    return;
                                }

                                // Posts the trimmed code to checkReferralCode and emits the
                                // "status" value from the response body. WibmoException and
                                // WibmoAuthExpiredException pass through unchanged. Any other
                                // exception becomes a WibmoException with the generic retry
                                // message, and all of them reach subscriber.onError.
                                Observable<Boolean> o$ = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(Subscriber<? super Boolean> subscriber) {
                                        try {
                                            Map<String, String> bodyMap = new HashMap<>(1);
                                            bodyMap.put("referralCode", code);
                                            Call<Map<String,Boolean>> responseCall = ServiceProvider.userProfileService().checkReferralCode(
                                                    UserSession.getCountryCode(appContext).toLowerCase(),
                                                    UserSession.getProgramIdValue(),
                                                    UserSession.getUserId(),
                                                    UserSession.getAuthToken(),
                                                    bodyMap);

                                            Response<Map<String, Boolean>> rsp = null;
                                            try {
                                                rsp = responseCall.execute();
                                                if (rsp.isSuccessful()) {
                                                    subscriber.onNext(rsp.body().get("status"));
                                                    return;
                                                }

                                                WibmoApi.throwResponseError(rsp);

                                            } catch (WibmoAuthExpiredException e) {
                                                throw e;
                                            } catch (WibmoException e) {
                                                throw e;
                                            } catch (Exception e) {
                                                throw new WibmoException(appContext.getString(com.telrovan.R.string.error_generic_try_after_st));
                                            }
                                        } catch (Throwable e) {
                                            subscriber.onError(e);
                                        } finally {
                                            // Runs after onNext or onError too. Because the
                                            // observer's onCompleted is empty, the wait indicator
                                            // is hidden only in onNext and onError.
                                            subscriber.onCompleted();
                                        }
                                    }
                                });

                                // Each keystroke that passes the checks starts its own request.
                                // Earlier requests keep running until they finish or onDestroy
                                // unsubscribes them, and their late results are dropped in onNext.
                                progressHost.showWait(true);
                                Subscription subscription = o$.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        progressHost.showWait(false);
                                        // The wait indicator is hidden before the error is handed
                                        // to UiUtils.handleError, so a failed check never leaves
                                        // the screen blocked.
                                        UiUtils.handleError(activity, e, false);
                                    }

                                    @Override
                                    public void onNext(Boolean status) {

                                        // A response for text that is no longer in the field is ignored.
                                        if (!code.equals(referralCodeEdit.getText().toString().trim())) {
                                            progressHost.showWait(false);
                                            return;
                                        }

                                        // True shows the available label in green; false shows the
                                        // not-available label in orange.
                                        if(status){
                                            referralCodeAvailabilityView.setText(getText(R.string.label_available));
                                            referralCodeAvailabilityView.setTextColor(activity.getResources().getColor(com.telrovan.R.color.logo_color_green));

                                        }else{
                                            referralCodeAvailabilityView.setText(getText(R.string.label_not_available));
                                            referralCodeAvailabilityView.setTextColor(activity.getResources().getColor(com.telrovan.R.color.logo_color_orange));
                                        }
                                        progressHost.showWait(false);

                                    }
                                });

                                subscriptions.add(subscription);

                            }
                        }else{
                            // Clears an earlier result once the valid text drops below 6
                            // characters.
                            referralCodeAvailabilityView.setText("");

                        }
                    }

                }else {
                    // Text of one character or none hides the input-check layout. It leaves the
                    // length hint and the availability label as they were.
                    validateReferralInputLayout.setVisibility(View.GONE);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetches the current code and the allowEdit flag, then the optional referrer offer. The
        // fields are written here on the io thread and read in onNext on the main thread after the
        // emission.
        Observable<Boolean> o$ = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    Response<Map<String,Object>> rsp = null;

                    try {
                        Call<Map<String,Object>>  responseCall = ServiceProvider.userProfileService().getReferralCode(
                                UserSession.getCountryCode(appContext).toLowerCase(),
                                UserSession.getProgramIdValue(),
                                UserSession.getPcAccountNumber2(),
                                UserSession.getUserId(),
                                UserSession.getAuthToken());

                        rsp = responseCall.execute();
                        if (rsp.isSuccessful()) {

                            Map<String,Object> d = rsp.body();
                            referralCode = (String)d.get("referralCode");
                            allowEdit = (Boolean) d.get("allowEdit");

                            // A failed offer fetch is ignored, so the code still shows even when
                            // the offer service is down.
                            try {
                                Call<ReferrerOffer> call = ServiceProvider.retrofitSecondary.create(WdocsService.class).getReferrerOffer(
                                        UserSession.getCountryCode(appContext).toLowerCase(),
                                        UserSession.getProgramIdValue()
                                );

                                Response<ReferrerOffer> rsp2 = call.execute();
                                if (rsp2.isSuccessful()) {
                                    referrerOffer = rsp2.body();
                                }
                            }catch (Exception e){
                                // the referrer offer is optional
                            }


                        }else{
                            // An unsuccessful response goes to WibmoApi.throwResponseError. Any
                            // exception it raises is sorted by the handlers below and ends in
                            // onError.
                            WibmoApi.throwResponseError(rsp);
                        }

                    } catch (WibmoAuthExpiredException e) {
                        throw e;
                    } catch (WibmoException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new WibmoException(appContext.getString(com.telrovan.R.string.error_generic_try_after_st));
                    }
                    // Reached only when no exception was raised. The observer does not read the
                    // emitted value itself.
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        progressHost.showWait(true);
        Subscription subscription = o$.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                progressHost.showWait(false);
                UiUtils.handleError(activity, e, false);
            }

            @Override
            public void onNext(Boolean status) {

                // Fills both the read-only view and the edit field. Setting the edit field fires
                // the watcher, which skips the server check because the text equals referralCode.
                referralCodeView.setText(referralCode);
                referralCodeEdit.setText(referralCode);

                if(allowEdit){
                    editImage.setVisibility(View.VISIBLE);
                }else {
                    editImage.setVisibility(View.GONE);
                }

                // The offer message appears only for an offer that reports itself valid. Tapping
                // the message calls offerDetails.
                if(referrerOffer != null && referrerOffer.isValid()){
                    offerView.setText(referrerOffer.getOfferMessage());
                    offerView.setVisibility(View.VISIBLE);

                } else {
                    offerView.setVisibility(View.GONE);
                }

                progressHost.showWait(false);
            }
        });

        subscriptions.add(subscription);
    }


    @Override
    public void onDestroy() {
        // After unsubscribing, pending results no longer reach the views of the destroyed
        // fragment. A CompositeSubscription that has been unsubscribed also unsubscribes anything
        // added to it later.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.close_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The close item first leaves edit mode, and only a press outside edit mode finishes the
        // host activity.
        if (item.getItemId() == R.id.menu_close) {
            if (inEditMode) {
                setEditMode(false);
            } else {
                this.getActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches between the read-only code with the invite button and the edit field with the
     * update button. Entering edit mode hides the input-check layout and clears the availability
     * label, so results from an earlier edit do not linger.
     */
    public final void setEditMode(boolean b){
        if(b){
            codeEditLayout.setVisibility(View.VISIBLE);
            validateReferralInputLayout.setVisibility(View.GONE);
            codeViewLayout.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.GONE);
            referralCodeAvailabilityView.setText("");
        }else{
            codeEditLayout.setVisibility(View.GONE);
            codeViewLayout.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
            inviteButton.setVisibility(View.VISIBLE);
        }
        inEditMode = b;
    }

    /**
     * Bound to the edit image, which is visible only when allowEdit is true.
     */
    @OnClick(R.id.edit_img)
    public void changeToEditMode(){
        setEditMode(true);
    }


    @OnClick(R.id.referral_code_offer_view)
    public void offerDetails(){
        // Does nothing until an offer has loaded; otherwise it opens the offer's details link in
        // DocShellActivity.
        if(referrerOffer != null){
            Intent intent = new Intent(activity, DocShellActivity.class);
            intent.putExtra("title", getString(R.string.offers_title));
            intent.putExtra("urlToLoad", referrerOffer.getMoreDetailsLink());
            activity.startActivity(intent);
        }
    }

    @OnClick(R.id.inviteButton)
    public void inviteFriends(){

        String shareTextMsg;
        String shareSubject;
        // A valid offer supplies its own share text and subject, and an invalid one supplies its
        // without-offer variants. With no offer loaded, the built-in text below is used.
        if(referrerOffer != null ) {
            if(referrerOffer.isValid()) {
                shareTextMsg = referrerOffer.getShareText();
                shareSubject = referrerOffer.getShareSubject();

            }else{
                shareTextMsg = referrerOffer.getShareTextWithoutOffer();
                shareSubject = referrerOffer.getShareSubjectWithoutOffer();

            }

        } else {
            shareSubject = "Love " + getString(com.telrovan.R.string.app_name) + " app.";
            shareTextMsg = shareSubject + " Use my referral code %referrerCode% while registering and get great offers. " + UiUtils.shareLink(activity);
        }

        // Replaces every %referrerCode% placeholder, and a null code becomes an empty string.
        // Example: code abc123 turns "Use my referral code %referrerCode% while" into "Use my
        // referral code abc123 while".
        String shareText = shareTextMsg.replace("%referrerCode%", referralCode == null ? "" : referralCode);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @OnClick(R.id.updateButton)
    public void updateReferralCode(){
        // Example: "  MyCode1 " becomes "mycode1" and is written back into the field. That setText
        // also fires the watcher, which may start an availability check for the normalized code.
        final String code = referralCodeEdit.getText().toString().trim().toLowerCase();
        referralCodeEdit.setText(code);
        if(code.length() < 6) {
            UiUtils.showErrorToast(activity, getString(R.string.error_bad_referral_code_length));
            return;
        }
        // Trimming removes only outer whitespace, so a space inside the code is rejected here.
        if(code.indexOf(" ")!=-1) {
            UiUtils.showErrorToast(activity, getString(R.string.error_bad_referral_code_space));
            return;
        }

        // The update is sent only after the user confirms. setCancelable(false) stops back presses
        // and outside taps from dismissing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.msg_referral_code_updated_confirm)).setCancelable(false)
                .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        submitReferralCode(code);
                    }
                })
                .setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if(dialog!=null) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                // the dialog is no longer attached
                            }
                        }

                    }
                });
        AlertDialog alert = builder.create();
        // If the dialog cannot be shown, the error is reported to Bugsnag and the code is
        // submitted without confirmation.
        try {
            alert.show();
        } catch (Throwable throwable) {
            Bugsnag.notify(throwable);
            submitReferralCode(code);
        }

    }

    /**
     * Sends the new code. Only when the response code is "000" does it reload the code, allowEdit
     * and the offer, the same way onViewCreated does. Any other response code emits false without
     * a reload, so the views are redrawn with the previous values.
     */
    private void submitReferralCode (final String code) {
        Observable<Boolean> o$ = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {

                    Map<String, String> bodyMap = new HashMap<>(1);
                    bodyMap.put("referralCode", code);

                    Call<WibmoResponse>  responseCall = ServiceProvider.userProfileService().updateReferralCode(
                            UserSession.getCountryCode(appContext).toLowerCase(),
                            UserSession.getProgramIdValue(),
                            UserSession.getPcAccountNumber2(),
                            UserSession.getUserId(),
                            UserSession.getAuthToken(),
                            bodyMap);

                    Response<WibmoResponse> rsp = null;

                    try {
                        rsp = responseCall.execute();
                        if (rsp.isSuccessful()) {

                            boolean isOk = false;

                            WibmoResponse d = rsp.body();
                            // A different resCode counts as a rejected update and goes to onNext
                            // as false, not to onError.
                            if ("000".equals(d.getResCode())) {
                                isOk = true;

                                try {
                                    Call<Map<String,Object>>  responseCall1 = ServiceProvider.userProfileService().getReferralCode(
                                            UserSession.getCountryCode(appContext).toLowerCase(),
                                            UserSession.getProgramIdValue(),
                                            UserSession.getPcAccountNumber2(),
                                            UserSession.getUserId(),
                                            UserSession.getAuthToken());

                                    Response<Map<String,Object>> rsp1 = responseCall1.execute();
                                    if (rsp1.isSuccessful()) {

                                        Map<String,Object> d1 = rsp1.body();
                                        referralCode = (String)d1.get("referralCode");
                                        allowEdit = (Boolean) d1.get("allowEdit");
                                        try {

                                            Call<ReferrerOffer> call = ServiceProvider.retrofitSecondary.create(WdocsService.class).getReferrerOffer(
                                                    UserSession.getCountryCode(appContext).toLowerCase(),
                                                    UserSession.getProgramIdValue()
                                            );

                                            Response<ReferrerOffer> rsp2 = call.execute();
                                            if (rsp2.isSuccessful()) {
                                                referrerOffer = rsp2.body();
                                            }
                                        }catch (Exception e){
                                            // the referrer offer is optional
                                        }
                                    }else{
                                        WibmoApi.throwResponseError(rsp1);
                                    }

                                } catch (WibmoAuthExpiredException e) {
                                    throw e;
                                } catch (WibmoException e) {
                                    throw e;
                                } catch (Exception e) {
                                    throw new WibmoException(appContext.getString(com.telrovan.R.string.error_generic_try_after_st));
                                }
                            }
                            // Emits the outcome and returns, so the error path below runs only for
                            // unsuccessful HTTP responses.
                            subscriber.onNext(isOk);
                            return;
                        }

                        WibmoApi.throwResponseError(rsp);

                    } catch (WibmoAuthExpiredException e) {
                        throw e;
                    } catch (WibmoException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new WibmoException(appContext.getString(com.telrovan.R.string.error_generic_try_after_st));
                    }
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        progressHost.showWait(true);
        Subscription subscription = o$.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                progressHost.showWait(false);
                UiUtils.handleError(activity, e, false);
            }

            @Override
            public void onNext(Boolean status) {

                // Success leaves edit mode and shows a confirmation toast. Rejection stays in edit
                // mode and shows an error toast.
                if(status){
                    setEditMode(false);
                    UiUtils.showLongToast(activity, getString(R.string.msg_referral_code_updated_true));
                }else {
                    UiUtils.showErrorToast(activity, getString(R.string.msg_referral_code_updated_false));
                }
                // Both cases reset the field to referralCode, so after a rejection the typed code
                // is replaced by the current one.
                referralCodeView.setText(referralCode);
                referralCodeEdit.setText(referralCode);
                if(allowEdit){
                    editImage.setVisibility(View.VISIBLE);
                }else {
                    editImage.setVisibility(View.GONE);
                }

                if(referrerOffer != null && referrerOffer.isValid()){
                    offerView.setText(referrerOffer.getOfferMessage());
                    offerView.setVisibility(View.VISIBLE);

                } else {
                    offerView.setVisibility(View.GONE);
                }
                progressHost.showWait(false);
            }
        });

        subscriptions.add(subscription);
    }
}
