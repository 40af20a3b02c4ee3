/*
 * Click handler that shows a long toast naming the bank behind the user's program. The toast text
 * is a localized label followed by the program's bank name.
 */
package com.meltelix.wibmo.wallet.navdrawer;

import android.app.Activity;
import android.view.View;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

public final class HeaderBankNameListener implements View.OnClickListener {

    final Activity activity;
    final WibmoProgram program;

    public HeaderBankNameListener(Activity activity, WibmoProgram program) {
        this.activity = activity;
        this.program = program;
    }

    @Override
    public void onClick(View view) {
        // The label and bank name are joined with no separator, so any spacing must come from the
        // string resource.
        UiUtils.showLongToast(activity, activity.getString(R.string.label_your_prgm_is_with) + (program.getBankName()));
    }
}
