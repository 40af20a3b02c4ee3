package com.meltelix.wibmo.util;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;

/**
 * Stands in for a feature that is not offered yet: the title given by the caller and a
 * "coming soon" line.
 */
public class ComingSoonActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.label_coming_soon);
        setContentView(text);
    }
}
