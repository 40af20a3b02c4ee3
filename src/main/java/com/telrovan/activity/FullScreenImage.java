/*
 * Shows one image full screen in a pinch-zoomable view, fetched from the URL passed in the "image"
 * intent extra. onCreate styles the toolbar, hides the action bar, wires a single-tap toggle for
 * it and then hands the URL to showMedia. showMedia URL-decodes the URL and keeps only the part
 * before a "||" separator. It then builds a Cloudinary URL with an empty transformation and lets
 * Ion load it into the view while a progress bar shows.
 */
package com.telrovan.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.telrovan.R;
import com.telrovan.helper.APIHelper;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.helper.WindowCustomising;
import com.koushikdutta.ion.Ion;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class FullScreenImage extends AppCompatActivity {

    /**
     * Zoomable view that receives the loaded bitmap; FIT_TO_SCREEN scales the whole image to fit
     * when it is first shown.
     */
    private ImageViewTouch imageView;
    /**
     * Holds the extra exactly as received, because showMedia decodes and trims only its own
     * parameter copy.
     */
    private String imageUrl;
    private Toolbar toolbar;
    private TextView titleText;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_full_image);

        WindowCustomising.setStatusBarTint(this);

        // Set a toolbar to replace the action bar.
        toolbar = (Toolbar) findViewById(R.id.appToolbar);
        titleText = (TextView) this.toolbar.findViewById(R.id.tvToolbarTitle);
        setSupportActionBar(toolbar);
        this.toolbar.setBackgroundColor(KiaskIntializer.ACTIONBAR_BACKGROUND_COLOR);
        titleText.setTextColor(KiaskIntializer.ACTIONBAR_TITLE_COLOR);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // back_black is used when APIHelper.isColorDark is true for the title colour, back_white
        // otherwise, so the icon matches the title text.
        toolbar.setNavigationIcon(APIHelper.isColorDark(KiaskIntializer.ACTIONBAR_TITLE_COLOR) ? R.drawable.back_black : R.drawable.back_white);
        titleText.setText("");

        // Zoomable image view
        imageView = (ImageViewTouch) findViewById(R.id.ivMediaViewImage);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        // The screen starts with the bar hidden so the image fills it; the tap listener below
        // brings the bar back.
        getSupportActionBar().hide();

        imageView.setSingleTapListener(
                new ImageViewTouch.OnImageViewTouchSingleTapListener() {

                    @Override
                    public final void onSingleTapConfirmed() {
                        // Toggle the action bar on a single tap
                        if (getSupportActionBar().isShowing()) {
                            getSupportActionBar().hide();
                        } else {
                            getSupportActionBar().show();
                        }
                    }
                }
        );

        // Receive the image url in the String
        if (getIntent().getExtras() != null) {
            imageUrl = getIntent().getExtras().getString("image");
            showMedia(imageUrl, imageView);
        }

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without adding items, so the options menu is empty.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {

            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    private void showMedia(String imageUrl, ImageViewTouch imageView) {
        try {
            // Decoding runs before the split so an encoded separator such as "%7C%7C" is also
            // found; if UTF-8 were rejected, the string stays as received.
            imageUrl = URLDecoder.decode(imageUrl, "UTF-8");
            if (imageUrl.contains("||")) {
                // The pipes are escaped because split takes a regex, where a bare | means
                // alternation; "a.jpg||caption" becomes "a.jpg".
                imageUrl = imageUrl.split("\\|\\|")[0];
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Transformation transformation = new Transformation();
        // An empty Transformation adds no resizing or cropping, so the generated URL asks for the
        // image as stored.
        String thumbUrl = KiaskIntializer.mCloudinary.url().transformation(transformation).generate(imageUrl);
        TelroVanConstants.logInfo("Image Url", thumbUrl);
        Ion.with(this).load(thumbUrl).progressBar((ProgressBar) findViewById(R.id.progressBar)).withBitmap().fitCenter().placeholder(0).error(0).intoImageView(imageView);
    }
}
