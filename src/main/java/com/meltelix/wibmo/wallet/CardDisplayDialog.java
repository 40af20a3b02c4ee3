package com.meltelix.wibmo.wallet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

/**
 * Show the card held in the public cardDetails field, which must be set before the dialog is
 * created. On re-creation, saved values are copied back only into an already-set object; the
 * card number and CVV2 are not saved, so a dialog re-created without the field closes itself.
 */
public class CardDisplayDialog extends DialogFragment {

	private View cardView = null;
	public CardDetails cardDetails = null;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("expiryMMYY", cardDetails.expiry);
		outState.putString("userName", cardDetails.holderName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so the anonymous click listener can dismiss this dialog.
		final CardDisplayDialog dialog = this;
		// A bundle without "expiryMMYY" or a null cardDetails leaves the current values untouched.
		if (savedInstanceState != null && savedInstanceState.containsKey("expiryMMYY") && cardDetails != null) {
			cardDetails.expiry       = savedInstanceState.getString("expiryMMYY");
			cardDetails.holderName   = savedInstanceState.getString("userName");
			savedInstanceState.clear();
		}

		getDialog().setTitle(R.string.label_card_details);

		if (cardDetails == null) {
			// Re-created by the system (e.g. the phone turned): the card is not saved, so close.
			dismiss();
			return null;
		}
		cardView = UiUtils.createCardView(getActivity(), cardDetails, getActivity());
		Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
		// The card view slides in from the top each time the view is built.
		cardView.startAnimation(shake);
		final TextView close = (TextView) cardView.findViewById(R.id.carddisplay_close);
		close.setVisibility(View.VISIBLE);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		return cardView;
	}
}
