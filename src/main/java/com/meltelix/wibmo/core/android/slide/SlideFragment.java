/*
 * Shows one slide as a tappable image. newInstance stores the SlideInfo in the fragment arguments,
 * onCreate reads it back, and onCreateView inflates the layout. onActivityCreated then loads the
 * image and wires the tap, which passes the slide's action id and data to SlideActionHandler with
 * no slide list url.
 */
package com.meltelix.wibmo.core.android.slide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.SlideInfo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

public class SlideFragment extends Fragment {

     private View rootView = null;
     private Context appContext = null;

     SlideInfo slideInfo;
     /**
      * layoutId and roundedCorners are public and not stored in the arguments, so a caller must
      * set them before the view is created. The chosen layout must hold an ImageView with id
      * imageview.
      */
     public int layoutId = R.layout.fragment_slide;
     public boolean roundedCorners;

     public SlideFragment() {
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // retrieve stashed reference to display information from arguments
         Bundle args = getArguments();
         // Null arguments, as when the no-arg constructor is used without newInstance, leave
         // slideInfo null, and onActivityCreated then binds nothing.
         slideInfo = args != null ? (SlideInfo) args.getSerializable("slideInfo") : null;
     }

     @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		appContext = getActivity().getApplicationContext();
		rootView = inflater.inflate(layoutId, container, false);
		return rootView;
     }

     public static SlideFragment newInstance(SlideInfo slideInfo) {
          // create new instance of fragment, supplying the arguments
          SlideFragment f = new SlideFragment();
          Bundle args = new Bundle();
          args.putSerializable("slideInfo", slideInfo);
          f.setArguments(args);
          return f;
     }

     /**
      * Saves nothing extra; the slide is read back from the arguments in onCreate.
      */
     @Override
     public void onSaveInstanceState(Bundle outState) {
          // do nothing here
     }

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);

          if(slideInfo != null) {

             View myView = rootView;
     
             // nothing to bind when the view was not created
             if (myView == null) {
            	 return;
             }

             try {

                  ImageView iv = (ImageView) myView.findViewById(R.id.imageview);

                  // The webp url wins, and a null or blank one falls back to the plain image url.
                  String imageUrl = slideInfo.getImageUrlWebp();

                  if(imageUrl == null || imageUrl.trim().isEmpty()) {
                	  imageUrl = slideInfo.getImageUrl();	
                  }
                  
                 // Both branches use wait_banner as placeholder and fallback; they differ only in
                 // the rounded-corners flag.
                 if(roundedCorners)
                 {
                	 ImageSetterPojo ip =  new ImageSetterPojo();
                	 ip.view = iv;
                	 ip.roundedCorners = true;
                	 ip.placeholder = R.drawable.wait_banner;
                	 ip.fallbackResId = R.drawable.wait_banner;
                	 MyApplication.imageLoader.fetchImage(imageUrl, ip);
                 }
                 else
                 {
                	 ImageSetterPojo ip =  new ImageSetterPojo();
                	 ip.view = iv;
                	 ip.placeholder = R.drawable.wait_banner;
                	 ip.fallbackResId = R.drawable.wait_banner;
                	 MyApplication.imageLoader.fetchImage(imageUrl, ip);
                 }


                  // setting onclick listeners for image view
                  iv.setOnClickListener(new View.OnClickListener() {

                      @Override
                      public void onClick(View v) {
                          // delegate to slideActionHandler.
                          SlideActionHandler.handleSlideAction(getActivity(), slideInfo.getAction(), slideInfo.getActionData(), null);

                      }

                  });

             }
             catch (Exception e) {
                 // A failure while binding is reported to Bugsnag and not rethrown. If it happens
                 // before setOnClickListener, the image stays untappable.
                 Bugsnag.notify(e);
             }

                }
     }
}
