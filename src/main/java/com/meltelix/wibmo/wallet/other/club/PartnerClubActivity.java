/*
 * Hosts the partner club screen. The base-class pre- and post-checks run around setting the
 * layout, the category fragment embedded in that layout is looked up, and the action bar is titled
 * with the current program's name.
 */
package com.meltelix.wibmo.wallet.other.club;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class PartnerClubActivity extends WibmoLoggedinTopLevelActivity {
  private PartnerClubFragmentV2 clubFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    doOnCreatePreChecks();
    setContentView(R.layout.activity_partnerclub);
    doOnCreatePostChecks();
    initCustomActionBar(true, false);

    clubFragment = (PartnerClubFragmentV2) getSupportFragmentManager()
        .findFragmentById(R.id.partnerFragment);

    setActionBarTitle(String.format(
        getString(R.string.label_merchant_club_with_conct,
        wibmoProgram.getProgramName())));

    doHouseKeeping();
  }
}
