/*
 * Maps a WibmoEvent to a Google Analytics event hit, choosing a category and numeric value from
 * its type and a label from the action plus any status. Nothing is sent until setTracker supplies
 * a tracker, and any failure is reported to Bugsnag instead of being thrown.
 */
package com.meltelix.wibmo.core.android.util;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends {@link WibmoEvent}s to the Google Analytics tracker, once one has been set.
 */
public final class AnalyticsTracker2 {

	/**
	 * Shared static tracker; it is null until setTracker runs, and sendEvent silently drops every
	 * event while it stays null.
	 */
	private static Tracker tracker = null;

	public static void sendEvent(final String action, final WibmoEvent wibmoEvent) {
		if (tracker == null) {
			return;
		}

		try {
			final String category; // server calls| ui hits
			final long value;

			if (wibmoEvent.getEventType() == WibmoEvent.TYPE_TXN) {
				category = "Server Calls Txn";

				// Transaction events carry their amount as the value, e.g. amount 250 gives value
				// 250; a zero amount falls back to 1 so the hit still counts.
				if (wibmoEvent.getAmount() != 0) {
					value = wibmoEvent.getAmount();
				} else {
					value = 1;
				}
			} else if (wibmoEvent.getEventType() == WibmoEvent.TYPE_NON_TXN) {
				category = "Server Calls Non Txn";
				value = 1;
			} else if (wibmoEvent.getEventType() == WibmoEvent.TYPE_UI) {
				category = "UI Hit - User";
				value = 1;
			} else if (wibmoEvent.getEventType() == WibmoEvent.TYPE_TIME) {
				category = "Server Calls Time";
				if (wibmoEvent.getValue() != 0) {
					value = wibmoEvent.getValue();
				} else {
					value = 1;
				}
			} else if (wibmoEvent.getEventType() == WibmoEvent.TYPE_ATTEMPT) {
				category = "Server Calls Attempt";
				value = 1;
			} else if (wibmoEvent.getEventType() == WibmoEvent.TYPE_PUSH_TRACKING) {
				category = "Push Tracking";
				value = 1;
			} else {
				// Event types not listed above are dropped with no hit and no report.
				return;
			}

			final String label;

			// Action "Login" with status "OK" gives label "Login - OK"; with no status the label
			// is just "Login".
			if (wibmoEvent.getStatus() != null) {
				label = action + " - " + wibmoEvent.getStatus();
			} else {
				label = action;
			}

			tracker.send(new HitBuilders.EventBuilder().setCategory(category)
					.setAction(action).setLabel(label).setValue(value).build());
		} catch (final Throwable ex) {
			Bugsnag.notify(ex);
		}
	}

	public static void setTracker(final Tracker analyticsTracker) {
		tracker = analyticsTracker;
	}
}
