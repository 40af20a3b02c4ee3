/*
 * Collects the amount to load and hands it to the card-selection screen, passing that screen's
 * result back to its own caller. The field may be prefilled from a long "amount" extra. Four quick
 * buttons add their step to the current text on tap and subtract it on long press, each re-parsing
 * the text into enteredAmount and writing it back with two decimals. The load button parses the
 * text once more, rejects blank, non-numeric and zero input, and starts the next screen for
 * request code 100. onActivityResult answers that request by finishing.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.Callback2;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.wallet.account.BalanceOnlyFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LoadMoneyV2AmountActivity extends WibmoLoggedinNonTopLevelActivity {
  /**
   * Shared by every handler; each one overwrites it from the field text before using it, so it
   * carries nothing between taps.
   */
  private double enteredAmount = 0.0;

  @BindView(R.id.edit_amount)
  EditText inputAmntTxt ;

  @BindView(R.id.textView_details)
  TextView loadMoneyWarningTxt;

  @BindView(R.id.button_load_money)
  Button btnLoadMoney ;

  @BindView(R.id.button_cancel)
  Button btnCancel;

  @BindView(R.id.btn_100)
  Button btnHundred ;

  @BindView(R.id.btn_200)
  Button btnTwoHundred;

  @BindView(R.id.btn_500)
  Button btnFiveHundred;

  @BindView(R.id.btn_1000)
  Button btnThousand;

  /**
   * Prefill amount from the intent; 0, which is also the value when the extra is missing, means
   * the field starts empty.
   */
  private long amount;
  /**
   * Always two decimals with a point, whatever the device locale, so typing 150 and tapping 100
   * shows "250.00" and the next parse reads it back.
   */
  private DecimalFormat amountFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    doOnCreatePreChecks();
    setContentView(R.layout.activity_loadmoney_detailv2);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      amount = extras.getLong("amount");
    }
    doOnCreatePostChecks();
    initCustomActionBar(false, true);
    // Binding has to follow setContentView, because the annotated fields stay null until then and
    // every listener below uses them.
    ButterKnife.bind(this);
    // On restored state the balance fragment comes back with the saved state, so it is added
    // only on a fresh start, for this bank code only.
    if ("FEDERAL".equals(ThemeHelper.getCurrentTheme()) && savedInstanceState == null) {
      BalanceOnlyFragment balance = new BalanceOnlyFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.balanceView, balance).commit();
      balance.refreshCallback = new Callback2() {
        @Override
        public void onComplete() {
        }
      };
    }
    moveCursorToEnd();
    loadMoneyWarningTxt.setText(getResources().getString(R.string.label_load_money_warning_when_transfer_to_bank_enabled));
    if (this.amount != 0) {
      // Concatenation gives plain digits, such as "250"; two decimals appear only once a quick
      // button rewrites the text.
      inputAmntTxt.setText(amount + "");
    }

    // region Quick Money Handling
    btnHundred.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Blank text just sets the button's value. Text that is not a number, such as "1,000",
        // shows the same error toast as empty text and leaves the field as it is.
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          String txt = inputAmntTxt.getText().toString();
          if (txt == null || txt.length() == 0) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return;
          }
          try {
            enteredAmount = Double.parseDouble(txt);
          } catch (NumberFormatException nfe) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return;
          }
          // Example: "150" parses to 150.0, plus 100 gives 250.0, which is written back as
          // "250.00" with the cursor moved after it.
          enteredAmount = enteredAmount + 100;
          inputAmntTxt.setText(String.valueOf(amountFormat.format(enteredAmount)));
          moveCursorToEnd();
        } else {
          // The step is written without decimals, as "100", unlike the formatted sums.
          inputAmntTxt.setText("100");
        }
      }
    });

    // Long press subtracts instead: the step is taken off only from a positive amount, and the
    // text changes only if the result stays positive. "250" becomes "150.00", while "50" gives -50
    // and the field keeps "50". Returning true consumes the press, so no click follows.
    btnHundred.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          String txt = inputAmntTxt.getText().toString();
          if (txt == null || txt.length() == 0) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return true;
          }
          try {
            enteredAmount = Double.parseDouble(txt);
          } catch (NumberFormatException nfe) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return true;
          }
          if (enteredAmount > 0.0) {
            enteredAmount = enteredAmount - 100;
          }
          if (enteredAmount > 0.0) {
            inputAmntTxt.setText(String.valueOf(amountFormat.format(enteredAmount)));
          }
          moveCursorToEnd();
        } else {
          // On empty text a long press fills in the step, just like a tap.
          inputAmntTxt.setText("100");
        }
        return true;
      }
    });

    // Same as the 100 button with a step of 200: "1000.50" becomes "1200.50".
    btnTwoHundred.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          String txt = inputAmntTxt.getText().toString();
          if (txt == null || txt.length() == 0) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return;
          }
          try {
            enteredAmount = Double.parseDouble(txt);
          } catch (NumberFormatException nfe) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return;
          }
          enteredAmount = enteredAmount + 200;
          inputAmntTxt.setText(String.valueOf(amountFormat.format(enteredAmount)));
          moveCursorToEnd();
        } else {
          inputAmntTxt.setText("200");
        }
      }
    });

    // Long press for 200, with the same two positivity checks as the 100 button.
    btnTwoHundred.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          String txt = inputAmntTxt.getText().toString();
          if (txt == null || txt.length() == 0) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return true;
          }
          try {
            enteredAmount = Double.parseDouble(txt);
          } catch (NumberFormatException nfe) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return true;
          }
          // "200" minus 200 is 0.0, which is not positive, so the field keeps "200" while
          // enteredAmount holds 0.
          if (enteredAmount > 0.0) {
            enteredAmount = enteredAmount - 200;
          }
          if (enteredAmount > 0.0) {
            inputAmntTxt.setText(String.valueOf(amountFormat.format(enteredAmount)));
          }
          moveCursorToEnd();
        } else {
          inputAmntTxt.setText("200");
        }
        return true;
      }
    });

    // Step 500: blank text becomes "500", and a number gains 500, so "99.9" becomes "599.90".
    btnFiveHundred.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          String txt = inputAmntTxt.getText().toString();
          if (txt == null || txt.length() == 0) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return;
          }
          try {
            enteredAmount = Double.parseDouble(txt);
          } catch (NumberFormatException nfe) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return;
          }
          enteredAmount = enteredAmount + 500;
          inputAmntTxt.setText(String.valueOf(amountFormat.format(enteredAmount)));
          moveCursorToEnd();
        } else {
          inputAmntTxt.setText("500");
        }
      }
    });

    // Long press for 500: "1200" becomes "700.00".
    btnFiveHundred.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          String txt = inputAmntTxt.getText().toString();
          if (txt == null || txt.length() == 0) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return true;
          }
          try {
            enteredAmount = Double.parseDouble(txt);
          } catch (NumberFormatException nfe) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return true;
          }
          // "1500" becomes "1000.00"; "300" would go to -200 and leave the text unchanged.
          if (enteredAmount > 0.0) {
            enteredAmount = enteredAmount - 500;
          }
          if (enteredAmount > 0.0) {
            inputAmntTxt.setText(String.valueOf(amountFormat.format(enteredAmount)));
          }
          moveCursorToEnd();
        } else {
          inputAmntTxt.setText("500");
        }
        return true;
      }
    });

    // Step 1000, with the same parse-and-toast handling as the smaller buttons.
    btnThousand.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          String txt = inputAmntTxt.getText().toString();
          if (txt == null || txt.length() == 0) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return;
          }
          try {
            enteredAmount = Double.parseDouble(txt);
          } catch (NumberFormatException nfe) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return;
          }
          enteredAmount = enteredAmount + 1000;
          inputAmntTxt.setText(String.valueOf(amountFormat.format(enteredAmount)));
          moveCursorToEnd();
        } else {
          inputAmntTxt.setText("1000");
        }
      }
    });

    // Long press for 1000 follows the same two positivity checks as the smaller steps.
    btnThousand.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          String txt = inputAmntTxt.getText().toString();
          if (txt == null || txt.length() == 0) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return true;
          }
          try {
            enteredAmount = Double.parseDouble(txt);
          } catch (NumberFormatException nfe) {
            UiUtils.showErrorToast(activity, getString(R.string.label_enter_valid_amount));
            return true;
          }
          // "2500" becomes "1500.00"; at exactly "1000" the result is 0 and the field keeps its
          // text.
          if (enteredAmount > 0.0) {
            enteredAmount = enteredAmount - 1000;
          }
          if (enteredAmount > 0.0) {
            inputAmntTxt.setText(String.valueOf(amountFormat.format(enteredAmount)));
          }
          moveCursorToEnd();
        } else {
          inputAmntTxt.setText("1000");
        }
        return true;
      }
    });
    // endregion

    btnLoadMoney.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(getActivity()));
    btnLoadMoney.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Blank text and text that does not parse both get the same alert; the parse uses the
        // trimmed text.
        if (!(inputAmntTxt.getText().toString().trim().equals(""))) {
          try {
            enteredAmount = Double.parseDouble(inputAmntTxt.getText().toString().trim());
          } catch (NumberFormatException nfe) {
            // The parse failure alerts with a fixed English text, while the zero case below uses
            // the string resource.
            UiUtils.showAlert(LoadMoneyV2AmountActivity.this.activity, "Please enter valid Amount.");
            return;
          }
          // "0" and "0.00" both parse to 0.0 and stop here with an alert.
          if (enteredAmount == 0) {
            UiUtils.showAlert(activity, getString(R.string.label_enter_valid_amount));
          } else {
            Intent intent = new Intent(getActivity().getApplicationContext(), LoadMoneyV2SelectCardActivity.class);
            // The amount travels as a double, though it arrived here as a long; "250.00" is sent
            // as 250.0.
            intent.putExtra("amount", enteredAmount);
            // Request code 100 is the one onActivityResult waits for.
            getActivity().startActivityForResult(intent, 100);
          }
        } else {
          UiUtils.showAlert(LoadMoneyV2AmountActivity.this.activity, "Please enter valid Amount.");
        }
      }
    });
    UiUtils.styleButtonByType(activity, btnLoadMoney, 'P');

    // region Cancel
    btnCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          finish();
      }
    });
    UiUtils.styleButtonByType(activity, btnCancel, 'N');
    // endregion
    doHouseKeeping();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // For request 100, the select-card screen's result code is copied to this screen's result and
    // the screen closes, so its caller sees that outcome, such as RESULT_OK. Other codes only
    // reach the base class.
    switch (requestCode) {
      case 100:
        setResult(resultCode);
        finish();
        break;
    }
  }

  /**
   * Places the caret after the last character so further typing appends; called after each
   * quick-button rewrite.
   */
  private void moveCursorToEnd() {
    int txtLength = inputAmntTxt.getText().length();
    inputAmntTxt.setSelection(txtLength, txtLength);
  }

  @Override
  public void onDestroy() {
    // Drops the subscriptions held in the base class's composite before the base teardown runs.
    compositeSubscription.unsubscribe();
    super.onDestroy();
  }
}
