/*
 * Drives the confirmation screen of an in-app payment: it reads a 2FA or pay init request/response
 * pair from the launching intent, loads the user's saved cards and linked wallet card on
 * background threads, filters them by the networks the merchant allows, and shows either a card
 * selector or a new-card form. Approve turns the chosen card into a PaymentCardInfo, runs wallet,
 * balance, CVV and device-credential checks, then sends an auth request. The auth response either
 * starts a follow-up activity or finishes this one with a result intent. The restriction flags,
 * card lists, promo fields and wait state are fields shared by these methods, so refreshList must
 * set the flags before updategui reads them. Every Rx subscription created here goes into one
 * CompositeSubscription that onDestroy unsubscribes; this includes an inactivity timer that
 * finishes with a timeout result.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.PromoEngineRequest;
import com.meltelix.wibmo.backend.pojo.PromoEngineResponse;
import com.meltelix.wibmo.backend.pojo.PromoTransactionInfo;
import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.Credentials;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.handler.TimeoutTimer;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.android.util.AppStatusChecker;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.pojo.CardInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.PaymentCardInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.setting.DeviceAuthHelper;
import com.meltelix.wibmo.setting.PromoEngineApi;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;
import com.meltelix.wibmo.wallet.cards.AddCardFragmentV2;
import com.meltelix.wibmo.wallet.cards.CardRepository;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own WaitView: startWait and stopWait count nested waits, and showWait swaps the card
 * views for a progress view while the wait flag blocks approve, cancel, back and abort.
 */
public class InAppConfirm extends AppCompatActivity implements WaitView {
  private static final String TAG = "InAppConfirm";

  /**
   * Request codes for the follow-up activities; onActivityResult routes on them, and an auth
   * response with action code 1 uses the WEBSITE code while action code 2 uses the GENERIC code,
   * for the 2FA and pay variants alike.
   */
  public static final int REQUEST_CODE_2FA_MORE_DATA_GENERIC = 30000;
  public static final int REQUEST_CODE_2FA_MORE_DATA_WEBSITE = 30001;
  public static final int REQUEST_CODE_WPAY_MORE_DATA_GENERIC = 30002;
  public static final int REQUEST_CODE_WPAY_MORE_DATA_WEBSITE = 30003;
  public static final int REQUEST_CODE_APPLY_PROMO_CODE = 30004;

  private View view = null;
  private Context context = null;
  private Activity activity = null;

  private W2faInitRequest w2faInitRequest;
  private W2faInitResponse w2faInitResponse;
  private W2faAuthRequest w2faAuthRequest;
  private WPayInitRequest wPayInitRequest;
  private WPayInitResponse wPayInitResponse;
  private WPayAuthRequest wPayAuthRequest;
  /**
   * Array copy of the filtered saved cards, rebuilt by updategui together with list; it is an
   * empty array when no saved cards are loaded.
   */
  private QCOCardData[] txn = null;

  private TextView merchantNameTextView;
  private TextView txnCardSelectedTextView = null;
  private View waitView = null;
  private View cardSelectView = null;
  private View cardAddView = null;
  private AddCardFragmentV2 addCardFragmentV2 = null;
  private View mainView;
  /**
   * Transaction amount in major units, derived in updateDataAndUI by dividing the integer
   * txnAmount by 100.0; for example "12550" gives 125.5. approve compares it with the wallet
   * balance.
   */
  private double amount;
  private boolean error;
  private TextView approveButton = null;
  /**
   * Linked wallet card, taken as the first entry of the session's linked-card list; null when no
   * list is cached, which makes updategui leave out the wallet row.
   */
  private Credentials cardDetail;
  /**
   * Saved payment cards. Stays null until fetched, and updateDataPaymentCards fetches only while
   * it is null; updategui replaces it with the network-filtered copy, and the manage-cards result
   * replaces it wholesale.
   */
  private List<QCOCardData> list;
  /**
   * Payment card info built by approve; kept as a field so the CVV prompt and the request-code-1
   * result in onActivityResult can resume completeApprove with the same object.
   */
  private PaymentCardInfo pci;

  /**
   * Holds the inactivity timer and every network subscription started here, so onDestroy can
   * unsubscribe all of them in one call.
   */
  private CompositeSubscription compositeSubscription = new CompositeSubscription(); //for RX

  /**
   * Inactivity timer whose timeout runs sendTimeout; subscriptionTimer is its running
   * subscription, stopped by stopInactivityCancel before a submit and before each exit path.
   */
  private TimeoutTimer inactivityCancelRx;
  private Subscription subscriptionTimer = null;
  /**
   * Static, so it outlives this activity instance: the coach-mark overlay appears at most once per
   * process, and a configuration change also marks it shown.
   */
  private static boolean isCoachMarkDisplayed;

  /**
   * Rows for the change-card dialog. Row i below list.size() stands for list.get(i); the row at
   * index list.size() stands for the wallet card when one was appended.
   */
  private List<String> cardListString = new ArrayList<>();
  /**
   * Card-acceptance flags set by refreshList from app resources and from the merchant's supported
   * and restricted payment types, and read by updategui, approve and updateSelectedPan. The allow
   * flags start true and are narrowed only when the merchant sends supported types.
   */
  private boolean onlyWibmoCard = false;
  private boolean restrictWibmoCard = false;
  private boolean allowVisaBins = true;
  private boolean allowMastercardBins = true;
  private boolean allowRupayBins = true;
  private boolean onlyOnUsCards = false;
  private boolean addWibmoCardToList = false;
  /**
   * Read from the launching intent; updategui clears it just before auto-approving, so the
   * automatic submit happens at most once.
   */
  private boolean autoSubmitIAPTxn;
  /**
   * Set when the merchant fixes the card, by a prefilled card number or a card id; it hides the
   * change controls and is required for auto-submit.
   */
  private boolean restrictCardChange = false;
  /**
   * Notice text placed under the new-card form by updategui: either a single-network message or
   * the generic supported-cards note.
   */
  private String cardRestrictionMsg;

  /**
   * Double-submit guard checked in completeApprove; showWait(false) resets it, so a new submit is
   * possible once the previous request ends.
   */
  final PreventDoubleClick pdc = new PreventDoubleClick();

  /**
   * Lets the single-network toast appear only on the first updategui pass that qualifies for it.
   */
  private boolean showToastForCardRestrict = true;

  /**
   * Promo state. promoCode and promoTransactionId come back from the promo screen or from a promo
   * update; cardBin and cardHash describe the card the promo was evaluated for and are sent to the
   * promo screen.
   */
  private String promoCode;
  private String promoTransactionId;
  private String cardBin;
  private String cardHash;

  /**
   * Nesting counter behind startWait and stopWait.
   */
  private AtomicInteger waitCount = new AtomicInteger();

  private static final int EDIT_CARD_REQ_CODE = 18;

  /**
   * Copied from the promo screen result and from each promo update response; when true, choosing a
   * different card triggers a promo update before the choice is applied.
   */
  private boolean updateOnCardChange;

