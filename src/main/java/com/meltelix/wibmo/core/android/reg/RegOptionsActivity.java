/*
 * Offers two ways to register for the program passed in the extras: requesting an invitation or
 * entering one the user already has. The program decides the greeting text, whether the request
 * route opens a form or shows offline instructions, and where the bank logo links. Both routes
 * hand the program on to the next screen under the "WibmoProgram" key, and two logos open web
 * pages through ACTION_VIEW intents.
 */
package com.meltelix.wibmo.core.android.reg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

public class RegOptionsActivity extends WibmoNonLoggedinActivity {

    private WibmoProgram program;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        setContentView(R.layout.activity_reg_options);

        doOnCreatePostChecks();

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            new StringBuilder("Intent extras: ").append(bundle.keySet());
            // A program is required here, since the greeting below and the request-invite click
            // both use it with no null check, while only the bank logo click checks for it.
            program = (WibmoProgram)bundle.getSerializable("WibmoProgram");
        }

        Button btn = (Button) findViewById(R.id.main_btnReqInvite);
        UiUtils.styleButton(activity, btn);


       btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The request form opens if either registration or online invite requests are
                // open; if both are closed, the program's offline instruction text is shown in an
                // alert and no screen opens.
                if (program.isRegistrationOpen() || program.isOnlineRequestInviteOpen()) {
                    Intent intent = new Intent(RegOptionsActivity.this, ReqInviteActivity.class);
                    intent.putExtra("WibmoProgram", program);
                    startActivity(intent);
                } else {
                    UiUtils.showAlert(RegOptionsActivity.this, program.getOfflineRequestInviteInstruction());
                }
            }
        });

        btn = (Button) findViewById(R.id.main_btnHaveInvite);
        UiUtils.styleButton(activity, btn);


        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(RegOptionsActivity.this, HaveInviteActivity.class);
                // HaveInviteActivity reads the program back under this same key and falls back to
                // its inherited program if it is absent.
                intent.putExtra("WibmoProgram", program);
                startActivity(intent);
            }
        });

        ImageView logo_iv = (ImageView) findViewById(R.id.poweredby_logo);
        logo_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The powered-by logo always opens the same link, taken from a string resource,
                // whatever the program is.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_poweredby)));
                startActivity(browserIntent);

            }
        });


        logo_iv = (ImageView) findViewById(R.id.pci_logo);
        logo_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bank logo does nothing when there is no program or the program has no bank
                // URL.
                if (program != null && program.getBankURL() != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(program.getBankURL()));
                    startActivity(browserIntent);
                }
            }
        });

        TextView tv = (TextView) findViewById(R.id.main_helo);
        // The label_register_for format string is filled with the program's name to build the
        // greeting.
        tv.setText(String.format(getString(R.string.label_register_for), program.getProgramName()));

        initCustomActionBar(false, false);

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
        // Up starts WelcomeActivityV2 with CLEAR_TOP and NEW_TASK, as on the other registration
        // screens.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, WelcomeActivityV2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            handled = true;
        } else {
            // Items that are not Up go to the shared CoreHelper handler first and fall back to the
            // framework's default handling.
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {
                handled =  super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }
}
