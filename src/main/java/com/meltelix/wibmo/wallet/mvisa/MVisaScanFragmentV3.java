/*
 * Hosts a camera QR scanner and a way to pick a QR image from the gallery, and sends both kinds of
 * decoded text through one handler. onCreateView builds the custom scanner view, a strip of logos
 * driven by a resource flag and remote config, and the gallery label. onResume and onPause start
 * and stop the camera around the fragment's visible life. A gallery pick goes through
 * onActivityResult and decodeUri on an io thread, then back to handleResult on the main thread.
 * handleResult tries QrPaymentRouter first, and otherwise parses the text as card network data and
 * opens the merchant amount screen.
 */
package com.meltelix.wibmo.wallet.mvisa;

import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.ui.ProfilePhotoHelper;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.qrcode.QrPaymentRouter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the library's ResultHandler so the scanner can deliver live decodes to handleResult,
 * the same entry point the gallery path uses.
 */
public class MVisaScanFragmentV3 extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Scanner subclass from the local scanners package; it is registered as the result handler in
     * onResume, not at creation.
     */
    private com.meltelix.wibmo.wallet.mvisa.scanners.ZXingScannerView scannerView;

    /**
     * Built when the gallery label is clicked, and rebuilt in onActivityResult if absent, so the
     * result URI can still be read.
     */
    private ProfilePhotoHelper imagePicker;
    private View rootView = null;
    Context context;
    View gridFrame;
    ImageView visaQrView;
    ImageView masterCardQrView;
    ImageView rupayQrView;
    ImageView wibmoQrView;
    ImageView programQrView;
    /**
     * Collects the logo-loading subscription started in onCreateView.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private View galleryLabelView;
    /**
     * Run after a scanned code fails to route or parse; when null, the host activity is finished
     * instead.
     */
    Runnable fallbackAction;
    /**
     * Gallery decode subscription, unsubscribed once a result or an error arrives.
     */
    Subscription decodeSubscription;

    /**
     * Accepted forms of barcodes for scanning.
     */
    public static final List<BarcodeFormat> formats = new ArrayList<>();

    static {
        // QR is the only format, and the same list feeds the gallery decoder's POSSIBLE_FORMATS
        // hint, so a format added here applies to both paths.
        formats.add(BarcodeFormat.QR_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the layout is inflated and later added to frame_layout, so it fills that
        // frame under the other views.
        scannerView = new com.meltelix.wibmo.wallet.mvisa.scanners.ZXingScannerView(getActivity());
        scannerView.setFormats(formats);

        rootView = inflater.inflate(R.layout.fragment_mvisa_scan_v3, container, false);
        galleryLabelView = rootView.findViewById(R.id.label_mvisa_qr_pics);
        gridFrame = rootView.findViewById(R.id.frmForGrid);
        visaQrView = (ImageView) rootView.findViewById(R.id.qrVisa);
        masterCardQrView = (ImageView) rootView.findViewById(R.id.qrMasterCard);
        rupayQrView = (ImageView) rootView.findViewById(R.id.qrRupay);
        wibmoQrView = (ImageView) rootView.findViewById(R.id.qrWibmo);
        programQrView = (ImageView) rootView.findViewById(R.id.qrProgram);
        context = getActivity();

        // The logo grid appears only when this resource flag is set; otherwise the grid frame is
        // hidden and no logos are loaded.
        if (getActivity().getResources().getBoolean(R.bool.enable_qr_images_in_scan_screen)) {
            final Activity activity = getActivity();

            // Emits a single true on the io thread and completes; the real work happens in onNext
            // on the main thread, where views may be touched.
            Subscription loadSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    try {
                        subscriber.onNext(new Boolean(true));
                    } catch (Throwable e) {
                        subscriber.onError(e);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    UiUtils.handleError(activity, e, true);
                }
                @Override
                public void onNext(final Boolean r) {
                    gridFrame.setVisibility(View.VISIBLE);
                    // The inverse sense here is deliberate in the flags: this logo shows unless
                    // its feature is disabled, while the next three show only when enabled.
                    if (!RemoteConfigFlags.isMvisaDisabled()) {

                        visaQrView.setVisibility(View.VISIBLE);
                        // Each logo is scaled to its own height in dp (13 here, 25, 15 and 20
                        // below) so marks of different shapes line up in the grid.
                        visaQrView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                                (getActivity(), R.drawable.mvisa_big, UiUtils.dpToPx(context, 13)));

                    } else {
                        visaQrView.setVisibility(View.GONE);
                    }

                    if (RemoteConfigFlags.isMastercardQrEnabled()) {

                        masterCardQrView.setVisibility(View.VISIBLE);
                        masterCardQrView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                                (getActivity(), R.drawable.masterpass_big, UiUtils.dpToPx(context, 25)));

                    } else {
                        masterCardQrView.setVisibility(View.GONE);
                    }

                    if (RemoteConfigFlags.isRupayQrEnabled()) {

                        rupayQrView.setVisibility(View.VISIBLE);
                        rupayQrView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                                (getActivity(), R.drawable.rupay_big, UiUtils.dpToPx(context, 15)));

                    } else {
                        rupayQrView.setVisibility(View.GONE);
                    }


                    if (RemoteConfigFlags.isWibmoPayQrInScanShown()) {

                        wibmoQrView.setVisibility(View.VISIBLE);
                        wibmoQrView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                                (getActivity(), R.drawable.wibmo_logo_only_noword, UiUtils.dpToPx(context, 20)));

                    } else {
                        wibmoQrView.setVisibility(View.GONE);
                    }

                    // The app's own icon is shown whenever the grid is enabled, with no remote
                    // flag.
                    programQrView.setImageBitmap(ProfilePhotoHelper.scaleToFitHeight
                            (getActivity(), R.drawable.ic_launcher, UiUtils.dpToPx(context, 20)));
                    programQrView.setVisibility(View.VISIBLE);

                }
            });
            subscriptions.add(loadSubscription);
        } else {
            gridFrame.setVisibility(View.GONE);
        }

        // Only visibility depends on this flag; the click listener below is attached either way,
        // but a hidden label cannot be clicked.
        if (getResources().getBoolean(R.bool.enable_mVisa_widget_to_scan_from_gallery)) {
            galleryLabelView.setVisibility(View.VISIBLE);
        } else {
            galleryLabelView.setVisibility(View.GONE);
        }
        ((FrameLayout) rootView.findViewById(R.id.frame_layout)).addView(scannerView);

        galleryLabelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePicker = new ProfilePhotoHelper(getActivity());
                // Request code 200 is the one onActivityResult checks for.
                startActivityForResult(imagePicker.createGalleryIntent(), 200);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            try {
                if (imagePicker == null) {
                    imagePicker = new ProfilePhotoHelper(getActivity());
                }
                final Uri uri = imagePicker.getResultUri(data);
                // decodeUri runs on the io thread; its value, which may be null, goes to onNext. A
                // thrown error posts a toast to the UI thread and is passed on only while the
                // fragment still has an activity.
                decodeSubscription = Observable.create(new Observable.OnSubscribe<Result>() {
                    @Override
                    public void call(Subscriber<? super Result> subscriber) {
                        try {
                            subscriber.onNext(decodeUri(uri));
                        } catch (Throwable e) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiUtils.showErrorToast(getActivity(), getResources().getString(R.string.error_qrcode_gallery));
                                    }
                                });
                                subscriber.onError(e);
                            }
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Drops the subscription after a failure so no later emission is handled.
                        decodeSubscription.unsubscribe();
                    }

                    @Override
                    public void onNext(Result r) {

                    /* data parsing */
                        try {
                            // Unsubscribes before handling, so one pick yields one handleResult
                            // call; anything it throws is reported to Bugsnag rather than
                            // crashing.
                            decodeSubscription.unsubscribe();
                            handleResult(r);
                        } catch (Exception e) {
                            Bugsnag.notify(e);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures while setting up the decode, such as reading the result URI, show a
                // generic retry message.
                UiUtils.showLongToast(getActivity(), getString(com.telrovan.R.string.error_generic_try_after_st));
            }
        }
    }

    /**
     * Returns null when the URI cannot be opened, does not decode to a bitmap, or runs out of
     * memory. Throws NotFoundException when the image holds no readable QR code. The image is
     * scaled, rotated, turned into luminance data, binarized and then decoded.
     */
    private Result decodeUri(Uri uri) throws NotFoundException {
        try {

            Result rawResult = null;

            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            Bitmap picture;
            try {
                picture = BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed even if decoding throws; a close failure is ignored because
                // the bitmap is already read.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            if (picture == null) {
                return rawResult;
            }

            int qrCodeDimension = getResources().getInteger(R.integer.qrcode_dimen_mvisa);

            // Forced to a square without keeping the aspect ratio: with the resource at 500, a
            // 4000x3000 photo becomes 500x500.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(picture, qrCodeDimension, qrCodeDimension, false);

            Matrix matrix = new Matrix();

            int rotateAngle = getActivity().getResources().getInteger(R.integer.image_rotation_angle_mvisa);

            // Angle comes from a resource; since the bitmap is square, a 90-degree turn leaves the
            // width and height the same.
            matrix.postRotate(rotateAngle);

            Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

            int width = rotatedBitmap.getWidth();
            int height = rotatedBitmap.getHeight();
            int[] pixels = new int[width * height];

            rotatedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // Safe to recycle here because the pixel array now holds its own copy of the data for
            // the luminance source.
            rotatedBitmap.recycle();

            com.google.zxing.RGBLuminanceSource source = new com.google.zxing.RGBLuminanceSource(width, height, pixels);

            BinaryBitmap bBitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();
            Hashtable hints = new Hashtable();
            // TRY_HARDER trades speed for accuracy, which suits a one-off gallery image decoded
            // off the main thread.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            // PURE_BARCODE is false because a gallery photo may show the code anywhere in a larger
            // scene.
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.FALSE);
            reader.setHints(hints);

            try {
                rawResult = reader.decode(bBitmap);
            } catch (NotFoundException e) {
                // Passed up so the Observable's catch shows the gallery error toast.
                throw e;
            }

            return rawResult;
        } catch (FileNotFoundException e) {
            // unreadable image: no result
            return null;
        } catch (OutOfMemoryError oome) {
            // image too large to process: no result
            return null;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered and the camera restarted on every resume, matching stopCamera
        // in onPause.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public final void handleResult(Result rawResult) {
        if (rawResult != null) {
            String data = rawResult.getText();
            try {
                if(!QrPaymentRouter.route(getActivity(),data)) {
                    CardNetworkQRData mvisaQRData = MVisaQRDataParser.parse(data, getActivity());
                    Intent mvisaPayIntent = new Intent(getActivity(), MVisaMerchantAmountActivity.class);
                    mvisaPayIntent.putExtra("CardNetworkQRData", mvisaQRData);
                    getActivity().startActivityForResult(mvisaPayIntent, 103);
                }
            } catch (Throwable e) {
                Bugsnag.notify(e);
                UiUtils.showErrorToast(getActivity(), getString(R.string.error_bad_mvisa_qrcode));
                if (fallbackAction != null)
                    fallbackAction.run();
                else
                    getActivity().finish();
            }
            // The camera is restarted after each handled result so the next code can be scanned.
            scannerView.startCamera();
        } else {
            UiUtils.showErrorToast(getActivity(), getResources().getString(R.string.error_qrcode_gallery));
            scannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the fragment leaves the foreground.
        scannerView.stopCamera();
    }
}
