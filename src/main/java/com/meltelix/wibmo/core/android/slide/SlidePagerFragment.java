/*
 * Loads a program's slide list on an io thread, then on the main thread fills a ViewPager with one
 * SlideFragment per slide and turns its pages every five seconds. The slides and pageCount fields
 * are written by the background load and read afterwards by the adapter, the timer step and the
 * touch code. A java.util.Timer fires each step, but posts it through a main-thread Handler so
 * pages change on the UI thread. Touches on the pager step one page and pause rotation for five
 * seconds; onStop and onStart set the same pause flag. onDestroy ends the load subscription and
 * the timer.
 */
package com.meltelix.wibmo.core.android.slide;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.SlideInfo;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * This is the main control that handles periodic slide animation.
 * 
 *
 */
public class SlidePagerFragment extends Fragment {

     private View rootView = null;
     private Context appContext = null;

     /**
      * Read from the ui_variation_slide integer resource; values 2 and 4 pick the v2 layout.
      */
     private int uiVariation;
     
     //different styles of slides
     List<SlideInfo> slides;

     ViewPager viewPager;
     SlidePagerAdapter pagerAdapter;
     PageIndicator pageIndicator;

     /**
      * currentPage holds the index of the next page to show, not the visible one, because
      * onPageSelected stores position + 1. pageCount is the slide count once loading ends, or 0 if
      * nothing loaded.
      */
     int currentPage = 0;
     int pageCount = 1;

     /**
      * Must be set before onActivityCreated. Null loads the program's default list, "NA" or ""
      * loads none so the view is hidden, and any other value is used as the list url.
      */
     public String urlToUse;

     /** Timer to update the position */
     Timer autoScrollTimer;

     /** Boolean to indicate whether animation is paused */
     boolean animationPaused;

     /**
      * The timer keeps firing while animationPaused is set; only the page step is skipped.
      */
     @Override
     public void onStop() {
          //pause the animation while nobody is looking
          super.onStop();
          animationPaused = true;
     }

     @Override
     public void onStart() {
          //resume the animation
          super.onStart();
          animationPaused = false;
     }

     /**
      * Holds the load subscription so onDestroy can unsubscribe it.
      */
     private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          super.onCreateView(inflater, container, savedInstanceState);
          appContext = getActivity().getApplicationContext();
          
          uiVariation = getActivity().getResources().getInteger(R.integer.ui_variation_slide);
          
          if(uiVariation == 4 || uiVariation == 2){
        	  rootView = inflater.inflate(R.layout.fragment_slide_pager_v2, container, false);
          }else{
        	  rootView = inflater.inflate(R.layout.fragment_slide_pager, container, false);
          }
          
          // Both layouts must supply the viewpager and indicator ids, and the indicator must be a
          // CirclePageIndicator.
          viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
          pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

          viewPager.setCurrentItem(0, false);

          // Only onFinish matters: five seconds after a handled touch it clears animationPaused
          // and isTouched, which resumes rotation. The tick does nothing.
          final CountDownTimer pauseTimer = new CountDownTimer(5000, 4000) {

               public void onTick(long millisUntilFinished) {
               }

               public void onFinish() {
                    animationPaused = false;
                    isTouched = false;
               }
          };

