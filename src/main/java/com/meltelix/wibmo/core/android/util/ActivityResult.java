/*
 * Plain mutable holder for a request code, a result code and an optional result intent, so one
 * activity result can be passed around as a single object.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.Intent;

public final class ActivityResult {

    public int requestCode;
    public int resultCode;
    public Intent data;

    public ActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
};
