/*
 * Builds the wallet panel and wires its tiles. Add money and send money each log a "wallet" UI
 * event and open their screen, or open the try-later screen when remote config reports wallet
 * maintenance. History logs a "transactions" event and opens account history with no maintenance
 * check, and the wallet-card tile opens the account card screen without logging an event.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

public class WalletFragment extends Fragment {

	/**
	 * Reused for the add-money and send-money tiles; each gets its own listener before the field
	 * is reassigned.
	 */
	private LinearLayout walletButton = null;
	private View rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_wallet, container, false);

		walletButton = (LinearLayout) rootView.findViewById(R.id.ll_add_money);
		if (walletButton != null) {
			walletButton.setOnClickListener(new View.OnClickListener() {
				@Override public final void onClick(View v) {
					if (!RemoteConfigFlags.isWalletUnderMaintenance()) {
						WibmoEvent event = new WibmoEvent();
						event.setEventType(WibmoEvent.TYPE_UI);
						event.setStatus("wallet");
						// The event is queued under the "DashBoard" source before the screen
						// opens.
						WibmoEventService.enqueueEvent(getActivity(), "DashBoard", event);
						UiUtils.openLoadMoney(getActivity());
					} else {
						UiUtils.openTryLater(getActivity());
					}
				}
			});
		}

		walletButton = (LinearLayout) rootView.findViewById(R.id.ll_send_money);
		if (walletButton != null) {
			walletButton.setOnClickListener(new View.OnClickListener() {
				@Override public final void onClick(View v) {
					if (!RemoteConfigFlags.isWalletUnderMaintenance()) {
						WibmoEvent event = new WibmoEvent();
						event.setEventType(WibmoEvent.TYPE_UI);
						event.setStatus("wallet");
						WibmoEventService.enqueueEvent(getActivity(), "DashBoard", event);
						UiUtils.openSendMoney(getActivity());
					} else {
						UiUtils.openTryLater(getActivity());
					}
				}
			});
		}

		// The history tile is not null-checked, so the layout must contain it; the other three
		// tiles are optional.
		LinearLayout button = (LinearLayout) rootView.findViewById(R.id.ll_history);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WibmoEvent event = new WibmoEvent();
				event.setEventType(WibmoEvent.TYPE_UI);
				event.setStatus("transactions");
				WibmoEventService.enqueueEvent(getActivity(), "DashBoard", event);
				UiUtils.openAccountHistory(getActivity());
			}
		});

		button = (LinearLayout) rootView.findViewById(R.id.ll_wallet_card);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtils.openAccountCard(getActivity());
				}
			});
		}

		return rootView;
	}

}
