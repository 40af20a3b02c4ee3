/*
 * Fragment showing an auto-advancing carousel of slides. onActivityCreated loads the slides on an
 * io thread through SlideInfoClient, storing them and pageCount in fields. Back on the main thread
 * it sets a FragmentPagerAdapter on the pager and starts a Timer whose ticks are posted to a
 * Handler. currentPage is shared by the swipe listener and the timer runnable, so auto-advance
 * continues from whatever page the user chose. The paused flag, set by onStop and cleared by
 * onStart, makes ticks do nothing while the fragment is stopped. onDestroy unsubscribes the load
 * and cancels the timer.
 */
package com.meltelix.wibmo.wallet.other.club;

import rx.Subscriber;
import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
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

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.slide.SlideFragment;
import com.meltelix.wibmo.core.pojo.SlideInfo;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;


public class WibmoMerClubIconsSlidePagerFragment extends Fragment {

	Timer slideTimer;
	private Context appContext = null;
	SlidePagerAdapter pagerAdapter;
	
	ViewPager viewPager;
	com.viewpagerindicator.PageIndicator pageIndicator;
	boolean paused;

	/**
	 * currentPage holds the index of the next page to show, not the page on screen; pageCount
	 * starts at 1 and is replaced by the loaded slide count.
	 */
	int currentPage = 0, pageCount = 1;

	private View rootView = null;
        private CompositeSubscription subscriptions = new CompositeSubscription();
	List<SlideInfo> slides;

        @Override
        public void onStop() {
            super.onStop();
            paused = true;
        }

        @Override
        public void onStart() {
            super.onStart();
            paused = false;
        }

        @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		appContext = getActivity().getApplicationContext();
		rootView = inflater.inflate(R.layout.fragment_wibmo_mer_club_icons_pager,container,false);
                viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

		pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

		viewPager.setCurrentItem(0, false);

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                    @Override
                    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

                    }
                    @Override
                    public final void onPageSelected(final int position) {
                            // Storing position + 1 makes the next tick move one past the page just
                            // selected; selecting page 2 makes the next tick show page 3.
                            currentPage = position + 1;
                        }
                    @Override
                    public final void onPageScrollStateChanged(final int pos) {
                    }
                });

		return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity();
        final Observable jobServer = Observable.create(
                new Observable.OnSubscribe() {
                    @Override
                    public final void call(final Object subscriber) {
                                try {
                                    final WibmoProgram p = UserSession.getProgramById(UserSession.getProgramIdValue());
                                    slides = SlideInfoClient.getSlideInfoList(WibmoMerClubIconsSlidePagerFragment.this.getActivity(), p);

                                    // If the client returned null, size() throws here and the
                                    // Throwable goes to onError, which hides the view.
                                    pageCount = slides.size();
                                    ((Subscriber) subscriber).onNext(new Boolean(true));

                                } catch (Throwable err) {
                                    ((Subscriber) subscriber).onError(err);
                                } finally {
                                    ((Subscriber) subscriber).onCompleted();
                                }
                    }

                });
        final Observer merClubIconsObserver = new Observer() {
            // Created while onActivityCreated runs on the main thread, so posted runnables run
            // there and setCurrentItem is called on the UI thread even though ticks come from the
            // Timer's thread.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    if (!paused) {
                        // Wraps before showing: with 3 slides currentPage goes 0, 1, 2, 3, and on
                        // reaching 3 it resets so page 0 is shown and currentPage becomes 1.
                        if (currentPage == pageCount) {
                            currentPage = 0;
                        }
                        viewPager.setCurrentItem(currentPage++, true);
                    }

                }
            };
            @Override
            public final void onCompleted() {
            }

            @Override
            public final void onError(final Throwable e) {
                // A failed load hides the whole fragment view.
                getView().setVisibility(View.GONE);
            }

            @Override
            public final void onNext(final Object obj) {
                if (slides != null) {
                    getView().setVisibility(View.VISIBLE);

                    // Built only once slides is set, since the adapter reads that list for its
                    // count and pages.
                    pagerAdapter = new SlidePagerAdapter(WibmoMerClubIconsSlidePagerFragment.this
                            .getActivity().getSupportFragmentManager());
                    viewPager.setAdapter(pagerAdapter);
                    pageIndicator.setViewPager(viewPager);

                    // The first tick comes after 300 ms, then one every 5000 ms, until onDestroy
                    // or a later load cancels the timer.
                    if (slideTimer != null) {
                        slideTimer.cancel();
                    }
                    slideTimer = new Timer();
                    slideTimer.schedule(new TimerTask() {
                        @Override
                        public final void run() {
                            handler.post(runnable);
                        }
                    }, 300L, 5000L);
                } else {
                            getView().setVisibility(View.GONE);
                }
            }
        };

        // The load runs on the io scheduler so the network request stays off the main thread, and
        // results come back on the main thread because the observer changes views.
        final Subscription jobServerSubs = jobServer.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(merClubIconsObserver);

        // Held in the composite so onDestroy can unsubscribe it and no result arrives after the
        // fragment is gone.
        subscriptions.add(jobServerSubs);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Don't call super
    }

	/**
	 * SlidePagerAdapter
	 */
    final class SlidePagerAdapter extends FragmentPagerAdapter {
    	private int cachedCount = WibmoMerClubIconsSlidePagerFragment.this.pageCount;

    	public SlidePagerAdapter(final FragmentManager fm) {
    		super(fm);
    	}

    	@Override
    	public final Fragment getItem(final int position) {
            // Called by FragmentPagerAdapter only for positions whose fragment it has not already
            // added; each page gets a SlideFragment with the club icon layout and rounded corners.
            final SlideInfo slideInfo = WibmoMerClubIconsSlidePagerFragment.this.slides.get(position);
            SlideFragment slideFragment = SlideFragment.newInstance(slideInfo);
            slideFragment.layoutId = R.layout.wibmo_mer_club_icons_fragment_slide;
            slideFragment.roundedCorners = true;
            return slideFragment;
    	}

    	@Override
    	public final int getCount() {
            // Reads the live slides list, so the count matches whatever list the load stored.
            return WibmoMerClubIconsSlidePagerFragment.this.slides.size();
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing first stops a pending load from building an adapter or starting a new
        // timer after this point.
        subscriptions.unsubscribe();
        if(slideTimer != null) {
            slideTimer.cancel();
            // Clearing the field leaves no cancelled timer referenced from the fragment.
            slideTimer = null;
        }
        super.onDestroy();
    }
}
