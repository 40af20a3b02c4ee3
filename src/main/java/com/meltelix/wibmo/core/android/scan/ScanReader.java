package com.meltelix.wibmo.core.android.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

import java.util.Collection;

/**
 * Starts a barcode scanner app through the ZXing scan intent and reads its answer back in
 * onActivityResult (request code 0xC0DE, which the callers also check).
 */
public class ScanReader {
    public static final int REQUEST_CODE = 0xC0DE;
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

    private final Activity activity;

    public ScanReader(Activity activity) {
        this.activity = activity;
    }

    public void initiateScan(Collection<String> formats) {
        Intent intent = new Intent(SCAN_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (formats != null && !formats.isEmpty()) {
            StringBuilder joined = new StringBuilder();
            for (String format : formats) {
                if (joined.length() > 0) joined.append(',');
                joined.append(format);
            }
            intent.putExtra("SCAN_FORMATS", joined.toString());
        }
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            UiUtils.showLongToast(activity, activity.getString(R.string.label_use_ext_scanner));
        }
    }

    public void scan(Collection<String> formats) {
        initiateScan(formats);
    }

    /** Null when the result is not a scan's; a result with null contents when it was cancelled. */
    public static ScanResult parseResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) return null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new ScanResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
        }
        return new ScanResult(null, null);
    }

    public static ScanResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        return parseResult(requestCode, resultCode, intent);
    }

    public static ScanResult getResult(int requestCode, int resultCode, Intent intent) {
        return parseResult(requestCode, resultCode, intent);
    }

    public static ScanResult getScanResult(int requestCode, int resultCode, Intent intent) {
        return parseResult(requestCode, resultCode, intent);
    }
}
