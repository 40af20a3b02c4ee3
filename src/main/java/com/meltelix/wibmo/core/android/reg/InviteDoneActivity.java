/*
 * Shows a simple confirmation screen whose only control is a close button that finishes the
 * activity. It reads an optional program from the extras under the same "WibmoProgram" key the
 * other registration screens use. Its menu handling matches the sibling screens: Up returns to the
 * welcome screen and other items go to the shared handler.
 */
package com.meltelix.wibmo.core.android.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

public class InviteDoneActivity extends WibmoNonLoggedinActivity {

    private WibmoProgram program;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_invite_done);


        doOnCreatePostChecks();

        Button btn = (Button) findViewById(R.id.main_btnClose);
        UiUtils.styleButton(activity, btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Close only finishes this activity, so the user lands on whatever screen lies
                // below it in the back stack.
                finish();
            }
        });

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            new StringBuilder("Intent extras: ").append(bundle.keySet());
            // The bundle is checked for null first, so a launch without extras leaves program
            // null.
            program = (WibmoProgram)bundle.getSerializable("WibmoProgram");
        }

        initCustomActionBar(false, true);

        doHouseKeeping();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up starts WelcomeActivityV2 with CLEAR_TOP and NEW_TASK rather than going back to the
        // previous screen.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, WelcomeActivityV2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            handled = true;
        } else {
            // Items that are not Up go to CoreHelper.handleMenuItem first and to the framework
            // only if that call does not consume them.
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {
                handled =  super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }
}
