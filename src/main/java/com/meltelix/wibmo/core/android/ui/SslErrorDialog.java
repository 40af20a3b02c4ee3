/*
 * Reports an SSL error from a WebView to Bugsnag with its URL, error text and handler, then shows
 * a dialog naming the primary error and the URL. Every way out of the dialog cancels the load, and
 * so does the catch block, so the page is always blocked. The negative button also finishes the
 * activity.
 */
package com.meltelix.wibmo.core.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.telrovan.R;

public final class SslErrorDialog {

	public static void handleSslError(final Activity activity,
			final SslErrorHandler sslErrorHandler, final SslError error) {

		try {
			new StringBuilder("We have ssl getCertificate.. ")
					.append(error.getCertificate().getValidNotBeforeDate());
			new StringBuilder("We have ssl getCertificate.. ")
					.append(error.getCertificate().getValidNotAfterDate());

			MetaData meta = new MetaData();
			// All three values go under one "data" tab so they appear together in the Bugsnag
			// report; the exception is built only to carry the message and is never thrown.
			meta.addToTab("data", "url", error.getUrl());
			meta.addToTab("data", "error", error.toString());
			meta.addToTab("data", "handler", sslErrorHandler.toString());

			Bugsnag.notify(new IllegalArgumentException("We have ssl error! " + error.toString()), meta);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String message = "SSL Certificate error.";
			// Only the primary error picks the text. For example, an expired certificate gives
			// "The certificate has expired. Url: <url>. The page cannot be opened."
			switch (error.getPrimaryError()) {
			case SslError.SSL_UNTRUSTED:
				message = "The certificate authority is not trusted.";
				break;
			case SslError.SSL_EXPIRED:
				message = "The certificate has expired.";
				break;
			case SslError.SSL_IDMISMATCH:
				message = "The certificate Hostname mismatch.";
				break;
			case SslError.SSL_NOTYETVALID:
				message = "The certificate is not yet valid.";
				break;
			default:
				message = "SSL Certificate error.";
				break;
			}
			message += " Url: " + error.getUrl() + ".";
			message += " The page cannot be opened.";

			builder.setTitle("SSL Certificate Error");
			builder.setMessage(message);
			builder.setPositiveButton(
					activity.getString(R.string.label_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							// OK only cancels the load and leaves the activity open on the blocked
							// page.
							sslErrorHandler.cancel();
						}
					});
			builder.setNegativeButton(
					activity.getString(R.string.label_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							sslErrorHandler.cancel();
							activity.finish();
						}
					});
			// Back or a touch outside closes the dialog without a button, so the handler is
			// cancelled here too; without this the load would be left with no decision.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					sslErrorHandler.cancel();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Throwable libError) {
			// the user could not be asked, so the connection is not trusted
			if (sslErrorHandler != null) {
				sslErrorHandler.cancel();
			}
		}
	}
}
