/*
 * Loads the user's unclaimed funds from UserSession on an IO thread, then on the main thread
 * either lists them or, if there are none, shows a toast and closes the screen. The static
 * refreshing flag lets only one refresh run at a time; it is cleared on success, on error and in
 * onDestroy. The funds array is shared by the background fetch, the adapter's rows and the row
 * click handlers. Screen orientation stays locked while a load is in progress, and every
 * subscription is released when the fragment is destroyed.
 */
package com.meltelix.wibmo.wallet;

import rx.schedulers.Schedulers;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.pojo.UnClaimedFunds;
import com.meltelix.wibmo.hdfc.R;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/** Shows the list of unclaimed funds. */
public class UnclaimedFragment extends Fragment {

	Context context;
	ListView listView = null;
	UnclaimedFundAdapter adapter = null;

	/**
	 * Static, so one refresh in progress blocks refresh on every instance of this fragment, not
	 * only this one.
	 */
	static volatile boolean refreshing = false;
	/**
	 * Set true after the first fetch, and nothing here sets it back to false, so every later
	 * onNext drops the existing adapter.
	 */
	static volatile boolean fundsFetched = false;

	UnClaimedFunds[] funds = null;
	private CompositeSubscription subscriptions = new CompositeSubscription();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity();
		View view = inflater.inflate(R.layout.fragment_wallet_unclaimed, container, false);
		listView = (ListView) view.findViewById(R.id.txnListView);
		return view;
	}

	public final void refresh() {
		if (!refreshing) {
			refreshing = true;
			// Clearing funds forces the check in call() to fetch a fresh list every time.
			funds = null;
			final FragmentActivity activity = getActivity();
			Observable observable = Observable.create(new Observable.OnSubscribe() {
				@Override
				public final void call(Object _subscriber) {
					final Subscriber subscriber = (Subscriber) _subscriber;
					try {
						if (funds == null) {
							getActivity();
							List list = UserSession.getUnClaimedFunds();

							if (list != null) {
								// A null list becomes an empty array, so later code sees length 0
								// instead of null.
								funds = (UnClaimedFunds[]) list.toArray(new UnClaimedFunds[0]);
							} else {
								funds = new UnClaimedFunds[0];
							}
							fundsFetched = true;
						}

						if (funds != null) {
							new StringBuilder("txn: ").append(funds.length);
						}

						// The Boolean payload carries no data; it only signals that funds is ready
						// to be shown.
						subscriber.onNext(new Boolean(true));
					} catch (Throwable t) {
						subscriber.onError(t);
					} finally {
						subscriber.onCompleted();
					}
				}
			});

			setProgressVisible(true);
			// The fetch runs on an IO thread, and the observer's callbacks are moved to the main
			// thread because they touch views.
			Subscription subscription = observable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer() {
						@Override
						public void onCompleted() {}

						@Override
						public void onError(Throwable e) {
							refreshing = false;
							setProgressVisible(false);
							UiUtils.handleError(activity, e, true);
						}

						@Override
						public void onNext(Object data) {
							setProgressVisible(false);
							// Dropping the old adapter lets a new one be built from the fresh
							// funds array.
							if(fundsFetched) {
								adapter = null;
								listView.setAdapter(null);
							}

							// With funds of length 0, this goes to the else branch: a toast, the
							// themed home activity if this is the top activity, then finish.
							if (adapter == null && funds != null && funds.length > 0) {
								adapter = new UnclaimedFundAdapter(context, funds);
								new StringBuilder("getAdapter: ").append(listView.getAdapter());
								if (listView.getAdapter() == null) {
									listView.setAdapter(adapter);
								}
							} else {

								UiUtils.showLongToast(context, getString(R.string.label_no_more_funds_to_claim));

								if (UiUtils.isTopActivity(getActivity())) {
									Intent intent = new Intent(getActivity(), UserSession
											.getThemeActivityClass(getActivity()));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getActivity().startActivity(intent);
								}
								getActivity().finish();
							}
							refreshing = false;
						}
					});
			subscriptions.add(subscription);
		}
	}

	/**
	 * The row layout given to super is not used by getView, which inflates the v1a2 row itself.
	 * Rows are also read from the fragment's funds field, not from the adapter's own items.
	 */
	final class UnclaimedFundAdapter extends ArrayAdapter<UnClaimedFunds> {

		public UnclaimedFundAdapter(Context context,
				UnClaimedFunds[] data) {
			super(context, R.layout.fragment_wallet_unclaimed_fund_row, data);
		}

		@Override
		public final View getView(final int position, View row, ViewGroup parent) {
			View view = row;
			if (view == null) {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.fragment_wallet_unclaimed_fund_row_v1a2, null);
			}

			// Binds a row only when position is between 0 and funds.length - 1; otherwise the view
			// is returned unfilled.
			if (funds != null && !(funds.length == 0) && !(position > funds.length - 1)) {
				UnClaimedFunds txn = funds[position];
				if (txn != null) {
					TextView txt = (TextView) view.findViewById(R.id.history_txnrow_narration);
					txt.setText(txn.getSenderComments());

					txt = (TextView) view.findViewById(R.id.history_txnrow_amount_value);
					txt.setText(getActivity().getString(R.string.currency_rs_symbol) + " " + txn.getAmount());

					txt = (TextView) view.findViewById(R.id.history_txnrow_from_value);
					txt.setText(txn.getSenderName());

					txt = (TextView) view.findViewById(R.id.history_txnrow_date_value);
					txt.setText(txn.getTxnDate());

					txt = (TextView) view.findViewById(R.id.history_txnrow_forUAS_value);
					txt.setText(txn.getAccessData());

					txt = (TextView) view.findViewById(R.id.history_txnrow_lastdate_value);
					txt.setText(txn.getClaimLastDate());
				}
				// The fund is stored as the view's tag so the click listener reads it back from v.
				// A null entry is tagged as null.
				view.setTag(txn);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {
						UiUtils.openClaimFunds(getActivity(), (UnClaimedFunds) v.getTag());
					}
				});
			}
			return view;
		}
	}

	/**
	 * Progress here means only locking or restoring orientation, so a rotation does not recreate
	 * the activity mid-load.
	 */
	public final void setProgressVisible(boolean visible) {
		if (visible) {
			UiUtils.lockOrientation(getActivity());
			getActivity();
		} else {
			getActivity();
			UiUtils.resetOrientation(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		// Unsubscribing stops pending callbacks from touching this destroyed fragment's views.
		// Resetting the static flag lets a later instance refresh.
		subscriptions.unsubscribe();
		refreshing = false;
		super.onDestroy();
	}
}
