/*
 * Confirmation screen that reads an action code, action data, slide JSON and action id from the
 * launching intent's extras. When the confirm button is tapped, it passes the first three to
 * SlideActionHandler.handleSlideAction and then finishes.
 */
package com.meltelix.wibmo.wallet.other.offers;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.slide.SlideActionHandler;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.hdfc.R;

public class KiaskConfirmActivity extends WibmoLoggedinTopLevelActivity {

    int actionCode;
    String actionData;
    String slideJson;
    private String actionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_kiask_confirm);

        doOnCreatePostChecks();

        initCustomActionBar(true, false);

        Bundle b = getIntent().getExtras();
        // With no extras, every field keeps its default: 0 for actionCode and null for the
        // strings. The confirm tap then passes those defaults on, and Bundle.getInt also gives 0
        // for an absent key.
        if (b != null) {
            actionCode = b.getInt("actionCode");
            actionData = b.getString("actionData");
            slideJson = b.getString("slideJson");
            actionId = b.getString("actionId");
        }

        Button button = (Button) findViewById(R.id.btn_confirm);
        UiUtils.styleButton(activity, button, true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.themeApplied = true;

                // handle slide action
                SlideActionHandler.handleSlideAction(getActivity(), actionCode, actionData, slideJson);

                // finish runs after the handler call, so this screen leaves the back stack once
                // the slide action has been dispatched.
                getActivity().finish();
            }
        });
    }
}
