/*
 * Holds one card's payment and display fields, builds a query URL from them, and fills the front
 * and back views of a rendered card. Callers set the public fields first; buildEcardUrl,
 * bindCardFront and bindCardBack only read them. Only the holder name is URL-encoded; pan, expiry
 * and cvv2 go into the URL as they are.
 */
package com.meltelix.wibmo.wallet;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Considered as POJO */
public final class CardDetails {

	/**
	 * Card number; it is split into groups of four on the card front and sent as the pan
	 * parameter.
	 */
	public String pan;

	/** The expiry, kept in "MMyy" format */
	public String expiry;

	public String holderName;

	public String cvv2;

	public boolean isPrimary;

	public String balance;

	public String note;

	public boolean showQr;

	public boolean showCancel;

	String status;

	/**
	 * Starts from the domain string resource and appends pan, mmyy, cvv2 and un, each followed by
	 * an ampersand. A null holder name becomes an empty un value, and a name such as "A B" is
	 * encoded in UTF-8 as "A+B".
	 */
	public final String buildEcardUrl(final Context ctx) {
		final StringBuilder builder = new StringBuilder();

		builder.append(ctx.getString(R.string.domain_to_post));
		builder.append("eCard?");
		builder.append("pan=").append(pan).append("&");
		builder.append("mmyy=").append(expiry).append("&");
		builder.append("cvv2=").append(cvv2).append("&");
		try {
			// URLEncoder declares UnsupportedEncodingException even though UTF-8 is always
			// supported, so the call needs this try.
			builder.append("un=").append(URLEncoder.encode(holderName != null ? holderName : "", "utf-8")).append("&");
		} catch (final UnsupportedEncodingException e) {
		}
		builder.append("t2=TODO");

		return builder.toString();
	}

	public final void bindCardFront(final View view) {
		System.gc();

		((TextView) view.findViewById(R.id.carddisplay_card)).setText(ServiceApiClient
				.spaceEveryFourDigits(pan));

		final TextView nameText = (TextView) view.findViewById(R.id.carddisplay_name);
		if (holderName != null) {
			nameText.setText(holderName.toUpperCase());
		} else {
			nameText.setText("");
		}

		final TextView exp = (TextView) view.findViewById(R.id.carddisplay_exp);
		if (expiry != null) {
			// Expiry must have at least two characters or substring throws; "0927" shows as
			// "09/27".
			exp.setText(expiry.substring(0, 2) + "/" + expiry.substring(2));
		}

		// INVISIBLE hides the QR image but keeps its space, so the card layout does not shift.
		if (showQr) {
			((ImageView) view.findViewById(R.id.carddisplay_qr)).setVisibility(View.VISIBLE);
		} else {
			((ImageView) view.findViewById(R.id.carddisplay_qr)).setVisibility(View.INVISIBLE);
		}

		if (balance != null) {
			final TextView balanceView = (TextView) view
					.findViewById(R.id.carddisplay_balance_value);
			balanceView.setText(balance);
			balanceView.setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.carddisplay_balance_label))
					.setVisibility(View.VISIBLE);
		} else {
			((TextView) view.findViewById(R.id.carddisplay_balance_value)).setVisibility(View.INVISIBLE);
			((TextView) view.findViewById(R.id.carddisplay_balance_label)).setVisibility(View.INVISIBLE);
		}

		// When status is null, the status view is left with whatever text and visibility it
		// already had.
		if (status != null) {
			final TextView statusView = (TextView) view
					.findViewById(R.id.carddisplay_status_value);
			statusView.setText(status);
			statusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The label_cvv2 resource is used as a format string, with cvv2 as its only argument.
	 */
	public final void bindCardBack(final Context ctx, final View view) {
		((TextView) view.findViewById(R.id.cardback_cvv2)).setText(String.format(ctx
				.getString(R.string.label_cvv2), cvv2));

		if (note != null) {
			((TextView) view.findViewById(R.id.cardback_note_text)).setText(note);
		}

		// When showCancel is true nothing is changed, so the cancel icon and text keep the
		// visibility set in the layout.
		if (!showCancel) {
			((ImageView) view.findViewById(R.id.cardback_cancel_icon))
					.setVisibility(View.INVISIBLE);
			((TextView) view.findViewById(R.id.cardback_cancel_text))
					.setVisibility(View.INVISIBLE);
		}
	}
}
