/*
 * Builds the shopping panel. An offers tile logs a UI event and opens offers, and the travel,
 * movies and gifts tiles open the dashboard item whose id equals the tile's tag. loadDashItems
 * fetches the items off the main thread and writes them into dashItems. The click listener reads
 * that field, and while it is still null the listener reloads instead of navigating. The fetch
 * also stores the billpay item's slide JSON in CoreHelper.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.pojo.DashItemInfo;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.other.DashItemRouter;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShoppingFragment extends Fragment {

	private View rootView = null;
	private String programJson;
	/**
	 * Null until a background fetch returns a list. The click listener and loadDashItems share it.
	 */
	private List<DashItemInfo> dashItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_shopping, container, false);

		final WibmoProgram program = UserSession.getProgramById(BankLogoHelper.resolveProgramId(getActivity()));

		// The offers tile is optional in the layout. The travel, movies and gifts tiles below are
		// not null-checked and must be present.
		LinearLayout button = (LinearLayout) rootView.findViewById(R.id.ll_offers);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WibmoEvent event = new WibmoEvent();
					event.setEventType(WibmoEvent.TYPE_UI);
					event.setStatus("deals");
					WibmoEventService.enqueueEvent(getActivity(), "DashBoard", event);
					UiUtils.openOffer(getActivity());
				}
			});
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Each tile's tag must be a String. A tile tagged X opens the first item whose
				// getId() equals X, and a tag with no matching item does nothing.
				String selectedItem = (String) view.getTag();
				DashItemInfo dashItenInfo = null;
				if (dashItems != null) {
					for (int i = 0; i < dashItems.size(); i++) {
						dashItenInfo = dashItems.get(i);
						new StringBuilder().append("Inside the for loop dashItemInfo =").append(dashItenInfo.toString());
						new StringBuilder().append("dashItemInfo.getId() =").append(dashItenInfo.getId());
						if (dashItenInfo.getId().equals(selectedItem)) {
							dashItenInfo = dashItems.get(i);
							new StringBuilder().append("Inside the If loop dashItenInfo = ").append(dashItenInfo.toString());
							DashItemRouter.openDashItem(getActivity(), dashItenInfo);
							return;
						}
					}
				} else {
					// A click before the list has arrived only starts another fetch; the user must
					// tap again once it completes.
					programJson = CoreHelper.getJsonDashboardItemsUrl(getActivity(), program);
					loadDashItems();
				}
			}
		};

		button = (LinearLayout) rootView.findViewById(R.id.ll_travel);
		button.setOnClickListener(onClickListener);

		button = (LinearLayout) rootView.findViewById(R.id.ll_movies);
		button.setOnClickListener(onClickListener);

		button = (LinearLayout) rootView.findViewById(R.id.ll_gifts);
		button.setOnClickListener(onClickListener);

		// The URL is stored in the field before loading, because loadDashItems reads programJson
		// instead of taking it as an argument.
		programJson = CoreHelper.getJsonDashboardItemsUrl(getActivity(), program);
		loadDashItems();

		return rootView;
	}

	private void loadDashItems() {

		final Activity activity = getActivity();

		Observable.create(new Observable.OnSubscribe() {
			@Override public void call(Object o) {
				Subscriber subscriber = (Subscriber) o;
				try {
					// If the session's program id has no program, the exception is routed to
					// onError and dashItems is left unchanged.
					WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
					if (wibmoProgram == null) {
						throw new IllegalStateException("wibmoProgram was null!");
					}
					dashItems = DashItemRouter.fetchDashItems(activity, programJson, true);
					if (dashItems != null) {
						for (int i = 0; i < dashItems.size(); i++) {
							// Only the first item with id "billpay" sets the slide-list URL.
							if (dashItems.get(i).getId().equals("billpay")) {
								CoreHelper.setSlideListBillpayUrl(dashItems.get(i).getSlideJson());
								break;
							}
						}
					}
					subscriber.onNext(new Boolean(true));
				} catch (Throwable error) {
					subscriber.onError(error);
				} finally {
					subscriber.onCompleted();
				}
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
			@Override public void onCompleted() {
			}

			@Override public void onError(Throwable e) {
			}

			@Override public void onNext(Object o) {
			}
		});

	}
}
