/* Stand-in for Android-Image-Cropper (not served by any registry): an ImageView that loads an image
 * from a Uri and crops its centred region of the set aspect ratio (a circle for the OVAL shape).
 * No drag handles. Only the members the app calls. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(Uri uri, Exception error);
    }

    public interface OnGetCroppedImageCompleteListener {
        void onGetCroppedImageComplete(Bitmap bitmap, Exception error);
    }

    private Bitmap bitmap;
    private boolean fixedAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;
    private CropShape shape = CropShape.RECTANGLE;
    private OnSetImageUriCompleteListener setListener;
    private OnGetCroppedImageCompleteListener cropListener;

    public CropImageView(Context context) { super(context); }

    public CropImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setFixedAspectRatio(boolean fixed) { fixedAspectRatio = fixed; }

    public void setGuidelines(Guidelines g) { }

    public void setCropShape(CropShape s) { shape = s; }

    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener l) { setListener = l; }

    public void setOnGetCroppedImageCompleteListener(OnGetCroppedImageCompleteListener l) { cropListener = l; }

    public void setImageUriAsync(final Uri uri) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Bitmap b = null;
                Exception err = null;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    b = BitmapFactory.decodeStream(in);
                    if (b == null) err = new IllegalArgumentException("not an image: " + uri);
                } catch (Exception e) {
                    err = e;
                }
                final Bitmap fb = b;
                final Exception fe = err;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fb != null) {
                            bitmap = fb;
                            setImageBitmap(fb);
                        }
                        if (setListener != null) setListener.onSetImageUriComplete(uri, fe);
                    }
                });
            }
        }.start();
    }

    /** The centred crop, scaled to reqWidth x reqHeight; null before an image is loaded. */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int cw = w, ch = h;
        if (fixedAspectRatio) {
            if ((long) w * aspectY > (long) h * aspectX) cw = h * aspectX / aspectY; else ch = w * aspectY / aspectX;
        }
        Bitmap crop = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
        Bitmap out = Bitmap.createScaledBitmap(crop, Math.max(1, reqWidth), Math.max(1, reqHeight), true);
        if (shape == CropShape.OVAL) {
            Bitmap oval = Bitmap.createBitmap(out.getWidth(), out.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(oval);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            c.drawOval(0, 0, out.getWidth(), out.getHeight(), p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(out, 0, 0, p);
            out = oval;
        }
        return out;
    }

    public void getCroppedImageAsync() {
        Bitmap b = bitmap == null ? null : getCroppedImage(bitmap.getWidth(), bitmap.getHeight());
        if (cropListener != null) cropListener.onGetCroppedImageComplete(b, b == null ? new IllegalStateException("no image") : null);
    }
}
