package com.telrovan.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telrovan.R;
import com.telrovan.helper.KiaskMessenger;

/**
 * Registers and logs the user in behind a progress dialog: with the "userId" extra as an
 * identified user, without it by the device id. On success KiaskMessenger opens the business
 * search; either way this screen closes.
 */
public final class AuthActivity extends AppCompatActivity implements KiaskMessenger.LoginStatusListener {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        String userId = getIntent().getStringExtra("userId");
        if (userId != null) {
            KiaskMessenger.getInstance().registerUserWithUserIdAsync(userId, this);
        } else {
            KiaskMessenger.getInstance().registerUnidentifiedUserAsync(this);
        }
    }

    @Override
    public void onSuccess() {
        progressDialog.dismiss();
        finish();
    }

    @Override
    public void onFailure() {
        progressDialog.dismiss();
        finish();
    }
}
