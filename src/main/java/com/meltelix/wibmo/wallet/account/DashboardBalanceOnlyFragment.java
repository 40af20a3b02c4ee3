/*
 * A dashboard version of the balance-only fragment. It inflates a dashboard layout into the
 * inherited contentView and binds its three views with ButterKnife. It styles the balance label
 * and value by the current theme and shows a QR screen when the balance area is tapped.
 */
package com.meltelix.wibmo.wallet.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.hdfc.R;

public class DashboardBalanceOnlyFragment extends BalanceOnlyFragment {

  @BindView(R.id.balance_ll)
  public LinearLayout balanceViewLayout;

  @BindView(R.id.balance_value)
  public TextView balanceValue;

  @BindView(R.id.balance_label)
  public TextView balanceLabel;

  @Override
  public View onCreateView(
          final LayoutInflater inflater, final ViewGroup container,
          final Bundle savedInstanceState) {
    // contentView is the inherited field that the base class works with.
    contentView =
            inflater.inflate(R.layout.fragment_wallet_account_balance_4_dash, container, false);

    // Fills the three annotated fields; they are null until this runs, so it must precede the
    // styling below.
    ButterKnife.bind(this, contentView);

    // The IDBI theme hides the label and uses the V3 value style; every other theme sets the label
    // text and uses the V2 styles.
    if ("IDBI".equals(ThemeHelper.getCurrentTheme())) {
      balanceLabel.setVisibility(View.GONE);
      balanceValue.setTextAppearance(getActivity(), R.style.WibmoFontAccountBalanceValueV3);
    } else {
      balanceValue.setTextAppearance(getActivity(), R.style.WibmoFontAccountBalanceValueV2);
      balanceLabel.setText(R.string.label_balance);
      balanceLabel.setTextAppearance(getActivity(), R.style.WibmoFontAccountBalanceLabelV2);
    }

    balanceViewLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UiUtils.showQr(getActivity());
      }
    });
    return contentView;
  }

}
