/*
 * Shows the intro slides in a ViewPager with a circle indicator and, when more than one slide is
 * configured, advances them automatically. A Timer thread fires every 5000 ms and posts to a
 * main-thread Handler, and the posted step is skipped while the fragment is stopped. The slide
 * count comes from an integer resource and is read before the adapter is built, because the
 * adapter copies it once.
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

import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeIntroImagesBleadFragment extends Fragment
{
  private View rootView = null;
  private Context appContext = null;
  private ViewPager viewPager;
  private BleadPagerAdapter pagerAdapter;
  private PageIndicator indicator;
  private int currentPage = 0;
  /**
   * Read from R.integer.welcome_intro_slide_count in onCreateView; 1 until then.
   */
  private int slideCount = 1;

  private Timer slideTimer;
  /**
   * Set in onStop and cleared in onStart; ticks that arrive while it is true do not move the
   * pager.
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
    rootView = inflater.inflate(R.layout.fragment_welcome_intro_image_blead,
        container, false);

    slideCount = getResources().getInteger(R.integer.welcome_intro_slide_count);

    // Instantiate a ViewPager and a PagerAdapter.
    pagerAdapter = new BleadPagerAdapter(getChildFragmentManager());
    viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
    viewPager.setAdapter(pagerAdapter);

    // Set the indicator after setting the adapter
    indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
    indicator.setViewPager(viewPager);

    viewPager.setCurrentItem(0, false);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public final void onPageSelected(int position)
      {
        // Stores the index of the page after the selected one, so the next tick moves forward from
        // wherever the user swiped.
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
            // Wraps around: with 3 slides, after index 2 is selected currentPage is 3, which
            // equals slideCount, so the next tick shows index 0.
            if (currentPage == slideCount)
            {
              currentPage = 0;
            }
            viewPager.setCurrentItem(currentPage++, true);
          }
        }
      };

      // A recreated view cancels the earlier timer so only the newest one keeps running.
      if (slideTimer != null)
      {
        slideTimer.cancel();
      }
      slideTimer = new Timer();
      // The first advance comes after 300 ms, then one every 5000 ms, until the timer is cancelled
      // here on view recreation or in onDestroy.
      slideTimer.schedule(new TimerTask()
      {
        public final void run()
        {
          // The Timer thread must not touch views, so each tick is handed to the Handler created
          // on the main thread in onCreateView.
          handler.post(slideRunnable);
        }
      }, 300, 5000);
    }
    else
    {
      ((View) indicator).setVisibility(View.GONE);
    }

    return rootView;
  }

  final class BleadPagerAdapter extends FragmentPagerAdapter
  {
    /**
     * Copied once when the adapter is built, so slideCount must already hold the resource value at
     * that point.
     */
    private int count = slideCount;

    public BleadPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public final Fragment getItem(int position)
    {
      // Each page is a new IntroImageFragment for its position, with false as the second argument.
      return IntroImageFragment.newInstance(position, false);
    }

    @Override
    public final int getCount()
    {
      return count;
    }
  }
}
