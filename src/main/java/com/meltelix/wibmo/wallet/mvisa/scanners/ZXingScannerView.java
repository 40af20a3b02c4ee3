/*
 * Extends the library's scanner view so that a preview frame whose decoding throws does not stop
 * scanning. Any Throwable is swallowed, and a one-shot callback is registered for the next frame.
 */
package com.meltelix.wibmo.wallet.mvisa.scanners;

import android.content.Context;
import android.hardware.Camera;

public class ZXingScannerView extends me.dm7.barcodescanner.zxing.ZXingScannerView {

    public ZXingScannerView(final Context context) {
            super(context);
        }

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            try {
                super.onPreviewFrame(data, camera);
            } catch (final Throwable th) {
                // Skip the failed frame and wait for the next one.
                camera.setOneShotPreviewCallback(this);
            }
        }
}
