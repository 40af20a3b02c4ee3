/*
 * Shows a live camera QR scanner and can also decode a QR code from a gallery image. Camera
 * results arrive in handleResult and go through QrPaymentRouter, falling back to the card-network
 * parser. A gallery pick goes through onGalleryResult, which decodes the image on an io thread and
 * delivers the Result on the main thread to GalleryResultObserver, which passes it to
 * handleResult. The camera is started on resume and after each result, and stopped on pause. Both
 * the scanner view and the image decoder read the shared formats list.
 */
package com.meltelix.wibmo.wallet.qrcode;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.ui.ProfilePhotoHelper;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.mvisa.CardNetworkQRData;
import com.meltelix.wibmo.wallet.mvisa.MVisaMerchantAmountActivity;
import com.meltelix.wibmo.wallet.mvisa.MVisaQRDataParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class WibmoQRScanFragment extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Set by onGalleryResult and unsubscribed by GalleryResultObserver after onNext or onError.
     */
    Subscription scanSubscription;
    private View rootView = null;
    private com.meltelix.wibmo.wallet.mvisa.scanners.ZXingScannerView scannerView;
    private View galleryLabel;
    /**
     * When null, a failed scan finishes the host activity instead.
     */
    private Runnable fallbackAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        scannerView = new com.meltelix.wibmo.wallet.mvisa.scanners.ZXingScannerView(getActivity());
        // Limits the live scanner to the formats list, which holds only QR_CODE.
        scannerView.setFormats(formats);
        rootView = inflater.inflate(R.layout.fragment_mvisa_scan_v3, container, false);
        galleryLabel = rootView.findViewById(R.id.label_mvisa_qr_pics);
        // A boolean resource decides whether the gallery option is offered at all.
        if (getResources().getBoolean(R.bool.enable_mVisa_widget_to_scan_from_gallery)) {
            galleryLabel.setVisibility(View.VISIBLE);
        } else {
            galleryLabel.setVisibility(View.GONE);
        }

        FrameLayout scannerFrame = (FrameLayout) rootView.findViewById(R.id.frame_layout);
        scannerFrame.addView(scannerView);
        galleryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is kept in a field because onGalleryResult needs it to read the
                // chosen uri.
                imagePicker = new ProfilePhotoHelper(getActivity());
                // Started through the activity, so the 203 result first reaches the activity's
                // onActivityResult, which forwards it here.
                getActivity().startActivityForResult(imagePicker.createGalleryIntent(), 203);
            }
        });


        return rootView;
    }

    public final void onGalleryResult(Intent data) {
        try {
            // If the picker was never created, this throws and the catch below shows the generic
            // toast.
            Uri imageUri = this.imagePicker.getResultUri(data);
            // Decode the picked image in the background and deliver the result on the main thread
            scanSubscription = Observable.create(new GalleryDecodeOnSubscribe(this, imageUri))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new GalleryResultObserver(this));

        } catch (Exception e) {
            UiUtils.showLongToast(getActivity(), getString(com.telrovan.R.string.error_generic_try_after_st));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only a successful gallery pick (203, RESULT_OK); the result then takes the same
        // path as the one the activity forwards.
        if ((requestCode != 203) ||
                (resultCode != Activity.RESULT_OK)){
            return;
        }

        onGalleryResult(data);

    }

    /**
     * Decodes a QR code from the image at the given uri; returns null when the
     * file cannot be opened or is not a bitmap.
     */
    Result decodeQrFromUri(Uri imageUri) throws NotFoundException {
        Result result = null;
        try {
            InputStream fis = getActivity().getContentResolver().openInputStream(imageUri);
            Bitmap bMap;
            try {
                // The finally block closes the stream even if decoding throws.
                bMap = BitmapFactory.decodeStream(fis);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (java.io.IOException ignored) {
                    }
                }
            }

            // A missing bitmap returns null without running the decoder.
            if (bMap == null) {
                new StringBuilder().append("uri is not a bitmap,").append(imageUri.toString());
                return null;
            }
            int QRCODE_DIMEN = getResources().getInteger(R.integer.qrcode_dimen_mvisa);
            // Scaled to a square of the resource size whatever the aspect ratio; for example,
            // 1200x800 with a size of 400 becomes 400x400.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bMap, QRCODE_DIMEN, QRCODE_DIMEN, false);

            Matrix matrix = new Matrix();
            // The rotation angle also comes from resources; createBitmap below applies it with
            // filtering on.
            matrix.postRotate(getActivity().getResources().getInteger(R.integer.image_rotation_angle_mvisa));

            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

            int width = scaledBitmap.getWidth();
            int height = scaledBitmap.getHeight();
            // One ARGB int per pixel; a 400x400 bitmap gives 160000 entries.
            int[] pixels = new int[width * height];
            scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // Safe to recycle here because everything after this reads only the copied pixel
            // array.
            scaledBitmap.recycle();



            LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            MultiFormatReader reader = new MultiFormatReader();

            java.util.Hashtable<DecodeHintType, Object> hints = new java.util.Hashtable<DecodeHintType, Object>();
            // TRY_HARDER trades speed for accuracy, and PURE_BARCODE false means the image need
            // not contain only the code.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.FALSE);
            reader.setHints(hints);
            try {
                result = reader.decode(bitmap);
            }catch(NotFoundException e1) {
                // NotFoundException reaches GalleryDecodeOnSubscribe, which shows the gallery error
                // toast.
                throw e1;
            }

        } catch (java.io.FileNotFoundException e) {
            // An unopenable uri is swallowed here, so the method returns null.
            new StringBuilder().append("can not open file").append(imageUri.toString());
        } catch (Exception e) {
            throw e;
        }

        return result;
    }

    private ProfilePhotoHelper imagePicker;
    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before each start; onPause stops the camera, so every resume restarts
        // it.
        scannerView.setResultHandler(this);
        scannerView.startCamera();

    }

    /**
     * Handle the result.
     */
    @Override
    public final void handleResult(final Result rawResult) {
        new StringBuilder().append("rawResult: ").append(rawResult.getText());
        // Unlike the external-scanner path, the text is not trimmed before routing.
        String QRCode = rawResult.getText();
        try {
            if (!QrPaymentRouter.route(this.getActivity(), QRCode)) {
                CardNetworkQRData data = MVisaQRDataParser.parse(QRCode, getActivity());
                Intent intent = new Intent(this.getActivity(), MVisaMerchantAmountActivity.class);
                intent.putExtra("qrMerchantId", data.merchantId);
                intent.putExtra("CardNetworkQRData", data);
                this.getActivity().startActivityForResult(intent, 103);
            }
        } catch (Throwable e) {
            com.bugsnag.android.Bugsnag.notify(e);
            UiUtils.showErrorToast(getActivity(), getString(R.string.error_bad_mvisa_qrcode));
            if (fallbackAction != null) {
                fallbackAction.run();
            } else {
                getActivity().finish();
            }
        }
        // If you would like to resume scanning, call this method below:
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }


    /**
     * Shared by the live scanner and the gallery hints; the static block adds only QR_CODE.
     */
    public static final List<BarcodeFormat> formats = new ArrayList();

    static {
        formats.add(BarcodeFormat.QR_CODE);
    }

    static class GalleryDecodeOnSubscribe
            implements Observable.OnSubscribe
    {
        final WibmoQRScanFragment fragment;
        final Uri uri;

        GalleryDecodeOnSubscribe(WibmoQRScanFragment fragment, Uri uri)
        {
            this.fragment = fragment;
            this.uri = uri;
        }

        /**
         * Runs on the io scheduler; a returned result goes to onNext, and the finally block calls
         * onCompleted on both the success and the error path.
         */
        public final void call(Object o)
        {
            Subscriber subscriber = (Subscriber)o;
            try
            {
                Result result = fragment.decodeQrFromUri(this.uri);
                subscriber.onNext(result);
                return;
            }
            catch (Throwable e)
            {
                // Posted to the UI thread because this runs on a background thread.
                fragment.getActivity().runOnUiThread(new GalleryErrorToast(this));
                subscriber.onError(e);
                return;
            }
            finally
            {
                subscriber.onCompleted();
            }
        }
    }

    static final class GalleryErrorToast implements Runnable {
        final GalleryDecodeOnSubscribe decodeTask;

        GalleryErrorToast(GalleryDecodeOnSubscribe decodeTask)
        {
            this.decodeTask = decodeTask;
        }

        public final void run()
        {
            UiUtils.showErrorToast(this.decodeTask.fragment.getActivity(), this.decodeTask.fragment.getResources().getString(R.string.error_qrcode_gallery));
        }
    }

    static final class GalleryResultObserver implements Observer {
        final WibmoQRScanFragment fragment;

        GalleryResultObserver(WibmoQRScanFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Nothing to do on completion, because onNext and onError already unsubscribe.
         */
        public final void onCompleted() {

        }

        public final void onError(Throwable e) {
            // Ends the subscription; the error toast has already been posted by
            // GalleryDecodeOnSubscribe.
            fragment.scanSubscription.unsubscribe();
        }

        public final void onNext(Object o) {
            Result rawResult = (Result) o;
            try {
                // Unsubscribes before handling; any exception thrown by handleResult is caught and
                // dropped here.
                fragment.scanSubscription.unsubscribe();
                fragment.handleResult(rawResult);
                return;
            } catch (Exception e) {
            }
        }
    }
}