          // Outside the touched state every event is consumed, so the pager does not swipe by
          // itself. An UP steps back one page and a CANCEL steps forward, and either one pauses
          // rotation. While rotation runs and isTouched is set, events return false and reach the
          // pager.
          viewPager.setOnTouchListener(new View.OnTouchListener() {

               @Override
               public boolean onTouch(View v, MotionEvent event) {

                    boolean consumedEvent = true;
                    // During a pause the touched state is reset, so each touch in the pause window
                    // is handled again and restarts the five seconds.
                    if (animationPaused) {
                         isTouched = false;
                    }

                    if (!isTouched) {
                         if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                              isTouched = true;
                              animationPaused = true;
                              pauseTimer.cancel();
                              if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                   // Forward step, the same as the timer's: with 3 slides and page
                                   // 2 showing, currentPage is 3, wraps to 0, page 0 is shown, and
                                   // currentPage becomes 1.
                                   if (currentPage == pageCount) {
                                        currentPage = 0;
                                   }
                                   viewPager.setCurrentItem(currentPage++, true);

                              }
                              else {
                                   //if current page is either 1st or 0th (1st), go to last page
                                   if(currentPage == 0 || currentPage == 1) {
                                        currentPage = pageCount - 1;
                                   }
                                   else if(currentPage > 1) {
                                        //>1 because, the previous if condition shouldn't let this pass. safe check though
                                        currentPage = currentPage - 2;
                                   }
                                   //rather than decrement, currentPage-- always gives count less 1 for next page at the end of this call
                                   viewPager.setCurrentItem(currentPage, true);

                              }

                              // Together with the cancel above, this restarts the full five-second
                              // pause.
                              pauseTimer.start();
                         }
                    }
                    else {
                         consumedEvent = false;
                    }
                    return consumedEvent;
               }
          });

          //track the currentPage
          viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

               @Override
               public void onPageScrolled(int arg0, float arg1, int arg2) {
               }

               @Override
               public void onPageSelected(int arg0) {
                    // Stores the next index, not the selected one; both the timer step and the
                    // touch steps rely on this offset.
                    currentPage = arg0 + 1;
               }

               @Override
               public void onPageScrollStateChanged(int arg0) {
               }
          });
          
          return rootView;
     }

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);

          getActivity();

          Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
               @Override
               public void call(Subscriber<? super Boolean> subscriber) {

                    try {

                         WibmoProgram theProgram = UserSession.getProgramById(UserSession.getProgramIdValue());

                         if (urlToUse == null) {
                              slides = SlideInfoLoader.loadSlides(getActivity(), theProgram);
                         }
                         else if ("NA".equals(urlToUse) || urlToUse.isEmpty()) {
                              // no slides are loaded for NA or blank url
                         }
                         else {
                              slides = SlideInfoLoader.loadSlidesFromUrl(getActivity(), theProgram, urlToUse);
                         }

                         // For an "NA" or empty url, slides keeps its earlier value, which is null
                         // on a first load, so pageCount becomes 0.
                         if (slides != null) {
                              pageCount = slides.size();
                         }
                         else {
                              pageCount = 0;
                         }

                         // onNext carries no data; the observer reads the slides field instead.
                         subscriber.onNext(new Boolean(true));

                    }
                    catch (Throwable e) {
                         subscriber.onError(e);
                         return;
                    }
                    finally {
                         subscriber.onCompleted();
                    }

               }
          }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {

               @Override
               public void onCompleted() {
               }

               @Override
               public void onError(Throwable e) {
                    // The fragment view may already be gone when the result arrives. If it is
                    // still there, a load failure hides the whole view.
                    if (getView() == null) {
                         return;
                    }
                    getView().setVisibility(View.GONE);

               }

               @Override
               public void onNext(Object t) {

                    if (getView() == null) {
                         return;
                    }
                    if (slides == null || slides.isEmpty()) {
                         getView().setVisibility(View.GONE);
                    }
                    else {

                         getView().setVisibility(View.VISIBLE);

                         // The adapter is built only after slides is filled, because getItem and
                         // getCount read it directly.
                         pagerAdapter = new SlidePagerAdapter(getChildFragmentManager());
                         viewPager.setAdapter(pagerAdapter);
                         pageIndicator.setViewPager(viewPager);

                         // A single slide hides the dots, but the timer still runs and keeps
                         // reselecting page 0.
                         if (slides.size() == 1) {
                              ((View) pageIndicator).setVisibility(View.GONE);
                         }
                         else {
                              ((View) pageIndicator).setVisibility(View.VISIBLE);
                         }

                         // Created in onNext, which observeOn puts on the main thread, so the
                         // runnables posted from the timer thread run there too.
                         final Handler handler = new Handler();
                         final Runnable slideRunnable = new Runnable() {
                              public void run() {
                                   //advance only while the animation is not paused
                                   if (!animationPaused) {

                                        if (currentPage == pageCount) {
                                             currentPage = 0;
                                        }

                                        viewPager.setCurrentItem(currentPage++, true);

                                   }
                              }
                         };

                         // Cancelling the previous timer keeps a repeated load from running two
                         // timers at once.
                         if (autoScrollTimer != null) {
                              autoScrollTimer.cancel();
                         }
                         autoScrollTimer = new Timer();
                         // The first step comes 300 ms after setup, then one every 5000 ms.
                         autoScrollTimer.schedule(new TimerTask() {
                              @Override
                              public void run() {
                                   handler.post(slideRunnable);
                              }
                         }, 300, 5000);
                    }
               }
          });

          //for unsubscribing from timed content
          subscriptions.add(subscription);
          
     }		

     /**
      * Slide pager adapter that generates each slide programmatically.
      * 
     
      */
     final class SlidePagerAdapter extends FragmentPagerAdapter {

          private int initialPageCount = pageCount;

          public SlidePagerAdapter(FragmentManager fm) {
               super(fm);
          }

          @Override
          public Fragment getItem(int i) {

               // Makes a new SlideFragment each time, left with the default layout and square
               // corners because layoutId and roundedCorners are never set.
               return SlideFragment.newInstance(slides.get(i));

          }


          @Override
          public int getCount() {
               return slides.size();
          }

     }

     @Override
     public void onSaveInstanceState(Bundle outState) {
          // do nothing here
     }

     @Override
     public void onDestroy() {
          // Unsubscribing drops a pending load result. The timer is cancelled and cleared so no
          // further steps are posted.
          subscriptions.unsubscribe();

          if (autoScrollTimer != null) {
               autoScrollTimer.cancel();
               autoScrollTimer = null;
          }

          super.onDestroy();
     }

     /**
      * Set after a handled touch; cleared when the pause timer ends or when a touch arrives during
      * a pause.
      */
     private boolean isTouched = false;
}
