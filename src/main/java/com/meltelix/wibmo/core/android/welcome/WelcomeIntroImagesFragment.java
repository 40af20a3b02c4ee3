/*
 * Shows the intro slides in a ViewPager with a circle indicator, advancing them every 5000 ms when
 * more than one is configured. It also shows one of several logo layouts, chosen by logoVariant. A
 * Timer thread posts each tick to a main-thread Handler, and ticks are skipped between onStop and
 * onStart. currentPage tracks the next page so the slides wrap around. The slide count comes from
 * an integer resource and is read before the adapter is built, because the adapter copies it once.
 */
package com.meltelix.wibmo.core.android.welcome;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeIntroImagesFragment extends Fragment
{
  private View rootView = null;
  private Context appContext = null;
  private ViewPager viewPager;
  private IntroPagerAdapter pagerAdapter;
  private PageIndicator indicator;
  private int currentPage = 0;
  /**
   * Replaced in onCreateView by the resource value before the adapter copies it.
   */
  private int slideCount = 4;

  /**
   * Selects the logo layout: 1 shows v1, 3 shows v3, 4 hides all three plus the v1 text image, and
   * any other value, such as 2, shows v2. Only its initial value is set in this file.
   */
  int logoVariant = 1;

  private Timer slideTimer;
  /**
   * True between onStop and onStart; ticks in that span leave the pager where it is.
   */
  private boolean paused;

  @Override
  public void onStop()
  {
    super.onStop();
    this.paused = true;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.paused = false;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (slideTimer != null)
    {
      slideTimer.cancel();
      slideTimer = null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {

    super.onCreateView(inflater, container, savedInstanceState);
    appContext = getActivity().getApplicationContext();
    rootView = inflater.inflate(R.layout.fragment_welcome_intro_image_light,
        container, false);

    slideCount = getResources().getInteger(R.integer.welcome_intro_slide_count);

    // Instantiate a ViewPager and a PagerAdapter.
    pagerAdapter =
        new IntroPagerAdapter(getChildFragmentManager());
    viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
    viewPager.setAdapter(pagerAdapter);

    // Set the indicator after setting the adapter
    indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
    indicator.setViewPager(viewPager);
    viewPager.setCurrentItem(0, false);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public final void onPageScrolled(int position, float positionOffset,
          int positionOffsetPixels)
      {
      }

      @Override
      public final void onPageSelected(int position)
      {
        // Keeps currentPage one past the shown page so automatic advancing continues from a manual
        // swipe.
        currentPage = position + 1;
      }

      @Override
      public final void onPageScrollStateChanged(int state)
      {
      }
    });

    if (slideCount > 1)
    {
      final Handler handler = new Handler();

      // Create runnable for posting
      final Runnable slideRunnable = new Runnable()
      {
        public final void run()
        {
          if (!paused)
          {
            // With 4 slides, after index 3 is selected currentPage is 4, which equals slideCount,
            // so it resets and the next page shown is index 0.
            if (currentPage == slideCount)
            {
              currentPage = 0;
            }
            viewPager.setCurrentItem(currentPage++, true);
          }
        }
      };

      // Cancels a timer left from an earlier view so only the newest timer advances the pager.
      if (slideTimer != null)
      {
        slideTimer.cancel();
      }
      slideTimer = new Timer();
      // First advance after 300 ms, then every 5000 ms; the timer is cancelled when the view is
      // recreated or in onDestroy.
      slideTimer.schedule(new TimerTask()
      {
        public final void run()
        {
          // Views may only be changed on the main thread, so the Timer thread posts to the Handler
          // created there.
          handler.post(slideRunnable);
        }
      }, 300, 5000);
    }

    LinearLayout logoV1 =
        (LinearLayout) rootView.findViewById(R.id.main_logo_ll_v1);
    LinearLayout logoV2 =
        (LinearLayout) rootView.findViewById(R.id.main_logo_ll_v2);
    LinearLayout logoV3 =
        (LinearLayout) rootView.findViewById(R.id.main_logo_ll_v3);
    if (logoVariant == 1)
    {
      logoV1.setVisibility(View.VISIBLE);
      logoV2.setVisibility(View.GONE);
      logoV3.setVisibility(View.GONE);
    }
    else if (logoVariant == 3)
    {
      logoV1.setVisibility(View.GONE);
      logoV2.setVisibility(View.GONE);
      logoV3.setVisibility(View.VISIBLE);
    }
    else if (logoVariant == 4)
    {
      // Variant 4 hides every logo layout and also the separate v1 text image.
      logoV1.setVisibility(View.GONE);
      logoV2.setVisibility(View.GONE);
      logoV3.setVisibility(View.GONE);
      ((ImageView) rootView.findViewById(R.id.main_logo_text_image_v1))
          .setVisibility(View.GONE);
    }
    else
    {
      logoV1.setVisibility(View.GONE);
      logoV2.setVisibility(View.VISIBLE);
      logoV3.setVisibility(View.GONE);
    }

    return rootView;
  }

  final class IntroPagerAdapter extends FragmentPagerAdapter
  {
    /**
     * Taken from slideCount once, at construction; later changes to slideCount do not reach the
     * adapter.
     */
    private int count = slideCount;

    public IntroPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public final Fragment getItem(int position)
    {
      // Each page is a new IntroImageFragment for its position, with true as the second argument
      // where the Blead variant passes false.
      return IntroImageFragment.newInstance(position, true);
    }

    @Override
    public final int getCount()
    {
      return count;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }

}