  /**
   * Reads the init objects from the extras and aborts with code 051 when both requests or both
   * responses are missing; with no extras at all neither check runs, and updateDataAndUI later
   * aborts because both responses are null. It then wires the buttons, theme and card form, and on
   * a fresh start loads data and arms the inactivity timer.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getApplicationContext();
    activity = this;
    // Clears the bin left by any earlier transaction, so the Rupay CVV check in completeApprove
    // and the promo requests do not see a bin from a previous payment.
    InAppUtil.setLastBinUsed(null);
    InAppUtil.addBreadCrumb("6");
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      w2faInitRequest = (W2faInitRequest) extras.getSerializable("W2faInitRequest");
      w2faInitResponse = (W2faInitResponse) extras.getSerializable("W2faInitResponse");
      wPayInitRequest = (WPayInitRequest) extras.getSerializable("WPayInitRequest");
      wPayInitResponse = (WPayInitResponse) extras.getSerializable("WPayInitResponse");
      autoSubmitIAPTxn = extras.getBoolean("autoSubmitIAPTxn", false);

      // sendAbort finishes the activity, but onCreate must still return here so the rest of the
      // setup is skipped on this path.
      if (w2faInitRequest == null && wPayInitRequest == null) {
        sendAbort("051", "InAppConfirm - InitReq was null");
        return;
      }

      if (w2faInitResponse == null && wPayInitResponse == null) {
        sendAbort("051", "InAppConfirm - InitRes was null");
        return;
      }
    }

    view = getLayoutInflater().inflate(R.layout.activity_inapp_confirm, null, false);
    view.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    setContentView(view);
    // mainView is hidden in onPause and shown again in onResume.
    mainView = findViewById(com.telrovan.R.id.main_view);

    merchantNameTextView = (TextView) findViewById(R.id.txn_merchant_name);

    View cancelButton = findViewById(R.id.cancel_textbutton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        handleCancel();
      }
    });

    // The footer opens the promo screen. setCardInfoForPromoCode runs first so the bin and hash
    // sent along match the card currently shown.
    View txnTxnFooter = findViewById(R.id.txn_txn_footer);
    txnTxnFooter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setCardInfoForPromoCode();
        Intent intent = new Intent(context, InAppPromoCode.class);

        intent.putExtra("WPayInitRequest", wPayInitRequest);
        intent.putExtra("WPayInitResponse", wPayInitResponse);
        intent.putExtra("promoCode", promoCode);
        intent.putExtra("promoTransactionId", promoTransactionId);
        intent.putExtra("cardBin", cardBin);
        intent.putExtra("cardHash", cardHash);

        activity.startActivityForResult(intent, REQUEST_CODE_APPLY_PROMO_CODE);
      }
    });

    // The promo footer appears only for the pay flow, since doUpdateAndApplyPromoCode reads the
    // pay init response.
    if (RemoteConfigFlags.isPromoCodeEnabled(context) && wPayInitRequest != null) {
      txnTxnFooter.setVisibility(View.VISIBLE);
    } else {
      txnTxnFooter.setVisibility(View.GONE);
    }

    approveButton = (TextView) findViewById(R.id.approve_textbutton);
    // When the preference is on, taps are dropped while another window covers the button.
    approveButton.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(context));
    approveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          // checkAppAccess gates approval; an expired session is reported, shown as a timeout
          // toast and ends the flow with code 051.
          if (AppStatusChecker.checkAppAccess(activity)) {
            approve();
          }
        } catch (WibmoAuthExpiredException wis) {
          Bugsnag.notify(wis);
          UiUtils.showErrorToast(activity, activity.getString(R.string.error_session_timeout));
          sendAbort("051", "InAppConfirm - WibmoAuthExpired " + wis);
        }
      }
    });

    TextView txnProgramTitle = (TextView) findViewById(R.id.txn_program_title);
    // The program used for theme and logos must exist; a missing one is reported and rethrown, so
    // creation fails instead of continuing without it.
    WibmoProgram wp = UserSession.getProgramById(BankLogoHelper.resolveProgramId(this));
    if (wp == null) {
      NullPointerException ne = new NullPointerException("WibmoProgram was null.. this should not happen");
      Bugsnag.notify(ne);
      throw ne;
    }
    txnProgramTitle.setText(getString(com.telrovan.R.string.app_name));

    ImageView logoImage1 = (ImageView) findViewById(R.id.left_image);
    ImageView logoImage2 = (ImageView) findViewById(R.id.right_image);
    ThemeHelper.applyTheme(wp.getThemeId());
    ThemeHelper.setIapLogos(this, logoImage1, logoImage2, wp);

    waitView = findViewById(R.id.txn_ll_wait);
    cardSelectView = findViewById(R.id.txn_rl_select_card);
    cardAddView = findViewById(R.id.txn_ll_new_card);
    txnCardSelectedTextView = (TextView) findViewById(R.id.txn_card_selected);
    ImageView cardImgEdit = (ImageView) findViewById(R.id.card_img_edit);

    // Opens the manage-cards screen with the current saved list; the edited list returns under
    // EDIT_CARD_REQ_CODE and replaces list.
    cardImgEdit.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                if (AppStatusChecker.checkAppAccess(activity)) {
                  Intent manageCardsIntent = UiUtils.manageCardsIntent(activity);
                  manageCardsIntent.putExtra("QCOCardDataList", (ArrayList) list);
                  activity.startActivityForResult(manageCardsIntent, EDIT_CARD_REQ_CODE);
                }
              }
            }
    );

    // The embedded add-card fragment gets this activity as its wait view and hides its alias field
    // before its views are set up; updategui and approve later fill and read its fields.
    addCardFragmentV2 = (AddCardFragmentV2) getSupportFragmentManager().findFragmentById(R.id.addMoneyNewFragment);

    addCardFragmentV2.waitDialog = this;
    addCardFragmentV2.aliasHidden = true;
    addCardFragmentV2.setupViews();

    // After recreation from saved state, data loading and the timer are skipped, so only a fresh
    // start fetches cards and arms the inactivity timeout.
    boolean wasGuiSaved = false;
    if (savedInstanceState != null) {
      wasGuiSaved = savedInstanceState.getBoolean("wasSaved", false);
    }

    if (!wasGuiSaved) {
      updateDataAndUI();

      if (inactivityCancelRx == null) {
        setupInactivityCancel();
      }
    }
  }

  /**
   * Request code 16 is the card-scan camera request: exactly one granted result opens the scanner
   * in the fragment, anything else shows a snackbar pointing to settings.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    if (requestCode == 16) {
      if (grantResults.length == 1
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (addCardFragmentV2 != null) {
          addCardFragmentV2.openCardScanner();
        }
      } else {
        PermissionUtils.showSettingsSnackbar(activity, getString(R.string.camera_scan_card_permission_missing_msg));
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Refused while a request is running. Otherwise asks for confirmation; Yes stops the timer and
   * finishes with the user-abort result. If the dialog cannot be shown, the flow aborts directly.
   */
  private void handleCancel() {
    if (wait) {
      UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(activity.getString(com.telrovan.R.string.confirm_cancel))
            .setCancelable(false)
            .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface di, int id) {
                        stopInactivityCancel();
                        sendAbort();
                      }
                    })
            .setNegativeButton(activity.getString(com.telrovan.R.string.label_no),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface di, int id) {
                        try {
                          if (di != null) {
                            di.dismiss();
                          }
                        } catch (IllegalArgumentException e) {
                          // dialog already gone
                        }
                      }
                    });

    Dialog alertDialog = builder.create();
    try {
      alertDialog.show();
    } catch (Throwable e) {
      Bugsnag.notify(e);
      stopInactivityCancel();
      sendAbort();
    }
  }

  /**
   * Arms the inactivity timer; its timeout finishes the activity through sendTimeout. start() may
   * return null, in which case nothing is tracked and stopInactivityCancel has nothing to stop.
   */
  private void setupInactivityCancel() {
    inactivityCancelRx = new TimeoutTimer(this);
    inactivityCancelRx.onTimeout = new Runnable() {
      @Override
      public void run() {
        sendTimeout();
      }
    };

    subscriptionTimer = inactivityCancelRx.start();
    if (subscriptionTimer != null) {
      compositeSubscription.add(subscriptionTimer);
    }
  }

  /**
   * Called before submitting and on exit so the timeout cannot finish the activity mid-payment.
   * The field is not cleared, so later calls unsubscribe the same subscription again.
   */
  private void stopInactivityCancel() {
    if (subscriptionTimer != null) {
      compositeSubscription.remove(subscriptionTimer);
      subscriptionTimer.unsubscribe();
    }
  }

  /**
   * True only when the selector is showing, the add-card form is hidden and the selected row's tag
   * is the wallet card (Credentials) rather than a saved card.
   */
  private boolean isWalletCardSelected() {
    boolean retVal = false;
    if ((cardAddView.getVisibility() != View.VISIBLE) &&
            cardSelectView.getVisibility() == View.VISIBLE) {
      Object cardObject = txnCardSelectedTextView.getTag();
      if ((!(cardObject instanceof QCOCardData))
              && (cardObject instanceof Credentials)) {
        retVal = true;
      }
    }
    return retVal;
  }

  /**
   * Records the bin and hash of whatever card the screen currently shows: the number typed in the
   * form, or the tag of the selected row. The bin is the first six characters and is taken only
   * when the number is longer than six, e.g. "4111111111111111" gives "411111"; a failed hash or a
   * missing card leaves the previous values in place.
   */
  private void setCardInfoForPromoCode() {

    if (cardAddView.getVisibility() == View.VISIBLE) {
      QCOCardData cardData = addCardFragmentV2.buildCardData();
      if (cardData != null) {
        String selectedCardNumber = cardData.cardNumber;

        try {
          cardHash = Base64Hasher.hashBase64(selectedCardNumber);
        } catch (UnsupportedEncodingException e) {
          // hash stays unchanged
        }

        boolean goodCard = selectedCardNumber != null;
        goodCard &= selectedCardNumber.length() > 6;

        if (goodCard) {
          cardBin = selectedCardNumber.substring(0, 6);
        }
      }
    } else if (cardSelectView.getVisibility() == View.VISIBLE) {
      String selectedCardNumber;
      Object cardObject = txnCardSelectedTextView.getTag();

      if (cardObject instanceof QCOCardData) {
        QCOCardData data = (QCOCardData) cardObject;
        selectedCardNumber = data.cardNumber;

        try {
          cardHash = Base64Hasher.hashBase64(selectedCardNumber);
        } catch (UnsupportedEncodingException e) {
          // hash stays unchanged
        }

        boolean goodCard = selectedCardNumber != null;
        goodCard &= selectedCardNumber.length() > 6;

        if (goodCard) {
          cardBin = selectedCardNumber.substring(0, 6);
        }
      }

      if (cardObject instanceof Credentials) {
        Credentials credentials = (Credentials) cardObject;
        selectedCardNumber = credentials.cardNumber;

        try {
          cardHash = Base64Hasher.hashBase64(selectedCardNumber);
        } catch (UnsupportedEncodingException e) {
          // hash stays unchanged
        }

        boolean goodCard = selectedCardNumber != null;
        goodCard &= selectedCardNumber.length() > 6;

        if (goodCard) {
          cardBin = selectedCardNumber.substring(0, 6);
        }
      }
    }
  }

  /**
   * Validates the current choice and builds pci. A form card becomes a non-saved card with an
   * alias from its network, a saved row becomes a reference by cardId, and the wallet row sets
   * useWibmoCard. The local cardBin shadows the field and feeds only setLastBinUsed. Wallet-card
   * rules run next, and finally the device-credential setting decides between prompting and
   * calling completeApprove.
   */
  private void approve() throws WibmoAuthExpiredException {
    String cardNumber = null;
    String cardBin = null;

    if (wait) {
      UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
      return;
    }

    InAppUtil.addBreadCrumb("Y");

    pci = new PaymentCardInfo();

    if (cardAddView.getVisibility() == View.VISIBLE) {
      final QCOCardData card = addCardFragmentV2.buildCardData();

      pci.setFavPaymentCard(false);
      pci.setUseWibmoCard(false);

      if (card == null) {
        UiUtils.showLongToast(getActivity(), getString(R.string.label_enter_card_data));
        return;
      }

      pci.setPan(card.cardNumber);
      pci.setExpMM(card.expiryMonth);
      pci.setExpYYYY(card.expiryYear);
      pci.setNameOnCard(card.nameOnCard);

      String cardType = CardNetwork.getCardType(card.cardNumber);

      // Alias from the detected network: visa gives "Visa", mastercard "Mastercard", rupay
      // "Rupay", any other type "Card", and a null or empty type leaves no alias.
      pci.setAlias(cardType == null || cardType.isEmpty() ?
              null : cardType.equals("w.ds.pt.card_visa") ? "Visa" :
              cardType.equals("w.ds.pt.card_mastercard") ? "Mastercard" :
                      cardType.equals("w.ds.pt.card_rupay") ? "Rupay" : "Card");

      cardNumber = card.cardNumber;
      boolean goodCard = cardNumber != null;
      goodCard &= cardNumber.length() > 6;

      if (goodCard) {
        cardBin = cardNumber.substring(0, 6);
      }

    } else if (cardSelectView.getVisibility() == View.VISIBLE) {
      Object cardObject = txnCardSelectedTextView.getTag();

      if (cardObject instanceof QCOCardData) {
        QCOCardData data = (QCOCardData) cardObject;
        pci.setPaymentCardFavRefId(data.cardId);
        pci.setFavPaymentCard(true);
        pci.setSaveCard(false);
        pci.setUseWibmoCard(false);

        cardNumber = data.cardNumber;
        boolean goodCard = cardNumber != null;
        goodCard &= cardNumber.length() > 6;

        if (goodCard) {
          cardBin = cardNumber.substring(0, 6);
        }
      }

      if (cardObject instanceof Credentials) {
        pci.setUseWibmoCard(true);
        pci.setFavPaymentCard(false);
        pci.setSaveCard(false);

        cardNumber = ((Credentials) cardObject).cardNumber;
        boolean goodCard = cardNumber != null;
        goodCard &= cardNumber.length() > 6;

        if (goodCard) {
          cardBin = cardNumber.substring(0, 6);
        }
      }

      // An untagged selector means nothing was chosen, so approval stops with a prompt to pick a
      // payment method.
      if (cardObject == null) {
        UiUtils.showLongToast(getActivity(), getString(R.string.label_provide_payment_method));
        return;
      }
    }

    // Hash of the chosen card, compared with the hash the promo was evaluated for; a hashing
    // failure leaves it null.
    String selectedCardHash = null;
    try {
      selectedCardHash = Base64Hasher.hashBase64(cardNumber);
    } catch (UnsupportedEncodingException e) {
      // hash stays null
    }

    // With a promo applied and a different card chosen, the stored hash follows the new card only
    // when the promo engine asked for updates on card change.
    if (cardHash != null && !selectedCardHash.equals(cardHash) && promoCode != null) {

      if (updateOnCardChange) {
        cardHash = selectedCardHash;
      }
    }

    // The bin stored here is what completeApprove tests for Rupay and what promo updates send.
    InAppUtil.setLastBinUsed(cardBin);

    // Wallet-card checks, first match wins: merchant restriction, then a card status of 2 (shown
    // as the locked-card error), then balance. Each failure shows an error and opens the
    // change-card dialog instead of submitting.
    if (pci.isUseWibmoCard() && restrictWibmoCard) {
      UiUtils.showErrorToast(getActivity(), getString(R.string.label_wallet_card_restricted_by_merchant_try_different_card));
      showChangeCard();
      return;
    } else if (pci.isUseWibmoCard() && (cardDetail.status == 2)) {
      UiUtils.showErrorToast(getActivity(), getString(R.string.error_card_locked_iap));
      showChangeCard();
      return;
    } else if (pci.isUseWibmoCard() && UserSession.getAvailableBalance() != null) {
      try {
        // A negative difference is the shortfall; the no-funds dialog gets it as a positive value,
        // e.g. n = -500 shows 500. An IllegalStateException from the lookup treats the wallet card
        // as unavailable.
        long n = ServiceApiClient.differenceFromCurrent(amount);
        if (n < 0) {
          final Runnable changeCardFn = new Runnable() {
            @Override
            public void run() {
              showChangeCard();
            }
          };

          CoreHelper.showNoFundsDialog(activity, -1 * n);
          return;
        }
      } catch (IllegalStateException ise) {
        UiUtils.showErrorToast(getActivity(), getString(R.string.label_card_not_available));
        showChangeCard();
        return;
      }
    } else {
      // For a non-wallet card, when the wallet card is listed, unrestricted, has a known balance
      // and the card choice is not locked, a balance that covers the amount prompts the user to
      // switch. Proceed keeps the chosen card and continues; Change opens the card dialog. The
      // return after show makes approval wait for that choice, while a dialog that fails to show
      // falls through to normal approval.
      if (addWibmoCardToList && !restrictWibmoCard && UserSession.getAvailableBalance() != null &&
              !"NA".equals(UserSession.getAvailableBalance())) {
        if (restrictCardChange) {
          //do nothing
        } else {
          try {
            double walletBalance = ServiceApiClient.parseAmount(UserSession.getAvailableBalance());
            if (amount <= walletBalance) {
              android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                      new android.support.v7.app.AlertDialog.Builder(activity);
              alertDialogBuilder
                      .setMessage(activity.getString(R.string.label_confirm_change_to_walletcard))
                      .setCancelable(false)
                      .setPositiveButton(activity.getString(R.string.label_proceed),
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                  try {
                                    if (getResources().getBoolean(R.bool.enable_device_auth_session)) {
                                      if (DeviceAuthHelper.isAuthValid()) {
                                        DeviceAuthHelper.promptDeviceCredential(activity);
                                      } else {
                                        completeApprove(pci);
                                      }
                                    } else {
                                      completeApprove(pci);
                                    }
                                  } catch (WibmoAuthExpiredException wis) {
                                    UiUtils.showErrorToast(activity, activity.getString(R.string.error_session_timeout));
                                    sendAbort("051", "InAppConfirm - WibmoAuthExpired " + wis);
                                  }
                                }
                              })
                      .setNegativeButton(activity.getString(R.string.label_change),
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                  try {
                                    if (dialog != null) {
                                      dialog.dismiss();
                                    }
                                  } catch (IllegalArgumentException e) {
                                    // dialog already gone
                                  }
                                  showChangeCard();
                                }
                              });
              Dialog alertDialog = alertDialogBuilder.create();
              try {
                alertDialog.show();
                return;
              } catch (Throwable e) {
                Bugsnag.notify(e);
              }
            }

          } catch (IllegalStateException e) {
            // balance not available; continue with approval
          }
        }
      }
    }

    // With device-credential sessions enabled in resources, DeviceAuthHelper.isAuthValid() decides
    // between prompting for the device credential and submitting straight away; without the
    // setting the submit is immediate.
    if (getResources().getBoolean(R.bool.enable_device_auth_session)) {
      if (DeviceAuthHelper.isAuthValid()) {
        DeviceAuthHelper.promptDeviceCredential(activity);
      } else {
        completeApprove(pci);
      }
    } else {
      completeApprove(pci);
    }
  }

  /**
   * Asks for a three-digit numeric code in a masked field. Any other length shows an error and
   * opens a fresh prompt; a valid entry is stored on the card info and completeApprove runs again,
   * now passing the CVV check. Cancel only closes the dialog, so nothing is submitted.
   */
  private void promptCvv2(final PaymentCardInfo _pci) {
    final AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle(getString(R.string.label_enter_cvv2));

    // Set an EditText view to get user input
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
    InputFilter[] filterArray = new InputFilter[1];
    filterArray[0] = new InputFilter.LengthFilter(3);
    input.setFilters(filterArray);
    alert.setView(input);

    alert.setPositiveButton(getString(com.telrovan.R.string.label_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int whichButton) {
        String txt = input.getText().toString();
        if (txt.length() != 3) {
          UiUtils.showErrorToast(activity, getString(R.string.label_enter_cvv2));
          promptCvv2(_pci);
        } else {
          _pci.setCvv(txt);
          try {
            completeApprove(_pci);
          } catch (WibmoAuthExpiredException wis) {
            sendAbort("051", "InAppConfirm - WibmoAuthExpired " + wis);
          }
        }
      }
    });

    alert.setNegativeButton(getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
      }
    });

    alert.show();
  }

  /**
   * Final submit step. A Rupay bin without a CVV diverts to promptCvv2; the check reads the field
   * pci, and every caller here passes that same object, so the CVV set by the prompt lets the next
   * pass through. pdc then blocks a double submit, the timer stops, and an auth request is built
   * from the init response, the session's user data and fresh device info.
   */
  private void completeApprove(PaymentCardInfo pci) throws WibmoAuthExpiredException {
    if ("w.ds.pt.card_rupay".equals(CardNetwork.getCardType(InAppUtil.getLastBinUsed())) &&
            this.pci.getCvv() == null) {
      promptCvv2(pci);
      return;
    }

    if (pdc.check(this)) {

      stopInactivityCancel();
      // The two branches are independent checks, so each init response that is present produces
      // its own request.
      if (w2faInitResponse != null) {
        w2faAuthRequest = new W2faAuthRequest();
        w2faAuthRequest.setWibmoTxnId(w2faInitResponse.getWibmoTxnId());
        w2faAuthRequest.setWibmoTxnToken(w2faInitResponse.getWibmoTxnToken());
        // The 2FA request copies merchant info from the init request, whereas the pay branch below
        // copies it from the init response.
        w2faAuthRequest.setMerchantInfo(w2faInitRequest.getMerchantInfo());

        w2faAuthRequest.setUserId(UserSession.getUserId());
        w2faAuthRequest.setUserAuthToken(UserSession.getAuthToken());
        w2faAuthRequest.setUserPcAccount(UserSession.getPcAccountNumber2());

        w2faAuthRequest.setPaymentCardInfo(pci);
        w2faAuthRequest.setDeviceInfo(InAppUtil.makeDeviceInfo(activity, w2faInitRequest.getDeviceInfo().getWibmoSdkVersion()));
        w2faAuthRequest.getDeviceInfo().setWibmoAppVersion(ServiceApiClient.getAppVersionName(getApplicationContext()));

        doAuth2FAReq(w2faAuthRequest);
      }

      if (wPayInitResponse != null) {
        wPayAuthRequest = new WPayAuthRequest();
        wPayAuthRequest.setWibmoTxnId(wPayInitResponse.getWibmoTxnId());
        wPayAuthRequest.setWibmoTxnToken(wPayInitResponse.getWibmoTxnToken());
        wPayAuthRequest.setMerchantInfo(wPayInitResponse.getMerchantInfo());

        wPayAuthRequest.setUserId(UserSession.getUserId());
        wPayAuthRequest.setUserAuthToken(UserSession.getAuthToken());
        wPayAuthRequest.setUserPcAccount(UserSession.getPcAccountNumber2());

        wPayAuthRequest.setPaymentCardInfo(pci);
        // The pay init request may carry no device info; the SDK version then becomes "?".
        if (wPayInitRequest.getDeviceInfo() != null) {
          wPayAuthRequest.setDeviceInfo(InAppUtil.makeDeviceInfo(activity, wPayInitRequest.getDeviceInfo().getWibmoSdkVersion()));
        } else {
          wPayAuthRequest.setDeviceInfo(InAppUtil.makeDeviceInfo(activity, "?"));
        }
        wPayAuthRequest.getDeviceInfo().setWibmoAppVersion(ServiceApiClient.getAppVersionName(getApplicationContext()));

        doAuthPayReq(wPayAuthRequest);
      }
    }

  }

  /**
   * Marks the coach mark as shown on a configuration change, so a later updategui does not show
   * the overlay.
   */
  @Override
  public void onConfigurationChanged(Configuration c) {
    super.onConfigurationChanged(c);
    isCoachMarkDisplayed = true;
  }

  /**
   * Hides both card areas until updategui picks one, fills merchant name, amount and title from
   * whichever init response exists (the pay one wins when both do), records whether only on-us
   * cards are allowed, and starts loading via refreshList. Both responses missing ends the flow
   * with code 051.
   */
  private void updateDataAndUI() {
    cardSelectView.setVisibility(View.GONE);
    cardAddView.setVisibility(View.GONE);

    TextView amountView = (TextView) findViewById(R.id.txn_merchant_amount);
    TextView title = (TextView) findViewById(R.id.txn_title);

    if (w2faInitResponse == null && wPayInitResponse == null) {
      UiUtils.showLongToast(this, getString(R.string.label_something_not_right));
      sendAbort("051", "InAppConfirm - InitRes was null");
    } else {
      if (w2faInitResponse != null) {
        if (w2faInitResponse.getMerchantInfo() != null) merchantNameTextView.setText(w2faInitResponse.getMerchantInfo().getMerName());
        if (w2faInitResponse.getTransactionInfo() != null) {
          amountView.setText(w2faInitResponse.getTransactionInfo().getTxnFormattedAmount());
          // Integer amount with two implied decimals, e.g. "12550" becomes 125.5.
          amount = Long.parseLong(w2faInitResponse.getTransactionInfo().getTxnAmount()) / 100.0;

          // For 2FA an unknown amount alone hides the figure; the pay branch below also requires
          // the charge-later flag before hiding it.
          if (!w2faInitRequest.getTransactionInfo().isTxnAmtKnown()) {
            amountView.setVisibility(View.GONE);
            title.setText(getString(R.string.label_iap_amount_unknown));
          } else {
            amountView.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.label_iap));
          }
        }

        onlyOnUsCards = w2faInitResponse.isOnusCardRequired();
      }

      if (wPayInitResponse != null) {
        if (wPayInitResponse.getMerchantInfo() != null) {
          merchantNameTextView.setText(wPayInitResponse.getMerchantInfo().getMerName());
        }

        if (wPayInitResponse.getTransactionInfo() != null) {
          amountView.setText(wPayInitResponse.getTransactionInfo().getTxnFormattedAmount());
          amount = Long.parseLong(wPayInitResponse.getTransactionInfo().getTxnAmount()) / 100.0;

          if (!wPayInitRequest.getTransactionInfo().isTxnAmtKnown() && wPayInitRequest.getTransactionInfo().isChargeLater()) {
            amountView.setVisibility(View.GONE);
            title.setText(getString(R.string.label_iap_amount_unknown));
          } else {
            amountView.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.label_iap));
          }
        }

        onlyOnUsCards = wPayInitResponse.isOnusCardRequired();
      }

      refreshList();
    }
  }

  /**
   * Runs on an io thread from refreshList. Raw threads fetch the linked cards and the balance into
   * the session; failures only set error, so the wallet card is derived from whatever the session
   * holds afterwards.
   */
  private void updateDataLinkedCard() throws Exception {
    final Context context = getApplicationContext();
    Thread t1 = new Thread() {
      public void run() {
        try {
          WibmoApi.fetchLinkedCards(context, false);
        } catch (Exception e) {
          error = true;
        }
      }
    };

    Thread t2 = new Thread() {
      public void run() {
        try {
          WibmoApi.fetchAccountBalance(context);
        } catch (Exception e) {
          error = true;
        }
      }
    };

    // The balance fetch always runs. Linked cards are fetched only when no linked-card list is cached
    // yet. Errors only set the error flag and are not rethrown. If the balance fetch is still
    // running, a further wait runs it to completion and then refreshes the GUI with the
    // auto-submit flag.
    t2.start();
    if (UserSession.getLinkedCards() == null) t1.start();
    if (t1.isAlive()) t1.join();
    if (t2.isAlive()) {
      // Blocks another io thread on the balance thread, then calls updategui on the main thread
      // with the auto-submit flag. This callback is the only caller that passes autoSubmitIAPTxn;
      // the other refresh paths pass false.
      Subscription subs = Observable.create(new Observable.OnSubscribe<Boolean>() {
        @Override
        public void call(Subscriber<? super Boolean> subscriber) {
          try {
            t2.join();
            subscriber.onNext(true);
          } catch (Throwable e) {
            subscriber.onError(e);
          } finally {
            subscriber.onCompleted();
          }
        }
      })
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Boolean result) {
                  updategui(autoSubmitIAPTxn);
                }
              });
      compositeSubscription.add(subs);
    }

    // The wallet card is the first linked card. An empty linked-card list makes get(0) throw, and
    // that exception reaches the caller's onError.
    if (UserSession.getLinkedCards() != null) {
      cardDetail = UserSession.getLinkedCards().get(0);
    } else {
      cardDetail = null;
    }
  }

  /**
   * Fetches the balance into the session and waits for it, so the caller's io thread returns only
   * after the fetch ends; a failure only sets error.
   */
  private void updateBalance() throws Exception {
    final Context context = getApplicationContext();
    Thread t2 = new Thread() {
      public void run() {
        try {
          WibmoApi.fetchAccountBalance(context);
        } catch (Exception e) {
          error = true;
        }
      }
    };

    t2.start();
    t2.join();
  }

  /**
   * Loads saved cards only while list is null and waits for the thread, so a retry or a second
   * refresh reuses the cached list rather than fetching again.
   */
  private void updateDataPaymentCards() throws Exception {
    final Context context = getApplicationContext();
    Thread t3 = new Thread() {
      public void run() {
        try {
          list = CardRepository.fetchCards(context, false);
        } catch (Exception e) {
          error = true;
        }
      }
    };

    if (list == null) t3.start();
    if (t3.isAlive()) t3.join();

  }

  /**
   * Shows a saved card as the selection and tags the view with it for approve. An alias at or over
   * the resource limit is cut to limit minus 3 characters plus "...", e.g. with a limit of 10,
   * "Travel Rewards" becomes "Travel ..."; the last four characters of the masked number follow "
   * xxx-". A null card changes nothing.
   */
  public void updateSelectedPan(QCOCardData txn) {
    if (txn != null) {
      String cardName;
      int cardNameLength = txn.aliasName.length();

      if (cardNameLength >= getResources().getInteger(R.integer.name_length_limit_to_display_in_IAP)) {
        cardName = txn.aliasName.substring(0, getResources().getInteger(R.integer.name_length_limit_to_display_in_IAP) - 3) + "...";
      } else {
        cardName = txn.aliasName;
      }

      txnCardSelectedTextView.setText(cardName + " xxx-" + ServiceApiClient.maskCardNumber(txn.cardNumber).substring(ServiceApiClient.maskCardNumber(txn.cardNumber).length() - 4));
      txnCardSelectedTextView.setTag(txn);
    }
  }

  public void updateSelectedPan(Credentials credentials) {
    if (credentials != null) {
      String prefix;
      WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());
      // A program name longer than 9 characters is replaced by the generic wallet label. The currency
      // text and balance are appended only when both exist and the balance is not "NA". When the wallet card is
      // restricted, no tag is set, and outside a wait the change-card dialog opens.
      if (!restrictWibmoCard) {
        String programName = program.getProgramName();

        if (programName.length() > 9) {
          prefix = getString(R.string.label_wallet) + " ";
        } else {
          prefix = programName + " ";
        }

        if (UserSession.getCurrencyText() == null || UserSession.getAvailableBalance() == null) {
          txnCardSelectedTextView.setText(prefix + getString(R.string.label_card));
        } else if ("NA".equals(UserSession.getAvailableBalance())) {
          txnCardSelectedTextView.setText(prefix + getString(R.string.label_card));
        } else {
          txnCardSelectedTextView.setText(prefix + getString(R.string.label_card) + " " + UserSession.getCurrencyText() + " " + UserSession.getAvailableBalance());
        }
      } else {
        // A restricted wallet card during a wait only gets placeholder text and still reaches the
        // tag assignment below; approve later rejects it through restrictWibmoCard.
        if (wait) {
          txnCardSelectedTextView.setText(R.string.label_pls_select_card);
        } else {
          UiUtils.showErrorToast(getActivity(), "Use of Wallet Card is restricted by merchant. Please try different card.");
          showChangeCard();
          return;
        }

      }

      txnCardSelectedTextView.setTag(credentials);
    }
  }

  /**
   * Rebuilds the card area from the loaded data. It first filters list by allowed networks, and by
   * onUs == 1 when only on-us cards are allowed, dropping cards of unknown type. It then picks one
   * layout: the prefilled new-card form for a merchant-supplied card, the empty form when there is
   * no card at all, or the selector with a default choice. Last it sets notices, the edit icon and
   * the coach mark, and may auto-approve. It can run more than once per load, once per completed
   * callback.
   */
  private synchronized void updategui(boolean autoSubmitIAPTxn) {
    if (list != null && !list.isEmpty()) {
      List<QCOCardData> newList = new ArrayList<>(list.size());

      // Example: with only Visa and Rupay allowed, [visa, mastercard, unknown] becomes [visa]. A
      // card matches at most one network test, and continue skips the rest.
      for (int i = 0; i < list.size(); i++) {
        String cardTypePassed = CardNetwork.getCardType(list.get(i).cardNumber);

        if (cardTypePassed == null) continue;

        if (!onlyOnUsCards) {
          if (allowVisaBins && cardTypePassed.equals("w.ds.pt.card_visa")) {
            newList.add(list.get(i));
            continue;
          }

          if (allowMastercardBins && cardTypePassed.equals("w.ds.pt.card_mastercard")) {
            newList.add(list.get(i));
            continue;
          }

          if (allowRupayBins && cardTypePassed.equals("w.ds.pt.card_rupay")) {
            newList.add(list.get(i));
            continue;
          }
        } else {
          if (list.get(i).onUs == 1) {
            //card is on-us card.. merchant supports on-us card; add the card
            // card is off-us card.. merchant supports on-us card; do NOT add the card
            if (allowVisaBins && cardTypePassed.equals("w.ds.pt.card_visa")) {
              newList.add(list.get(i));
              continue;
            }

            if (allowMastercardBins && cardTypePassed.equals("w.ds.pt.card_mastercard")) {
              newList.add(list.get(i));
              continue;
            }

            if (allowRupayBins && cardTypePassed.equals("w.ds.pt.card_rupay")) {
              newList.add(list.get(i));
              continue;
            }
          }
        }
      }

      // list itself is replaced by the filtered copy, and since cards are fetched only while list
      // is null, a card filtered out here stays out on later passes.
      txn = newList.toArray(new QCOCardData[newList.size()]);
      list = newList;
    } else {
      txn = new QCOCardData[0];
    }

    CardInfo cardInfo = null;
    boolean useNewCardAsMerchantSaysSo = false;
    // A merchant card number longer than 11 characters forces the new-card form; the 2FA request
    // is checked before the pay request.
    if (w2faInitRequest != null && w2faInitRequest.getCardInfo() != null &&
            w2faInitRequest.getCardInfo().getCardnumber() != null &&
            w2faInitRequest.getCardInfo().getCardnumber().length() > 11) {
      cardInfo = w2faInitRequest.getCardInfo();
    } else if (wPayInitRequest != null && wPayInitRequest.getCardInfo() != null &&
            wPayInitRequest.getCardInfo().getCardnumber() != null &&
            wPayInitRequest.getCardInfo().getCardnumber().length() > 11) {
      cardInfo = wPayInitRequest.getCardInfo();
    }

    if (cardInfo != null) {
      cardSelectView.setVisibility(View.GONE);
      cardAddView.setVisibility(View.VISIBLE);

      useNewCardAsMerchantSaysSo = true;
      restrictCardChange = true;

      AddCardFragmentV2 addcard = addCardFragmentV2;

      if (cardInfo == null) useNewCardAsMerchantSaysSo = false;

      // Each non-empty merchant field is filled and locked; a supplied number also hides the scan
      // button, its container and the supported-networks text.
      if (useNewCardAsMerchantSaysSo) {
        // prefill the card passed by the merchant and lock those fields
        if (cardInfo.getNameOnCard() == null || cardInfo.getNameOnCard().isEmpty()) {
        } else {
          addcard.nocEditText.setText(cardInfo.getNameOnCard());
          addcard.nocEditText.setEnabled(false);
        }

        if (cardInfo.getCardnumber() == null || cardInfo.getCardnumber().isEmpty()) {
        } else {
          addcard.editCardnum.setText(cardInfo.getCardnumber());
          addcard.editCardnum.setEnabled(false);
          addcard.mainScanCard.setVisibility(View.GONE);
          ((View) addcard.mainScanCard.getParent()).setVisibility(View.GONE); // and its label
          addcard.supportedTextView.setVisibility(View.GONE);
        }

        if (cardInfo.getExpiryMM() == null || cardInfo.getExpiryMM().isEmpty()) {
        } else {
          addcard.expMM.setText(cardInfo.getExpiryMM());
          addcard.expMM.setEnabled(false);
        }

        if (cardInfo.getExpiryYYYY() == null || cardInfo.getExpiryYYYY().isEmpty()) {
        } else {
          addcard.expYYYY.setText(cardInfo.getExpiryYYYY());
          addcard.expYYYY.setEnabled(false);
        }
      } else {
        addcard.nocEditText.setEnabled(true);
        addcard.editCardnum.setEnabled(true);
        addcard.expMM.setEnabled(true);
        addcard.expYYYY.setEnabled(true);
        addcard.mainScanCard.setVisibility(View.VISIBLE);
        ((View) addcard.mainScanCard.getParent()).setVisibility(View.VISIBLE);
        addcard.supportedTextView.setVisibility(View.VISIBLE);
      }
    } else if (cardDetail == null && (list == null || list.isEmpty())) {
      cardSelectView.setVisibility(View.GONE);
      cardAddView.setVisibility(View.VISIBLE);
    } else {
      // Index of the row picked last time, saved by showChangeCard and by the manage-cards result.
      int tempDefaultCard = UserSession.getDefaultCardForIap(activity);
      if (list == null) list = new ArrayList<QCOCardData>();

      // A merchant card id locks the choice: "-1" selects the wallet card, otherwise the saved
      // card with that id. The pay request's id replaces the 2FA one when both exist, and an id
      // matching no saved card leaves the choice open.
      String cardToUse = null;
      if (w2faInitRequest != null && w2faInitRequest.getCardInfo() != null) {
        cardToUse = w2faInitRequest.getCardInfo().getCardId();
      }
      if (wPayInitRequest != null && wPayInitRequest.getCardInfo() != null)
        cardToUse = wPayInitRequest.getCardInfo().getCardId();

      if (cardToUse != null) {
        if ("-1".equals(cardToUse)) {
          if (cardDetail != null)
            updateSelectedPan(cardDetail);

          restrictCardChange = true;
        } else {
          for (int i = 0; i < list.size(); i++) {
            if (cardToUse.equals(list.get(i).cardId)) {
              updateSelectedPan(list.get(i));
              restrictCardChange = true;
              break;
            }
          }
        }
      }

      View cardArrowView = findViewById(R.id.txn_card_arrow);
      TextView textView = (TextView) findViewById(R.id.txn_card_selected);
      WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());

      cardListString = new ArrayList<String>(list.size());

      // Only cards whose masked number has at least 12 characters get a row, shown as alias plus
      // the last four digits.
      for (int i = 0; i < list.size(); i++) {
        String alias = list.get(i).aliasName;
        String cardNumber = ServiceApiClient.maskCardNumber(list.get(i).cardNumber);

        if (cardNumber.length() >= 12) {
          cardListString.add(alias + " xxx-" + cardNumber.substring(cardNumber.length() - 4));
        }
      }

      // Same prefix rule as updateSelectedPan(Credentials): a program name over 9 characters is
      // replaced by the wallet label.
      String normalTag;
      String programName = program.getProgramName();
      if (programName.length() > 9) {
        normalTag = getString(R.string.label_wallet) + " ";
      } else {
        normalTag = programName + " ";
      }

      // The wallet card gets the row after the saved cards when its network is allowed, with
      // balance text when both currency and balance exist; a restricted wallet card still gets a
      // "[restricted]" row.
      if (cardDetail != null) {
        if (!restrictWibmoCard) {
          if (CardNetwork.getCardType(cardDetail.cardNumber).equals("w.ds.pt.card_visa") && allowVisaBins) {
            addWibmoCardToList = true;
          } else if (CardNetwork.getCardType(cardDetail.cardNumber).equals("w.ds.pt.card_mastercard") && allowMastercardBins) {
            addWibmoCardToList = true;
          } else if (CardNetwork.getCardType(cardDetail.cardNumber).equals("w.ds.pt.card_rupay") && allowRupayBins) {
            addWibmoCardToList = true;
          }

          if (addWibmoCardToList) {
            if (UserSession.getCurrencyText() == null || UserSession.getAvailableBalance() == null) {
              cardListString.add(normalTag + getString(R.string.label_card));
            } else {
              cardListString.add(normalTag + getString(R.string.label_card) + " " + UserSession.getCurrencyText() + " " + UserSession.getAvailableBalance());
            }
          }
        } else {
          cardListString.add(normalTag + " Card [restricted]");
        }
      }

      // Unless the choice is locked, the remembered index picks the default: below list.size() a
      // saved card, equal to it the wallet card if listed. Example: 3 saved cards and index 3
      // select the wallet card. With no tag yet, it falls back to the first saved card, or to the
      // wallet card when there are none.
      if (!restrictCardChange) {
        if (tempDefaultCard < list.size()) {
          updateSelectedPan(list.get(tempDefaultCard));
        } else if (tempDefaultCard == list.size() && cardDetail != null && addWibmoCardToList) {
          updateSelectedPan(cardDetail);
        }

        if (txnCardSelectedTextView.getTag() == null) {
          if (list.isEmpty()) {
            if (cardDetail != null && addWibmoCardToList) {
              if (!restrictWibmoCard) {
                updateSelectedPan(cardDetail);
              } else {
                if (list.isEmpty()) {
                  cardSelectView.setVisibility(View.GONE);
                  cardAddView.setVisibility(View.VISIBLE);
                } else {
                  updateSelectedPan(list.get(0));
                }
              }
            }
          } else {
            updateSelectedPan(list.get(0));
          }
        }
      }

      View.OnClickListener changeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (AppStatusChecker.checkAppAccess(activity)) {
            showChangeCard();
          }
        }
      };

      // Any rows at all show the selector; a locked choice hides the edit icon, its container and
      // the arrow and removes the tap listener. No rows leaves only the form.
      if (!cardListString.isEmpty()) {
        ImageView editImage = (ImageView) findViewById(R.id.card_img_edit);

        if (restrictCardChange) {
          editImage.setVisibility(View.INVISIBLE);
          ((View) editImage.getParent()).setVisibility(View.INVISIBLE); // and its label
          cardArrowView.setVisibility(View.INVISIBLE);
          textView.setOnClickListener(null);
        } else {
          textView.setOnClickListener(changeListener);
          cardArrowView.setOnClickListener(changeListener);
          editImage.setVisibility(View.VISIBLE);
          ((View) editImage.getParent()).setVisibility(View.VISIBLE);
          cardArrowView.setVisibility(View.VISIBLE);
        }

        cardSelectView.setVisibility(View.VISIBLE);
        cardAddView.setVisibility(View.GONE);
      } else {
        cardSelectView.setVisibility(View.GONE);
        cardAddView.setVisibility(View.VISIBLE);
      }
    }

    // Notices apply only when saved cards survived filtering. A single allowed network shows its
    // toast once while the choice is open and also fills the form notice; otherwise the notice
    // gets the supported-cards note, with the Rupay text when that remote flag is on.
    if (list != null && !list.isEmpty()) {
      if (onlyWibmoCard) {
        UiUtils.showLongToast(activity, getString(R.string.msg_iap_allow_wallet_card_only));
      } else {
        if (!allowVisaBins && !allowRupayBins && allowMastercardBins) {
          cardRestrictionMsg = getString(R.string.msg_iap_allow_mastercard_cards_only);
        } else if (!allowMastercardBins && !allowRupayBins && allowVisaBins) {
          cardRestrictionMsg = getString(R.string.msg_iap_allow_visa_cards_only);
        } else if (!allowMastercardBins && !allowVisaBins && allowRupayBins) {
          cardRestrictionMsg = getString(R.string.msg_iap_allow_rupay_cards_only);
        } else {
          cardRestrictionMsg = null;
        }

        if (cardRestrictionMsg != null && showToastForCardRestrict && !restrictCardChange) {
          UiUtils.showLongToast(activity, cardRestrictionMsg);
          showToastForCardRestrict = false;
        } else {

          if (RemoteConfigFlags.isRupayCardEnabled()) {
            cardRestrictionMsg = String.format(getString(R.string.cards_supported_note), getString(R.string.label_rupay_with_slash));
          } else {
            cardRestrictionMsg = String.format(getString(R.string.cards_supported_note), "");
          }
        }

        AddCardFragmentV2 addcard = addCardFragmentV2;
        TextView noticeView = (TextView) addcard.rootView.findViewById(R.id.main_notice_value);
        if (noticeView != null) {
          noticeView.setText(cardRestrictionMsg);
        }

        if (onlyOnUsCards) {
          if (restrictCardChange) {
            //intentionally blank for now
          } else {
            UiUtils.showLongToast(activity, getString(R.string.msg_iap_allow_onus_cards_only));
          }
        }
      }
    }

    ImageView cardImgEdit = (ImageView) findViewById(R.id.card_img_edit);
    // This final pass overrides the edit-icon visibility set above: hidden whenever only the
    // wallet card is allowed or the choice is locked.
    if (onlyWibmoCard || restrictCardChange) {
      cardImgEdit.setVisibility(View.INVISIBLE);
      ((View) cardImgEdit.getParent()).setVisibility(View.INVISIBLE); // and its label
    } else {
      cardImgEdit.setVisibility(View.VISIBLE);
      ((View) cardImgEdit.getParent()).setVisibility(View.VISIBLE);
    }


    // The coach mark overlays the selector once per process and never when the card is locked.
    if (cardSelectView.getVisibility() == View.VISIBLE && !isCoachMarkDisplayed && !restrictCardChange) {
      OverlayHelper.showOverlay(activity, R.layout.coach_mark_view_iap_confirm);
      isCoachMarkDisplayed = true;
    }

    // Auto-submit needs a locked card choice; the flag is cleared before approve, so a later pass
    // cannot submit again.
    if (autoSubmitIAPTxn && restrictCardChange) {
      try {
        if (AppStatusChecker.checkAppAccess(activity)) {
          this.autoSubmitIAPTxn = false;
          approve();
        }
      } catch (WibmoAuthExpiredException wis) {
        Bugsnag.notify(wis);
        UiUtils.showErrorToast(activity, activity.getString(R.string.error_session_timeout));
        sendAbort("051", "InAppConfirm - WibmoAuthExpired " + wis);
      }
    }
  }

  /**
   * Refresh without auto-submit, used by every path except the balance-wait callback in
   * updateDataLinkedCard.
   */
  private synchronized void updategui() {
    updategui(false);
  }

  /**
   * Lists the cardListString rows. Tapping an index below list.size() picks that saved card;
   * tapping index list.size() picks the wallet card, e.g. with 2 saved cards the third row is the
   * wallet. If the promo needs re-evaluating for the new card, the selection is applied after the
   * promo update, otherwise at once. The tapped index is always saved as the default, even when no
   * branch matched.
   */
  private void showChangeCard() {
    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
    builder.setTitle(R.string.label_change_card);
    builder.setCancelable(true);
    String[] cardListArray = cardListString.toArray(new String[0]);

    builder.setItems(cardListArray, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which < list.size()) {
          QCOCardData selectedCard = list.get(which);
          if (checkForPromoUpdateOnCardChange(selectedCard.cardNumber)) {
            try {
              doUpdateAndApplyPromoCode(promoCode, selectedCard, null, false);
            } catch (WibmoAuthExpiredException wis) {
              wis.printStackTrace();
            }
          } else {
            updateSelectedPan(selectedCard);
          }
        } else if (which == list.size() && cardDetail != null) {
          if (checkForPromoUpdateOnCardChange(cardDetail.cardNumber)) {
            try {
              doUpdateAndApplyPromoCode(promoCode, null, cardDetail, false);
            } catch (WibmoAuthExpiredException wis) {
              wis.printStackTrace();
            }
          } else {
            updateSelectedPan(cardDetail);
          }
        }

        UserSession.setDefaultCardForIap(activity, which);
      }
    });

    Dialog alertDialog = builder.create();
    try {
      alertDialog.show();
    } catch (Throwable e) {
      Bugsnag.notify(e);
    }
  }

  /**
   * Returns true when the new card needs a promo update: promo codes enabled, updateOnCardChange
   * set, and the card's hash differs from cardHash ignoring case. On true it also stores the new
   * hash and bin, which doUpdateAndApplyPromoCode then sends.
   */
  private boolean checkForPromoUpdateOnCardChange(String cardNumberNew) {
    String cardBin;
    String cardHashNew;

    boolean retValue = false;
    if (RemoteConfigFlags.isPromoCodeEnabled(context)) {
      if(updateOnCardChange) {

        try {
          cardHashNew = Base64Hasher.hashBase64(cardNumberNew);
        } catch (UnsupportedEncodingException e) {
          cardHashNew = null;
        }

        boolean goodCard = cardNumberNew != null;
        goodCard &= cardNumberNew.length() > 6;

        if (goodCard) {
          cardBin = cardNumberNew.substring(0, 6);
        } else {
          cardBin = null;
        }

        if (!cardHashNew.equalsIgnoreCase(cardHash)) {
          cardHash = cardHashNew;
          InAppUtil.setLastBinUsed(cardBin);
          retValue = true;
        }
      }
    }

    return retValue;
  }

  /**
   * Routes child results. The promo screen sets or clears the promo; code 100 with OK refreshes
   * the balance; code 11 goes to the add-card fragment; the manage-cards result replaces the list;
   * codes 24671 and 24672 are passed through to the caller; the follow-up screens either chain
   * another follow-up or finish; and code 1 resumes approval or shows an error.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE_APPLY_PROMO_CODE) {
      TextView promoCodeHintView = (TextView) findViewById(R.id.txn_txn_footer);
      // An OK result carries the new promo; any other result clears it only when the screen
      // reports that the old promo was cancelled.
      if (resultCode == RESULT_OK) {
        promoCode = data.getExtras().getString("promoCode");
        promoTransactionId = data.getExtras().getString("promoTransactionId");
        updateOnCardChange = data.getExtras().getBoolean("updateOnCardChange");

        if (promoCode != null) {
          promoCodeHintView.setText(String.format(getString(R.string.in_app_promo_code_footer_modify), promoCode));
        } else {
          promoCodeHintView.setText(getString(R.string.in_app_promo_code_footer));
        }

      } else {
        if (data.getExtras() != null) {
          boolean oldPromoCodeCancelled = data.getExtras().getBoolean("oldPromoCodeCancelled");

          if (oldPromoCodeCancelled) {
            promoCode = null;
            promoCodeHintView.setText(getString(R.string.in_app_promo_code_footer));
          }
        }
      }
    } else if (requestCode == 100) {
      if (resultCode == RESULT_OK) {
        refreshBalance();
      }
    } else if (requestCode == 11) {
      addCardFragmentV2.onActivityResult(requestCode, resultCode, data);
    } else if (requestCode == EDIT_CARD_REQ_CODE) {
      if (resultCode == RESULT_OK) {
        list = (List<QCOCardData>) data.getExtras().getSerializable("QCOCardDataList");

        // The last card of the returned list becomes the default and is checked for a promo
        // update; an empty list only refreshes the view.
        if (list != null && !list.isEmpty()) {
          //get latest added card
          UserSession.setDefaultCardForIap(activity, list.size() - 1);
          QCOCardData selectedCard = list.get(list.size() - 1);
          if (checkForPromoUpdateOnCardChange(selectedCard.cardNumber)) {
            try {
              doUpdateAndApplyPromoCode(promoCode, selectedCard, null, true);
            } catch (WibmoAuthExpiredException wis) {
              wis.printStackTrace();
            }
          } else {
            updategui();
          }
        } else {
          updategui();
        }
      }
    } else if (requestCode == 24671 || requestCode == 24672) {
      activity.setResult(resultCode, data);
      stopInactivityCancel();
      finish();
    } else if (requestCode == REQUEST_CODE_2FA_MORE_DATA_GENERIC || requestCode == REQUEST_CODE_2FA_MORE_DATA_WEBSITE) {
      if (resultCode == RESULT_OK) {
        // Action code 1 opens the web-data screen and 2 the more-data screen, each reporting back
        // under the matching request code; any other action ends the flow with this result as OK.
        // A non-OK result is passed through unchanged.
        int actionCode = data.getExtras().getInt("ActionCode");

        w2faAuthRequest = (W2faAuthRequest) data.getExtras().getSerializable("W2faAuthRequest");
        W2faAuthResponse w2faAuthResponse = (W2faAuthResponse) data.getExtras().getSerializable("W2faAuthResponse");

        if (actionCode == 1) {
          Intent intent = new Intent(activity, InAppWebDataActivity.class);
          intent.putExtra("W2faInitRequest", w2faInitRequest);
          intent.putExtra("W2faInitResponse", w2faInitResponse);
          intent.putExtra("W2faAuthRequest", w2faAuthRequest);
          intent.putExtra("W2faAuthResponse", w2faAuthResponse);
          activity.startActivityForResult(intent, REQUEST_CODE_2FA_MORE_DATA_WEBSITE);
        } else if (actionCode == 2) {
          Intent intent = new Intent(activity, InAppMoreDataActivity.class);
          intent.putExtra("W2faInitRequest", w2faInitRequest);
          intent.putExtra("W2faInitResponse", w2faInitResponse);
          intent.putExtra("W2faAuthRequest", w2faAuthRequest);
          intent.putExtra("W2faAuthResponse", w2faAuthResponse);
          activity.startActivityForResult(intent, REQUEST_CODE_2FA_MORE_DATA_GENERIC);
        } else {
          activity.setResult(RESULT_OK, data);
          stopInactivityCancel();
          finish();
        }
      } else {
        activity.setResult(resultCode, data);
        stopInactivityCancel();
        finish();
      }
    }


    // A separate if rather than else-if; its request codes match none of the branches above, so
    // only this block handles them.
    if (requestCode == REQUEST_CODE_WPAY_MORE_DATA_GENERIC || requestCode == REQUEST_CODE_WPAY_MORE_DATA_WEBSITE) {
      if (resultCode == RESULT_OK) {
        int actionCode = data.getExtras().getInt("ActionCode");

        wPayAuthRequest = (WPayAuthRequest) data.getExtras().getSerializable("WPayAuthRequest");
        WPayAuthResponse wPayAuthResponse = (WPayAuthResponse) data.getExtras().getSerializable("WPayAuthResponse");

        if (actionCode == 1) {
          Intent intent = new Intent(activity, InAppWebDataActivity.class);
          intent.putExtra("WPayInitRequest", wPayInitRequest);
          intent.putExtra("WPayInitResponse", wPayInitResponse);
          intent.putExtra("WPayAuthRequest", wPayAuthRequest);
          intent.putExtra("WPayAuthResponse", wPayAuthResponse);

          activity.startActivityForResult(intent, REQUEST_CODE_WPAY_MORE_DATA_WEBSITE);
        } else if (actionCode == 2) {
          Intent intent = new Intent(activity, InAppMoreDataActivity.class);
          intent.putExtra("WPayInitRequest", wPayInitRequest);
          intent.putExtra("WPayInitResponse", wPayInitResponse);
          intent.putExtra("WPayAuthRequest", wPayAuthRequest);
          intent.putExtra("WPayAuthResponse", wPayAuthResponse);
          activity.startActivityForResult(intent, REQUEST_CODE_WPAY_MORE_DATA_GENERIC);
        } else {
          activity.setResult(RESULT_OK, data);
          stopInactivityCancel();
          finish();
        }
      } else {
        activity.setResult(resultCode, data);
        stopInactivityCancel();
        finish();
      }
    }

    // A RESULT_OK under request code 1 refreshes the session's last-activity time and resumes
    // approval with the stored pci; any other result shows the device-auth-failed error and leaves
    // the screen open.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        UserSession.setLastActivity(System.currentTimeMillis());
        try {
          completeApprove(pci);
        } catch (WibmoAuthExpiredException wis) {
          UiUtils.showErrorToast(activity, activity.getString(R.string.error_session_timeout));
          sendAbort("051", "InAppConfirm - WibmoAuthExpired " + wis);
        }
      } else {
        UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_device_auth_failed));
      }
    }
  }

  /**
   * User-initiated cancel, reported with code 204.
   */
  private void sendAbort() {
    sendAbort("204", "InAppConfirm - User Abort");
  }

  /**
   * Ignored while a request is running. Otherwise stops the timer and finishes with
   * RESULT_CANCELED, the given code and description, plus transaction ids from the 2FA init
   * response, or else from the pay one.
   */
  private void sendAbort(String rescode, String resdesc) {
    if (wait) {
      UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
      return;
    }

    stopInactivityCancel();
    Intent intent = new Intent();
    intent.putExtra("ResCode", rescode);
    intent.putExtra("ResDesc", resdesc);

    if (w2faInitResponse != null) {
      intent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
      intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
      intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
    } else if (wPayInitResponse != null) {
      intent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
      intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
      intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
    }

    activity.setResult(RESULT_CANCELED, intent);
    finish();
  }

  /**
   * Unlike sendAbort it does not check the wait flag; completeApprove stops the timer before any
   * request starts. Finishes cancelled with code 203.
   */
  private void sendTimeout() {
    Intent intent = new Intent();
    intent.putExtra("ResCode", "203");
    intent.putExtra("ResDesc", "InAppConfirm - User Timeout");

    if (w2faInitResponse != null) {
      intent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
      intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
      intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
    } else if (wPayInitResponse != null) {
      intent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
      intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
      intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
    }

    activity.setResult(RESULT_CANCELED, intent);
    finish();
  }

  /**
   * Passes the server's result code through and prefixes its description; ids come from the init
   * response as in sendAbort.
   */
  private void sendFailure(W2faAuthResponse w2faAuthResponse) {
    Intent intent = new Intent();
    intent.putExtra("ResCode", w2faAuthResponse.getResCode());
    intent.putExtra("ResDesc", "InAppConfirm - " + w2faAuthResponse.getResDesc());

    if (w2faInitResponse != null) {
      intent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
      intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
      intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
    } else if (wPayInitResponse != null) {
      intent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
      intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
      intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
    }

    activity.setResult(RESULT_CANCELED, intent);
    finish();
  }

  /**
   * Finishes with RESULT_OK and the auth response's code, description, pick-up code, transaction
   * id and message hash, plus the merchant ids from the init response and ITPPassed set to "true".
   */
  private void sendSuccess(W2faAuthResponse w2faAuthResponse) {
    Intent intent = new Intent();
    intent.putExtra("ResCode", w2faAuthResponse.getResCode());
    intent.putExtra("ResDesc", w2faAuthResponse.getResDesc());
    intent.putExtra("DataPickUpCode", w2faAuthResponse.getDataPickUpCode());

    intent.putExtra("WibmoTxnId", w2faAuthResponse.getWibmoTxnId());
    intent.putExtra("MsgHash", w2faAuthResponse.getMsgHash());
    intent.putExtra("ITPPassed", "true");

    if (w2faInitResponse != null) {
      intent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
      intent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
    } else if (wPayInitResponse != null) {
      intent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
      intent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
    }

    activity.setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Same confirmation as the cancel button, but reported as a back press.
   */
  @Override
  public void onBackPressed() {
    if (wait) {
      UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(activity.getString(com.telrovan.R.string.confirm_cancel))
            .setCancelable(false)
            .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        stopInactivityCancel();
                        sendAbort("204", "InAppConfirm - Back press");
                      }
                    })
            .setNegativeButton(activity.getString(com.telrovan.R.string.label_no),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        try {
                          if (dialog != null) {
                            dialog.dismiss();
                          }
                        } catch (IllegalArgumentException e) {
                          // dialog already gone
                        }
                      }
                    });

    Dialog alertDialog = builder.create();
    try {
      alertDialog.show();
    } catch (Throwable e) {
      Bugsnag.notify(e);
      stopInactivityCancel();
      sendAbort("204", "InAppConfirm - Back press");
    }
  }

  /**
   * Hides the content while paused; onResume shows it again.
   */
  @SuppressLint("NewApi")
  @Override
  protected void onPause() {
    super.onPause();
    mainView.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mainView.setVisibility(View.VISIBLE);
  }

  /**
   * True while a request runs; set only through showWait, and checked by approve, cancel, back and
   * sendAbort.
   */
  private boolean wait;

  /**
   * Saves each card area's visibility as a string tag, hides both behind the progress view and
   * locks orientation; releasing restores them from the tags and resets pdc. Calls must alternate:
   * a release with no earlier showWait(true) parses a null tag, and two holds in a row save GONE,
   * so both areas stay hidden afterwards.
   */
  @Override
  public void showWait(boolean wait) {
    this.wait = wait;

    if (wait) {
      UiUtils.lockOrientation(this);
      waitView.setVisibility(View.VISIBLE);
      cardSelectView.setTag("" + cardSelectView.getVisibility());
      cardAddView.setTag("" + cardAddView.getVisibility());
      cardSelectView.setVisibility(View.GONE);
      cardAddView.setVisibility(View.GONE);
      approveButton.setText(R.string.label_progress_wait);
    } else {
      waitView.setVisibility(View.GONE);
      cardSelectView.setVisibility(Integer.parseInt((String)cardSelectView.getTag()));
      cardAddView.setVisibility(Integer.parseInt((String)cardAddView.getTag()));
      UiUtils.resetOrientation(this);
      approveButton.setText(R.string.label_approve);
      pdc.reset();
    }
  }

  /**
   * Only the first of nested starts shows the wait, and only the matching last stop hides it; two
   * starts and one stop keep it shown.
   */
  @Override
  public void startWait() {
    if (waitCount.incrementAndGet() == 1) {
      showWait(true);
    }
  }

  @Override
  public void stopWait() {
    if (waitCount.decrementAndGet() == 0) {
      showWait(false);
    }
  }

  @Override
  public Activity getActivity() {
    return this;
  }

  /**
   * Derives the acceptance flags and starts loading. The resource flag may force wallet-only;
   * otherwise the merchant's supported types narrow the networks: a single entry allows just that
   * network, the wallet entry means wallet only, and "*" or an unknown value allows all three. A
   * restricted list of exactly the wallet entry forbids the wallet card. Saved cards and the
   * linked card then load in parallel, each triggering updategui.
   */
  private void refreshList() {
    String[] supportedPaymentType;
    String[] restrictedPaymentType;

    onlyWibmoCard = getResources().getBoolean(R.bool.enable_only_wallet_card_for_iap);

    if (!onlyWibmoCard) {
      supportedPaymentType = null;
      restrictedPaymentType = null;
      if (w2faInitResponse != null) {
        supportedPaymentType = w2faInitResponse.getTransactionInfo().getSupportedPaymentType();
        restrictedPaymentType = w2faInitResponse.getTransactionInfo().getRestrictedPaymentType();
      } else if (wPayInitResponse != null) {
        supportedPaymentType = wPayInitResponse.getTransactionInfo().getSupportedPaymentType();
        restrictedPaymentType = wPayInitResponse.getTransactionInfo().getRestrictedPaymentType();
      }

      if (supportedPaymentType != null) {
        if (supportedPaymentType.length == 1) {
          if (supportedPaymentType[0].equals("w.ds.pt.card_wallet")) {
            onlyWibmoCard = true;
            restrictWibmoCard = false;
          } else {
            allowVisaBins = false;
            allowMastercardBins = false;
            allowRupayBins = false;

            if (supportedPaymentType[0].equals("w.ds.pt.card_visa")) {
              allowVisaBins = true;
            } else if (supportedPaymentType[0].equals("w.ds.pt.card_mastercard")) {
              allowMastercardBins = true;
            } else if (supportedPaymentType[0].equals("w.ds.pt.card_rupay")) {
              allowRupayBins = true;
            } else if (supportedPaymentType[0].equals("w.ds.pt.card_wallet")) {
              onlyWibmoCard = true;
              restrictWibmoCard = false;
            } else if (supportedPaymentType[0].equals("*")) {
              allowRupayBins = allowMastercardBins = allowVisaBins = true;
              onlyWibmoCard = false;
              restrictWibmoCard = false;
            } else {
              Bugsnag.notify(new IllegalArgumentException("merchant passing wrong supportedPaymentType " + supportedPaymentType[0] + "; merchant: " + merchantNameTextView.getText().toString()));
              allowRupayBins = allowMastercardBins = allowVisaBins = true;
              onlyWibmoCard = false;
              restrictWibmoCard = false;
            }
          }
        } else {
          allowVisaBins = false;
          allowMastercardBins = false;
          allowRupayBins = false;
          onlyWibmoCard = false;
          restrictWibmoCard = false;

          // With several entries, only the named networks are enabled; a wallet entry changes
          // nothing. "*" enables all three networks. For example, [visa,
          // rupay] allows Visa and Rupay only. An unknown entry is reported, enables all three
          // networks and ends the loop.
          for (int j = 0; j < supportedPaymentType.length; j++) {
            if (supportedPaymentType[j].equals("w.ds.pt.card_visa")) {
              allowVisaBins = true;
            } else if (supportedPaymentType[j].equals("w.ds.pt.card_mastercard")) {
              allowMastercardBins = true;
            } else if (supportedPaymentType[j].equals("w.ds.pt.card_rupay")) {
              allowRupayBins = true;
            } else if (supportedPaymentType[j].equals("w.ds.pt.card_wallet")) {
              //do nothing
            } else if (supportedPaymentType[j].equals("*")) {
              allowRupayBins = allowMastercardBins = allowVisaBins = true;
            } else {
              Bugsnag.notify(new IllegalArgumentException("merchant passing wrong supportedPaymentType " + supportedPaymentType[j] + "; merchant: " + merchantNameTextView.getText().toString()));
              allowRupayBins = allowMastercardBins = allowVisaBins = true;
              break;
            }
          }
        }
      }

      if (restrictedPaymentType != null) {
        if (restrictedPaymentType.length == 1 && restrictedPaymentType[0].equals("w.ds.pt.card_wallet")) {
          restrictWibmoCard = true;
          onlyWibmoCard = false;
        }
      }
    }

    // The saved-card load owns the wait and the retry dialog unless only the wallet card is
    // allowed; in that case the linked-card load below owns them, and otherwise its errors are
    // dropped.
    if (!onlyWibmoCard) {
      showWait(true);

      final InAppConfirm activity = this;
      Subscription s2 = Observable.create(new Observable.OnSubscribe<Boolean>() {
        @Override
        public void call(Subscriber<? super Boolean> subscriber) {
          try {
            updateDataPaymentCards();
            subscriber.onNext(true);
          } catch (Throwable e) {
            subscriber.onError(e);
          } finally {
            subscriber.onCompleted();
          }
        }
      })
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                  showWait(false);
                  UiUtils.handleError(activity, e, false);
                  askRetryOnError(e.toString());
                }

                @Override
                public void onNext(Boolean result) {
                  showWait(false);
                  updategui();
                }
              });
      compositeSubscription.add(s2);
    }

    if (onlyWibmoCard) {
      showWait(true);
    }

    final InAppConfirm activity = this;
    Subscription s1 = Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          updateDataLinkedCard();
          subscriber.onNext(true);
        } catch (Throwable e) {
          subscriber.onError(e);
        } finally {
          subscriber.onCompleted();
        }
      }
    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Boolean>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                if (onlyWibmoCard) showWait(false);

                if (onlyWibmoCard) {
                  UiUtils.handleError(activity, e, false);
                  askRetryOnError(e.toString());
                }
              }

              @Override
              public void onNext(Boolean result) {
                if (onlyWibmoCard) showWait(false);
                updategui();
              }
            });
    compositeSubscription.add(s1);
  }

  /**
   * Try again reruns refreshList, where saved cards are fetched only if list is still null. If the
   * dialog cannot be shown, the flow ends with code 051 and the error text.
   */
  private void askRetryOnError(String error) {
    String message = getString(com.telrovan.R.string.msg_internet_issue);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(activity.getString(com.telrovan.R.string.label_try_again),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        refreshList();
                      }
                    })
            .setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        try {
                          if (dialog != null) {
                            dialog.dismiss();
                          }
                        } catch (IllegalArgumentException e) {
                          // dialog already gone
                        }
                      }
                    });

    Dialog alertDialog = builder.create();
    try {
      alertDialog.show();
    } catch (Throwable e) {
      sendAbort("051", "refresh failed with error.. " + error);
    }
  }

  /**
   * Fetches the balance again after a code 100 result and redraws; failures are ignored.
   */
  private void refreshBalance() {
    Subscription s2 = Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          updateBalance();
          subscriber.onNext(true);
        } catch (Throwable e) {
          subscriber.onError(e);
        } finally {
          subscriber.onCompleted();
        }
      }
    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Boolean>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
              }

              @Override
              public void onNext(Boolean result) {
                updategui();
              }
            });
    compositeSubscription.add(s2);
  }

  /**
   * Sends the 2FA auth request on an io thread behind the wait view. A result code other than
   * "000" finishes with failure; action code 1 or 2 opens the web-data or more-data screen with
   * the init and auth objects; any other action finishes with success. A thrown error goes to the
   * enquiry helper, with this activity as wait view.
   */
  private void doAuth2FAReq(final W2faAuthRequest w2faAuthRequest) {
    final InAppConfirm activity = this;
    Observable<W2faAuthResponse> orderObservable = Observable.create(new Observable.OnSubscribe<W2faAuthResponse>() {
      @Override
      public void call(Subscriber<? super W2faAuthResponse> subscriber) {
        try {
          W2faAuthResponse response = IAPAppHandlerV2.iap2FA(activity, w2faAuthRequest);
          subscriber.onNext(response);
        } catch (Throwable tr) {
          subscriber.onError(tr);
        } finally {
          subscriber.onCompleted();
        }
      }
    });

    showWait(true);
    Subscription subscription = orderObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<W2faAuthResponse>() {

              @Override
              public void onNext(W2faAuthResponse w2faAuthResponse) {
                showWait(false);
                if (!"000".equals(w2faAuthResponse.getResCode())) {
                  sendFailure(w2faAuthResponse);
                } else {
                  if (w2faAuthResponse.getActionCode() == 2 || w2faAuthResponse.getActionCode() == 1) {
                    Intent intent = null;
                    if (w2faAuthResponse.getActionCode() == 1) {
                      intent = new Intent(activity, InAppWebDataActivity.class);
                    } else if (w2faAuthResponse.getActionCode() == 2) {
                      intent = new Intent(activity, InAppMoreDataActivity.class);
                    }

                    intent.putExtra("W2faInitRequest", w2faInitRequest);
                    intent.putExtra("W2faInitResponse", w2faInitResponse);
                    intent.putExtra("W2faAuthRequest", InAppConfirm.this.w2faAuthRequest);
                    intent.putExtra("W2faAuthResponse", w2faAuthResponse);
                    if (w2faAuthResponse.getActionCode() == 1) {
                      activity.startActivityForResult(intent, REQUEST_CODE_2FA_MORE_DATA_WEBSITE);
                    } else if (w2faAuthResponse.getActionCode() == 2) {
                      activity.startActivityForResult(intent, REQUEST_CODE_2FA_MORE_DATA_GENERIC);
                    }
                  } else {
                    sendSuccess(w2faAuthResponse);
                  }

                }
              }

              @Override
              public void onError(Throwable throwable) {
                showWait(false);
                WibmoSDKEnquiryHelper.doIAPEnquiry((WaitView) activity, compositeSubscription, throwable, w2faInitRequest, w2faInitResponse);

              }

              @Override
              public void onCompleted() {
              }
            });

    compositeSubscription.add(subscription);
  }

  /**
   * Same flow as doAuth2FAReq for the pay request, with the pay request codes and the pay init
   * objects.
   */
  private void doAuthPayReq(final WPayAuthRequest wPayAuthRequest) {
    final InAppConfirm activity = this;
    Observable<WPayAuthResponse> orderObservable = Observable.create(new Observable.OnSubscribe<WPayAuthResponse>() {
      @Override
      public void call(Subscriber<? super WPayAuthResponse> subscriber) {
        try {
          WPayAuthResponse response = IAPAppHandlerV2.iapPay(activity, wPayAuthRequest);
          subscriber.onNext(response);
        } catch (Throwable tr) {
          subscriber.onError(tr);
        } finally {
          subscriber.onCompleted();
        }
      }
    });

    showWait(true);
    Subscription subscription = orderObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<WPayAuthResponse>() {

              @Override
              public void onNext(WPayAuthResponse wPayAuthResponse1) {
                showWait(false);
                if (!"000".equals(wPayAuthResponse1.getResCode())) {
                  sendFailure(wPayAuthResponse1);
                } else {
                  if (wPayAuthResponse1.getActionCode() == 2 || wPayAuthResponse1.getActionCode() == 1) {
                    Intent intent = null;
                    if (wPayAuthResponse1.getActionCode() == 1) {
                      intent = new Intent(activity, InAppWebDataActivity.class);
                    } else if (wPayAuthResponse1.getActionCode() == 2) {
                      intent = new Intent(activity, InAppMoreDataActivity.class);
                    }

                    intent.putExtra("WPayInitRequest", wPayInitRequest);
                    intent.putExtra("WPayInitResponse", wPayInitResponse);
                    intent.putExtra("WPayAuthRequest", InAppConfirm.this.wPayAuthRequest);
                    intent.putExtra("WPayAuthResponse", wPayAuthResponse1);
                    if (wPayAuthResponse1.getActionCode() == 1) {
                      activity.startActivityForResult(intent, REQUEST_CODE_WPAY_MORE_DATA_WEBSITE);
                    } else if (wPayAuthResponse1.getActionCode() == 2) {
                      activity.startActivityForResult(intent, REQUEST_CODE_WPAY_MORE_DATA_GENERIC);
                    }
                  } else {
                    sendSuccess(wPayAuthResponse1);
                  }

                }
              }

              @Override
              public void onError(Throwable throwable) {
                showWait(false);
                WibmoSDKEnquiryHelper.doIAPEnquiry((WaitView) activity, compositeSubscription, throwable, wPayInitRequest, wPayInitResponse);

              }

              @Override
              public void onCompleted() {
              }
            });

    compositeSubscription.add(subscription);
  }

  /**
   * Unsubscribes all tracked subscriptions, including the timer, before the activity goes away.
   */
  @Override
  public void onDestroy() {
    compositeSubscription.unsubscribe();
    super.onDestroy();
  }

  /**
   * Marks the state as saved, so onCreate skips data loading when the activity is recreated.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("wasSaved", true);
  }

  /**
   * Re-evaluates the applied promo for a newly chosen card, then applies the choice; it reads the
   * pay init response, so it needs the pay flow. On success the promo transaction id and update
   * flag are refreshed; on failure the promo is dropped and the footer reset, but the card choice
   * is still applied before the error is shown. refreshCardList redraws everything instead of
   * selecting one card.
   */
  private void doUpdateAndApplyPromoCode(final String promoCode, final QCOCardData qcoData, final Credentials cardDetail, final boolean refreshCardList) throws WibmoAuthExpiredException {
    final PromoEngineRequest promoEngineRequest = new PromoEngineRequest();
    promoEngineRequest.setPromoCode(promoCode);
    promoEngineRequest.setPromoTransactionId(promoTransactionId);

    PromoTransactionInfo promoTransactionInfo = new PromoTransactionInfo();
    promoTransactionInfo.setServiceId("IAP");
    // The raw integer amount, i.e. one hundred times the amount field ("12550" for 125.5), sent
    // with the bin and hash just stored by checkForPromoUpdateOnCardChange.
    promoTransactionInfo.setAmount(Long.parseLong(wPayInitResponse.getTransactionInfo().getTxnAmount()));
    promoTransactionInfo.setCurrencyCode(wPayInitResponse.getTransactionInfo().getTxnCurrency());
    promoTransactionInfo.setBin(InAppUtil.getLastBinUsed());
    promoTransactionInfo.setCardHash(cardHash);
    promoTransactionInfo.setWibmoTransactionId(wPayInitResponse.getWibmoTxnId());

    promoEngineRequest.setTransactionInfo(promoTransactionInfo);

    final String wibmoTxnToken = wPayInitResponse.getWibmoTxnToken();

    Observable<PromoEngineResponse> orderObservable = Observable.create(new Observable.OnSubscribe<PromoEngineResponse>() {
      @Override
      public void call(Subscriber<? super PromoEngineResponse> subscriber) {
        try {
          PromoEngineResponse response = PromoEngineApi.updatePromo(activity.getApplicationContext(), wibmoTxnToken, promoEngineRequest);
          // The promo code is stored on the io thread only after updatePromo returns.
          InAppConfirm.this.promoCode = promoCode;
          subscriber.onNext(response);
          subscriber.onCompleted();
        } catch (Throwable tr) {
          subscriber.onError(tr);
        }
      }
    });

    showWait(true);
    Subscription subscription = orderObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<PromoEngineResponse>() {

              @Override
              public void onNext(PromoEngineResponse response) {
                showWait(false);

                if (response != null) {
                  promoTransactionId = response.getPromoTransactionId();
                  updateOnCardChange = response.isUpdateOnCardChange();
                  if (refreshCardList) {
                    updategui();
                  } else {
                    if (qcoData != null) {
                      updateSelectedPan(qcoData);
                    } else {
                      updateSelectedPan(cardDetail);
                    }
                  }
                }
              }

              @Override
              public void onError(Throwable throwable) {
                showWait(false);
                InAppConfirm.this.promoCode = null;
                updateOnCardChange = false;

                TextView promoCodeHintView = (TextView) findViewById(R.id.txn_txn_footer);
                promoCodeHintView.setText(getString(R.string.in_app_promo_code_footer));

                if (refreshCardList) {
                  updategui();
                } else {
                  if (qcoData != null) {
                    updateSelectedPan(qcoData);
                  } else {
                    updateSelectedPan(cardDetail);
                  }
                }
                UiUtils.handleError(activity, throwable, false);
              }

              @Override
              public void onCompleted() {
              }
            });

    compositeSubscription.add(subscription);
  }
}
