/*
 * Shows the merchant categories of the user's current program as a grid. When the view is created,
 * the categories are read on an io thread into the shared categories field while the host's wait
 * indicator is shown. On the main thread the indicator is hidden and a MerchantCategoryAdapter is
 * bound to the grid. Tapping a cell starts PartnerClubWSearchActivityV3 with that category's id
 * and title as the "category" and "categorytitle" extras. The load's subscription is kept in one
 * composite that onDestroy ends.
 */
package com.meltelix.wibmo.wallet.other.club;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.pojo.MerchantCategory;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class PartnerClubFragmentV3LargeIcons extends Fragment {
	/**
	 * Root of the inflated layout; the grid is looked up in it only once the categories have
	 * arrived.
	 */
	View rootView = null;	
	Context context;
	
	private Tracker tracker = null;
	private CompositeSubscription subscriptions = new CompositeSubscription();
	/**
	 * Set only when the host activity implements WaitView and null otherwise, so every showWait
	 * call is guarded.
	 */
	WaitView waitListener;
	
	/**
	 * Written on the io thread by the load below and read on the main thread by the adapter and
	 * the click listener, whose positions index this list.
	 */
	List<MerchantCategory> categories;
	GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A view from an earlier pass may still be attached to its old parent; it is detached
        // before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
         }

        try {
        	rootView = inflater.inflate(R.layout.fragment_partnerclubv3, container, false);
        } catch(InflateException e) {
        	Bugsnag.notify(e);
            getActivity().finish();
            return null;
        }
        
        if(getActivity() instanceof WaitView) {
        	waitListener = (WaitView)getActivity();	
        }
        
        this.context = getActivity();
        
        final MyApplication application = (MyApplication) getActivity().getApplication();
        tracker = application.getTracker();
		
		final FragmentActivity activity = getActivity();
    	Observable<Boolean> observableCategory = Observable.create(new Observable.OnSubscribe<Boolean>() {  
    	    @Override  
    	    public void call(Subscriber<? super Boolean> subscriber) {  
    	        try {  
    	            final FragmentActivity activity = getActivity(); 
    	            // The fragment may be detached by the time this runs on the io thread; then
    	            // the fetch is skipped, but onNext still fires.
    	            if(activity != null) {
    	            	categories = MerchantClubClient.getMerchantCategories(activity, UserSession.getProgramById(UserSession.getProgramIdValue()));
    	            }
    	            // The Boolean carries no data; it only signals that the load step has
    	            // finished.
    	            subscriber.onNext(new Boolean(true));  
    	        } catch (Throwable e) {
    	        	subscriber.onError(e); 
    	        } finally {
    	        	subscriber.onCompleted();  
    	        } 
    	    } 
    	});

		// Shown before subscribing so the indicator covers the whole load; onNext and onError each
		// hide it again.
		if(waitListener != null) {
			waitListener.showWait(true);
		}
    	// load in the background, deliver the result on the main thread
    	Subscription subscriptionCategory = observableCategory.subscribeOn(Schedulers.io())  
    	                 .observeOn(AndroidSchedulers.mainThread())  
    	                 .subscribe(new Observer<Boolean>() {  
    	                     @Override  
    	                     public void onCompleted() {  
    	                     }  
    	  
    	                     @Override  
    	                     public void onError(Throwable e) {  
    	                    	 if(waitListener != null) {
									 waitListener.showWait(false);
    	                    	 }
    	                    	 // Errors thrown during the background load are handed to
    	                    	 // UiUtils.handleError with the activity captured when the view
    	                    	 // was created.
    	                    	 UiUtils.handleError(activity, e, true);
    	                     }  
    	  
    	                     @Override  
    	                     public void onNext(Boolean done) {
    	                    	 if(waitListener != null) {
									 waitListener.showWait(false);
    	                    	 }
    	                    	 
    	                    	 // The adapter is built only here, on the main thread, because
    	                    	 // categories is filled by the background load.
    	                    	 MerchantCategoryAdapter merchantCategoryAdapter = new MerchantCategoryAdapter(context, categories);
    	                    	 gridView = (GridView)rootView.findViewById(R.id.grid);
    	                    	 gridView.setAdapter(merchantCategoryAdapter);
    	                    	 gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	                    		 @Override
    	                    		 public void onItemClick(AdapterView<?> parent, View v,
    	                    				 int position, long id) {
    	                    			 Intent intent = new Intent(context.getApplicationContext(),PartnerClubWSearchActivityV3.class);
    	                    			 // The position indexes categories in the same order the
    	                    			 // adapter was given, so get(position) is the tapped
    	                    			 // cell's category.
    	                    			 intent.putExtra("category",categories.get(position).getCategoryId());
    	                    			 intent.putExtra("categorytitle",categories.get(position).getCategory());
    	                    			 context.startActivity(intent);
    	                    		 }
    	                    	 });
    	                     } 
    	                });
    	
        subscriptions.add(subscriptionCategory);
   
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Ending the subscription keeps a load still in flight from delivering into a destroyed
        // fragment.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
    

}
