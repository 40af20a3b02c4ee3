package com.meltelix.wibmo.wallet.loadmoney;

import android.os.Bundle;

import com.meltelix.wibmo.core.pojo.FavSourceOfFund;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.meltelix.wibmo.core.pojo.SourceOfFund;

/**
 * The additional-input step of a card load started from the saved-card and new-card screens.
 * They pass the server's inputList with the card's sfGpId and favId; this turns those into the
 * saved source of fund that LoadMoneyDetailActivity submits the extra input against.
 */
public class LoadMoneyDetailActivityV2 extends LoadMoneyDetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        String sfGpId = extras == null ? null : extras.getString("sfGpId");
        if (extras != null && !extras.containsKey("com.meltelix.pc.android.loadmoney.SourceOfFund")) {
            FavSourceOfFund favFund = new FavSourceOfFund();
            favFund.setFavId(extras.getString("favId"));
            favFund.setSfGpId(sfGpId);
            SourceOfFund fund = new SourceOfFund("");
            fund.setFavFund(favFund);
            getIntent().putExtra("com.meltelix.pc.android.loadmoney.SourceOfFund", fund);
        }
        super.onCreate(savedInstanceState);
        if (sfGroupType == null && SFGroupType.getValues() != null) {
            for (SFGroupType type : SFGroupType.getValues()) {
                if ("CARD".equals(type.getId())) sfGroupType = type;
            }
        }
    }
}
