/*
 * Lists the merchants of one partner category, or of a given URL, in a vertical RecyclerView with
 * a search box that filters them by text. onCreateView reads category, urlToUse and slideJsonUrl
 * from the hosting PartnerClubWSearchActivityV3, passes the slide URL to a child
 * SlidePagerFragment and wires the views. onActivityCreated then loads the list on an io thread
 * into merchants and binds it on the main thread. Typing rebuilds filteredMerchants and the
 * adapter, and clearing the box restores the full list. A row click reaches clickCallback with the
 * row's index, which is read from filteredMerchants when that list is non-empty and from merchants
 * otherwise.
 */
package com.meltelix.wibmo.wallet.other.club;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.slide.SlidePagerFragment;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.MerchantDetails;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class PartnerClubFragmentWSearchV3 extends Fragment {
	private String slideJsonUrl; 
	private SlidePagerFragment slidePager;
	
	String category;	
	String urlToUse;
	
	/**
	 * Full list from the last load, which may hold category header rows as well as merchants; null
	 * until a load has finished.
	 */
	List<MerchantDetails> merchants;

	RecyclerView.Adapter adapter;
	Context context;

	private LinearLayoutManager layoutManager;
    private Tracker tracker = null;

	private View rootView = null;
	
	EditText searchBox;
	/**
	 * Current search result. It is kept empty whenever the full list is shown, because the click
	 * callback uses its emptiness to tell which list a row index belongs to.
	 */
	List<MerchantDetails> filteredMerchants = null;
	
	WaitView waitListener;
	
	RecyclerView recyclerView; 
	TextView emptyText;
	/**
	 * Text set on emptyText when the load returns an empty list.
	 */
	String emptyMessage;
	
	ItemClickCallback clickCallback;
	
	/**
	 * Drawable used as the placeholder and error image when a row has a webp image URL, and loaded
	 * directly when it has none.
	 */
	int placeholderIcon = R.drawable.icon_bag;

	private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance, and so its loaded lists, across activity recreation; onCreateView
        // and onActivityCreated then run again on the same object.
        setRetainInstance(true);

        // A view from an earlier pass may still sit in its old parent; it is detached before a new
        // one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
         }

        try {
        	rootView = inflater.inflate(R.layout.fragment_partner_wsearch_v3, container, false);
        } catch(InflateException e) {
        	Bugsnag.notify(e);
        	// Here a failed inflate is reported to Bugsnag and no view is returned, but the host
        	// activity is left open.
        	return null;
        }

        this.context = getActivity();
        emptyMessage = getString(R.string.label_coming_soon);
        
        final MyApplication application = (MyApplication) getActivity().getApplication();
        tracker = application.getTracker();
        
		// The cast ties this fragment to PartnerClubWSearchActivityV3, whose package-level fields
		// it reads directly; that activity fills them in onCreate before it sets its content view.
		final PartnerClubWSearchActivityV3 activity = (PartnerClubWSearchActivityV3) getActivity();
        if(activity instanceof WaitView) {
        	waitListener = (WaitView)activity;	
        }

		category = activity.category;
        urlToUse = activity.urlToUse;
        slideJsonUrl = activity.slideJsonUrl;
        
        // The slide pager is a child fragment of this layout and receives the slide URL through
        // its urlToUse field.
        slidePager = (SlidePagerFragment)getChildFragmentManager().findFragmentById(R.id.slidePaggerFragment);
		slidePager.urlToUse = slideJsonUrl;
        
        recyclerView = (RecyclerView)rootView.findViewById(R.id.partnerAppList);
        recyclerView.setHasFixedSize(true);
        
        emptyText = (TextView)rootView.findViewById(R.id.noPartner);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        
        searchBox = (EditText)rootView.findViewById(R.id.edtSearch);
        filteredMerchants = new ArrayList<MerchantDetails>();
    	searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
            }

            @Override
            public void afterTextChanged(Editable s) {
            	// Any non-empty text, even a single character, triggers a full scan; the text is
            	// lowercased to match the lowercased fields compared in filterMerchants.
            	if (searchBox.getText().length() != 0) {
            		String filter = searchBox.getText().toString().toLowerCase();
            		filterMerchants(filter);
            		// A new adapter over filteredMerchants is set on every change, so row
            		// positions index that list, matching the callback's choice while the list is
            		// non-empty.
            		adapter = new MerchantAdapter(context, filteredMerchants, clickCallback);
					adapter.notifyDataSetChanged();
					recyclerView.setAdapter(adapter);
            	} else {
            		// Clearing filteredMerchants first makes clicks index merchants again once the
            		// full list is rebound.
            		filteredMerchants.clear();
					if (merchants == null) {
						return;
					}

                    if (!merchants.isEmpty()) {
                        // The box stays visible only for more than six entries: seven entries show
                        // it, while six or fewer hide it.
                        if (merchants.size() > 6) {
                            searchBox.setVisibility(View.VISIBLE);
                        } else {
                            searchBox.setVisibility(View.GONE);
                        }

                        emptyText.setVisibility(View.GONE);
						
						adapter = new MerchantAdapter(context, merchants, clickCallback);
						recyclerView.setAdapter(adapter);
            		} else {
            			// With an empty list the placeholder message is set and no adapter is
            			// bound.
            			emptyText.setText(emptyMessage);
            		}
            	}
            }
        });
        
        // Every adapter is given this field when it is built, and all of them are built after this
        // assignment.
        clickCallback = new ItemClickCallback() {
			@Override
			public void onItemClick(int p) {
				MerchantDetails merchantDetails = null;
				// Picks the list the row index came from: an empty filtered list means the full
				// list is on screen.
				if(filteredMerchants != null) {
					if(filteredMerchants.isEmpty()) {
						if(merchants != null) {
							merchantDetails = merchants.get(p);
						}
					} else {
						merchantDetails = filteredMerchants.get(p);
					}
				}
				
				if (merchantDetails != null) {
					// Merchants marked for the shell open their web link inside
					// GenericIAPShellActivity; the others go to
					// UiUtils.launchAppOrStoreFromActivity with their app package and web link.
					if(merchantDetails.isOpenInShell()) {
						Intent intent = new Intent(PartnerClubFragmentWSearchV3.this.getActivity(), GenericIAPShellActivity.class);
						intent.putExtra("page_title", merchantDetails.getPageTitle());
						intent.putExtra("url_to_post", merchantDetails.getPartnerWebLink());
						// The boolean is sent as its string form, "true" or "false".
						intent.putExtra("use_load_url", "" + merchantDetails.isUseLoadUrl());
						intent.putExtra("on_back_go_back_on_webview", "true");
						PartnerClubFragmentWSearchV3.this.getActivity().startActivity(intent);
					} else {
						String packageName = merchantDetails.getPartnerAppPackage();
						String webLink = merchantDetails.getPartnerWebLink();
						UiUtils.launchAppOrStoreFromActivity(PartnerClubFragmentWSearchV3.this.getActivity(), packageName, webLink);
					}
				}
			}
        };
        
        // With neither a category nor a URL there is nothing to load, so the host is closed and no
        // view is returned.
        if(category == null && urlToUse == null) {
        	getActivity().finish();
        	return null;
        }
        return rootView;
   }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A CompositeSubscription that has been unsubscribed also ends anything added to it later,
        // so a fresh one is made each time this runs on the retained instance.
        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();
             	
    	final FragmentActivity activity = getActivity();
		Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {  
    	    @Override  
    	    public void call(Subscriber<? super Boolean> subscriber) {  
    	        try {  
    	        	final FragmentActivity activity = getActivity(); 
					WibmoProgram wibmoProgram =  UserSession.getProgramById(UserSession.getProgramIdValue());
    	        	// A given URL takes precedence; the category is used only when urlToUse is
    	        	// null.
    	        	if(urlToUse == null) {
    	        		merchants = MerchantClubClient.getMerchantDetailsByPartner(category, activity, wibmoProgram);
    	        	} else {
    	        		merchants = MerchantClubClient.fetchMerchantDetails(urlToUse);
    	        	}
    	            subscriber.onNext(new Boolean(true));  
    	        } catch (Throwable e) {
    	        	subscriber.onError(e); 
    	        } finally {
    	        	subscriber.onCompleted();  
    	        } 
    	    } 
    	});

    	// Shown before subscribing so the indicator covers the whole load; both onNext and onError
    	// hide it.
    	if(waitListener != null) {
    		waitListener.showWait(true);
    	}
    	
		// load in the background, deliver the result on the main thread
		Subscription subscription = observable.subscribeOn(Schedulers.io())  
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
                    	 UiUtils.handleError(activity, e, true); 
                     }  
  
                     @Override  
                     public void onNext(Boolean done) {
                    	 if(waitListener != null) {
    						waitListener.showWait(false);
                    	 }         
                    	 // A null result leaves the list area untouched, with the wait indicator
                    	 // already hidden.
                    	 if(merchants == null) {
                    		 return;
                    	 }
                    	 
							if (!merchants.isEmpty()) {
								if (merchants.size() > 6) {
									searchBox.setVisibility(View.VISIBLE);
								} else {
									searchBox.setVisibility(View.GONE);
								}

								emptyText.setVisibility(View.GONE);
							
							// This adapter shows the full list. filteredMerchants is emptied
							// here, so clicks index merchants.
							filteredMerchants.clear();
							adapter = new MerchantAdapter(context, merchants, clickCallback);
							recyclerView.setAdapter(adapter);
                    	 } else {
                    		 emptyText.setText(emptyMessage);
                    	 }
                     } 
                });
		subscriptions.add(subscription);
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }
    
	/**
	 * Rebuilds filteredMerchants in list order from merchants. A merchant is kept when the
	 * lowercased filter occurs in its lowercased name, category or keywords, and the else-if chain
	 * adds each merchant at most once even when several fields match. For example, the filter
	 * "foo" keeps an entry whose keywords are "Food, Drinks" even if its name does not match. With
	 * merchants null, the result stays empty.
	 */
	private void filterMerchants(String filter) {
		filteredMerchants.clear();
		for(int i = 0; merchants != null && i < merchants.size(); i++) {
			// category header rows are not searchable
			if(merchants.get(i).isCategory()) {
				continue;
			}
			if(merchants.get(i).getPartnerName().toLowerCase().contains(filter)) {
				filteredMerchants.add(merchants.get(i));
			} else if(merchants.get(i).getPartnerCategory().toLowerCase().contains(filter)) {
				filteredMerchants.add(merchants.get(i));
			} else if(merchants.get(i).getKeywords().toLowerCase().contains(filter)) {
				filteredMerchants.add(merchants.get(i));
		    }
		}
	}

	/**
	 * Binds whichever list it is given; positions are indices into that list, and the same value
	 * is stored as each merchant row's tag.
	 */
	final class MerchantAdapter extends RecyclerView.Adapter<MerchantViewHolder> { 
	    private List<MerchantDetails> merchants; 
	    private Context context;
	    private ItemClickCallback clickCallback;
	    
	    MerchantAdapter(Context context, List<MerchantDetails> merchantList, ItemClickCallback clickCallback) {        
	    	this.merchants = merchantList;
	    	this.context = context;
			this.clickCallback = clickCallback;
	    }
	 
	    @Override
	    public int getItemCount() {
	        return merchants.size();
	    }
	 
	    @Override
	    public void onBindViewHolder(MerchantViewHolder holder, int i) {
	        MerchantDetails ci = merchants.get(i);
	        try {
	        	if (ci != null) {
	        		new StringBuilder("onBindViewHolder ").append(i).append(" ").append(ci.isCategory()).append(" ").append(ci.getPartnerName()); 

	        		// Header rows show the category layout and get a null tag, so tapping them
	        		// does nothing; merchant rows store their position as the tag for the click
	        		// handler.
	        		holder.setCategoryMode(ci.isCategory());
	        		if(!ci.isCategory()) {
	        			holder.itemView.setTag(String.valueOf(i));
	        			holder.partnerNameView.setText(ci.getPartnerName());
	        			// A row with a webp image URL loads it, showing the placeholder meanwhile
	        			// and on failure; otherwise the placeholder itself is loaded.
	        			if(ci.getPartnerImageWebp() != null && !ci.getPartnerImageWebp().isEmpty()) {
	        				ImageSetterPojo isp = new ImageSetterPojo();
	        				isp.view = holder.partnerImage;
	        				isp.placeholder = placeholderIcon;
	        				isp.errorResId = placeholderIcon;
	        				MyApplication.imageLoader.fetchImage(ci.getPartnerImageWebp(), isp);
	        			} else {
	        				ImageSetterPojo isp = new ImageSetterPojo();
	        				isp.view = holder.partnerImage;
	        				MyApplication.imageLoader.fetchImage(placeholderIcon, isp);
	        			}
	        		} else {
	        			holder.itemView.setTag(null);
	        			holder.categoryNameView.setText(ci.getPartnerCategory());
	        			// Clears any image left from a merchant row this holder showed before it
	        			// was reused.
	        			holder.partnerImage.setImageBitmap(null);

	        		}

	        		// Sub text applies to both row kinds and is hidden when null or empty, so a
	        		// reused holder does not keep old text.
	        		if(ci.getSubText() != null && !ci.getSubText().isEmpty()) {
	        			holder.subTextView.setText(ci.getSubText());
	        			holder.subTextView.setVisibility(View.VISIBLE);
	        		} else {
	        			holder.subTextView.setVisibility(View.GONE);
	        		}
	        	}
	        } catch(Exception e) {
	        }
	
	    }
	 
	    @Override
	    public MerchantViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_partnerclub_row, viewGroup, false);
	        return new MerchantViewHolder(itemView, clickCallback);
	    }

	}
	
	final class MerchantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	    protected TextView partnerNameView;
	    protected ImageView partnerImage;

	    protected TextView categoryNameView;
	    protected TextView subTextView;

	    protected View valueTypeView;
	    protected View catTypeView;
	 
	    public MerchantViewHolder(View v, ItemClickCallback clickCallback) {
	         super(v);
	         // The callback passed in is stored on the enclosing fragment's field, which onClick
	         // reads.
	         PartnerClubFragmentWSearchV3.this.clickCallback = clickCallback;
	         
	         partnerNameView = (TextView) v.findViewById(R.id.partner_name);
	         partnerImage = (ImageView) v.findViewById(R.id.partner_image);
	         categoryNameView = (TextView)v.findViewById(R.id.category_name);
	         subTextView = (TextView)v.findViewById(R.id.partner_sub_text);
	         
	         valueTypeView = v.findViewById(R.id.value_type);
	         catTypeView = v.findViewById(R.id.cat_type);

	         v.setOnClickListener(this);
	    }
	    
	    /**
	     * Switches between the two parts of the row view: exactly one of value_type and cat_type
	     * is visible.
	     */
	    public void setCategoryMode(boolean isCategory) {
			if(isCategory) {
				valueTypeView.setVisibility(View.GONE);
				catTypeView.setVisibility(View.VISIBLE);
			} else {
				valueTypeView.setVisibility(View.VISIBLE);
				catTypeView.setVisibility(View.GONE);
			}
	    }
	    
		@Override
		public void onClick(View v) {
			// The tag is the row position that onBindViewHolder stored as a String; it is parsed
			// back to an int, and rows whose tag is null are ignored.
			if(v.getTag() != null && clickCallback != null) {
				clickCallback.onItemClick(Integer.parseInt("" + v.getTag()));
			}
		}
	}
	
	/**
	 * Receives the adapter position of a tapped merchant row.
	 */
	interface ItemClickCallback {
        void onItemClick(int p);
    }
}
