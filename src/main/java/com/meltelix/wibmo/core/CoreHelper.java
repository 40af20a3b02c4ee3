/*
 * Builds the server and website URLs the app calls or loads from string resources, the user's
 * country code and the selected program's id, and shows the shared logout and insufficient-funds
 * dialogs. Most program-scoped URLs follow one pattern: website base, then "wdocs/", the country
 * code, "/", the program id and a resource suffix. Some getters keep their first result in static
 * fields and return it until clearCachedUrls runs. The menu and dialog helpers send the user to
 * the home, about, FAQ, logout or load-money flows in UiUtils, with a direct fallback when a
 * dialog fails to show.
 */
package com.meltelix.wibmo.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.prefs.PrefsEditorHolder;
import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

public final class CoreHelper
{
	/**
	 * Static memo of built URLs, shared by every caller in the process; a null field means the
	 * matching getter builds the URL again on its next call.
	 */
	private static String cachedBaseUrl;
	private static String cachedQrScanUrl;
	private static String cachedQcoSubmitUrl;
	private static String cachedPostUrl;
	private static String cachedAuxUrl;
	private static String cachedSendMoneyUrl;
	private static String cachedOfferListUrl;
	private static String cachedPartnerListUrl;
	private static String cachedSlideListBillpayUrl;
	private static String cachedPartnerOfferUrl;
	private static String cachedOfferBillpayUrl;
	private static String cachedJsonBillpayUrl;
	private static String cachedJsonDashboardItemsUrl;
	private static String cachedSlideListUrl;
	private static String cachedPartnerCategoryUrl;
	private static String cachedProgramUrl;
	private static String cachedWclubIconListUrl;
	private static String cachedExtraUrl;
	private static String cachedPhotoUrl;

	/**
	 * Nulls every cached URL. Once set, a cached getter ignores later country-code or program
	 * changes, so this must run after either changes or stale URLs keep being returned.
	 */
	public static void clearCachedUrls()
	{
		cachedBaseUrl = null;
		cachedQrScanUrl = null;
		cachedQcoSubmitUrl = null;
		cachedPostUrl = null;
		cachedAuxUrl = null;
		cachedSendMoneyUrl = null;
		cachedOfferListUrl = null;
		cachedPartnerListUrl = null;
		cachedSlideListBillpayUrl = null;
		cachedPartnerOfferUrl = null;
		cachedOfferBillpayUrl = null;
		cachedJsonBillpayUrl = null;
		cachedJsonDashboardItemsUrl = null;
		cachedSlideListUrl = null;
		cachedPartnerCategoryUrl = null;
		cachedProgramUrl = null;
		cachedWclubIconListUrl = null;
		cachedExtraUrl = null;
		cachedPhotoUrl = null;
	}

	/**
	 * Exact, case-sensitive string comparison, so only the resource value "true" enables salt;
	 * "True" or an empty value give false.
	 */
	public static boolean isSaltEnabled(Context context)
	{
		return "true".equals(context.getString(R.string.enable_salt));
	}

	/**
	 * Country code sits between the domain and the registration path, e.g. domain_to_post + "IN" +
	 * uri_to_post_reg. Not cached, so it follows the current country on every call.
	 */
	public static String getRegistrationUrl(Context context)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.domain_to_post));
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append(context.getString(R.string.uri_to_post_reg));

		return sBuf.toString();
	}

	/**
	 * Same domain as posting, but the country code goes after the fixed "v1/ebill/fetch/" segment
	 * and the result always ends in "/", e.g. domain_to_post + "v1/ebill/fetch/IN/".
	 */
	public static String getEbillFetchUrl(Context context)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.domain_to_post));
		sBuf.append("v1/ebill/fetch/");
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append("/");

		return sBuf.toString();
	}

	/**
	 * Built fresh on every call. With country "IN" and program id "123" the result is url_website
	 * + "wdocs/IN/123" + uri_to_tnc, so the suffix resource must supply its own leading separator.
	 */
	public static String getTncUrl(Context context, WibmoProgram program)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.url_website));
		sBuf.append("wdocs/");
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append("/");
		sBuf.append(program.getProgramId());
		sBuf.append(context.getString(R.string.uri_to_tnc));

		return sBuf.toString();
	}

	/**
	 * Same wdocs pattern as the terms URL, ending in the privacy-policy suffix resource; not
	 * cached.
	 */
	public static String getPrivacyPolicyUrl(Context context, WibmoProgram program)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.url_website));
		sBuf.append("wdocs/");
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append("/");
		sBuf.append(program.getProgramId());
		sBuf.append(context.getString(R.string.uri_to_pp));

		return sBuf.toString();
	}

	/**
	 * Same wdocs pattern, ending in the grievance suffix resource; not cached.
	 */
	public static String getGrievanceUrl(Context context, WibmoProgram program)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.url_website));
		sBuf.append("wdocs/");
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append("/");
		sBuf.append(program.getProgramId());
		sBuf.append(context.getString(R.string.uri_to_grievance));

		return sBuf.toString();
	}

	/**
	 * Uses a fixed file name rather than a resource suffix, giving url_website +
	 * "wdocs/IN/123/card_bg.png" for country "IN" and program "123". loadCardBranding downloads
	 * this image.
	 */
	public static String getCardBgUrl(Context context, WibmoProgram program)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.url_website));
		sBuf.append("wdocs/");
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append("/");
		sBuf.append(program.getProgramId());
		sBuf.append("/card_bg.png");

		return sBuf.toString();
	}

	/**
	 * Not cached, so the FAQ page opened from handleMenuItem always matches the program passed in.
	 */
	public static String getFaqUrl(Context context, WibmoProgram program)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.url_website));
		sBuf.append("wdocs/");
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append("/");
		sBuf.append(program.getProgramId());
		sBuf.append(context.getString(R.string.uri_to_faq));

		return sBuf.toString();
	}

	/**
	 * Same wdocs pattern with the in-app know-more suffix; built on every call.
	 */
	public static String getIapKnowMoreUrl(Context context, WibmoProgram program)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.url_website));
		sBuf.append("wdocs/");
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append("/");
		sBuf.append(program.getProgramId());
		sBuf.append(context.getString(R.string.uri_to_iapKnowMore));

		return sBuf.toString();
	}

	/**
	 * Same wdocs pattern with the lm know-more suffix; built on every call.
	 */
	public static String getLmKnowMoreUrl(Context context, WibmoProgram program)
	{
		final StringBuilder sBuf = new StringBuilder();

		sBuf.append(context.getString(R.string.url_website));
		sBuf.append("wdocs/");
		sBuf.append(UserSession.getCountryCode(context));
		sBuf.append("/");
		sBuf.append(program.getProgramId());
		sBuf.append(context.getString(R.string.uri_to_lmKnowMore));

		return sBuf.toString();
	}

	/**
	 * Cached on first call; it joins only the API base and the QR-scan path, so it has no country
	 * or program part.
	 */
	public static String getQrScanUrl(Context context)
	{
		String qrScanUrl = "";

		if (cachedQrScanUrl != null)
		{
			qrScanUrl = cachedQrScanUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.api_url_to_post));
			sBuf.append(context.getString(R.string.uri_to_qrscan));

			qrScanUrl = sBuf.toString();

			cachedQrScanUrl = qrScanUrl;
		}

		return qrScanUrl;
	}

	/**
	 * Cached like the QR-scan URL and built from the same API base, with the QCO submit path.
	 */
	public static String getQcoSubmitUrl(Context context)
	{
		String qcoSubmitUrl = "";

		if (cachedQcoSubmitUrl != null)
		{
			qcoSubmitUrl = cachedQcoSubmitUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.api_url_to_post));
			sBuf.append(context.getString(R.string.uri_to_qcosubmit));

			qcoSubmitUrl = sBuf.toString();

			cachedQcoSubmitUrl = qcoSubmitUrl;
		}

		return qcoSubmitUrl;
	}

	/**
	 * Cached on first call, so the country code read then stays in the URL until clearCachedUrls
	 * is called.
	 */
	public static String getPostUrl(Context context)
	{
		String postUrl = "";

		if (cachedPostUrl != null)
		{
			postUrl = cachedPostUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.domain_to_post));
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append(context.getString(R.string.uri_to_post));

			postUrl = sBuf.toString();

			cachedPostUrl = postUrl;
		}

		return postUrl;
	}

	/**
	 * Not cached. Returns null when domain_for_param is null or empty, so callers must handle a
	 * missing URL; otherwise the result is domain_for_param + "wdocs/IN/123/param.json" for
	 * country "IN" and program "123".
	 */
	public static String getParamJsonUrl(Context context, String programId)
	{
		final String paramUrl = context.getString(R.string.domain_for_param);

		if (paramUrl != null && !paramUrl.isEmpty())
		{
			return new StringBuilder().append(paramUrl).append("wdocs/").append(UserSession.getCountryCode(context)).append("/").append(programId).append("/param.json").toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Cached like the post URL, with the country code fixed at first build.
	 */
	public static String getSendMoneyUrl(Context context)
	{
		String sendMoneyUrl = "";

		if (cachedSendMoneyUrl != null)
		{
			sendMoneyUrl = cachedSendMoneyUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.domain_to_post));
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append(context.getString(R.string.uri_to_send_money));

			sendMoneyUrl = sBuf.toString();

			cachedSendMoneyUrl = sendMoneyUrl;
		}

		return sendMoneyUrl;
	}

	/**
	 * Built on domain_to_post rather than url_website, with a fixed image path and no country or
	 * program part.
	 */
	public static String getVbvLogoUrl(Context context)
	{
		final StringBuilder vbvSmallLogoUrl = new StringBuilder();

		vbvSmallLogoUrl.append(context.getString(R.string.domain_to_post));
		vbvSmallLogoUrl.append("wdocs/imgs/vbv_small_logo.gif");

		return vbvSmallLogoUrl.toString();
	}

	/**
	 * Same domain and form as the VBV logo URL, pointing at the SecureCode image.
	 */
	public static String getSecureCodeLogoUrl(Context context)
	{
		final StringBuilder vbvSmallLogoUrl = new StringBuilder();

		vbvSmallLogoUrl.append(context.getString(R.string.domain_to_post));
		vbvSmallLogoUrl.append("wdocs/imgs/securecode_small_logo.gif");

		return vbvSmallLogoUrl.toString();
	}

	/**
	 * Once cached, the program argument is ignored: a later call with another program still gets
	 * the first program's URL until clearCachedUrls is called.
	 */
	public static String getOfferListUrl(Context context, WibmoProgram program)
	{
		String offerListUrl = "";

		if (cachedOfferListUrl != null)
		{
			offerListUrl = cachedOfferListUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_offer_list));

			offerListUrl = sBuf.toString();

			cachedOfferListUrl = offerListUrl;
		}

		return offerListUrl;
	}

	/**
	 * Cached like the offer list, so the program id from the first call stays in the URL.
	 */
	public static String getSlideListUrl(Context context, WibmoProgram program)
	{
		String slideListUrl = "";

		if (cachedSlideListUrl != null)
		{
			slideListUrl = cachedSlideListUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_slide_list));

			slideListUrl = sBuf.toString();

			cachedSlideListUrl = slideListUrl;
		}

		return slideListUrl;
	}

	/**
	 * Returns the value stored by setSlideListBillpayUrl when there is one; otherwise it builds
	 * the URL from the wdocs pattern on each call without storing it.
	 */
	public static String getSlideListBillpayUrl(Context context, WibmoProgram program)
	{
		String slideListBillpayUrl = "";

		if (cachedSlideListBillpayUrl != null)
		{
			slideListBillpayUrl = cachedSlideListBillpayUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_slide_list_billpay));

			slideListBillpayUrl = sBuf.toString();
		}

		return slideListBillpayUrl;
	}

	/**
	 * Cached on first build; later program arguments are ignored until the cache is cleared.
	 */
	public static String getWclubIconListUrl(Context context, WibmoProgram program)
	{
		String wclubIconListUrl = "";

		if (cachedWclubIconListUrl != null)
		{
			wclubIconListUrl = cachedWclubIconListUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_wclub_icon_list));

			wclubIconListUrl = sBuf.toString();

			cachedWclubIconListUrl = wclubIconListUrl;
		}

		return wclubIconListUrl;
	}

	/**
	 * Cached on first build with the first program's id.
	 */
	public static String getPartnerListUrl(Context context, WibmoProgram program)
	{
		String partnerListUrl = "";

		if (cachedPartnerListUrl != null)
		{
			partnerListUrl = cachedPartnerListUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_partner_list));

			partnerListUrl = sBuf.toString();

			cachedPartnerListUrl = partnerListUrl;
		}

		return partnerListUrl;
	}

	/**
	 * Cached on first build with the first program's id.
	 */
	public static String getPartnerOfferUrl(Context context, WibmoProgram program)
	{
		String partnerOfferUrl = "";

		if (cachedPartnerOfferUrl != null)
		{
			partnerOfferUrl = cachedPartnerOfferUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_partner_offer));

			partnerOfferUrl = sBuf.toString();

			cachedPartnerOfferUrl = partnerOfferUrl;
		}

		return partnerOfferUrl;
	}

	/**
	 * Cached on first build with the first program's id.
	 */
	public static String getOfferBillpayUrl(Context context, WibmoProgram program)
	{
		String offerBillpayUrl = "";

		if (cachedOfferBillpayUrl != null)
		{
			offerBillpayUrl = cachedOfferBillpayUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_offer_billpay));

			offerBillpayUrl = sBuf.toString();

			cachedOfferBillpayUrl = offerBillpayUrl;
		}

		return offerBillpayUrl;
	}

	/**
	 * Cached on first build with the first program's id.
	 */
	public static String getJsonBillpayUrl(Context context, WibmoProgram program)
	{
		String jsonBillpayUrl = "";

		if (cachedJsonBillpayUrl != null)
		{
			jsonBillpayUrl = cachedJsonBillpayUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_json_billpay));

			jsonBillpayUrl = sBuf.toString();

			cachedJsonBillpayUrl = jsonBillpayUrl;
		}

		return jsonBillpayUrl;
	}

	/**
	 * Cached on first build with the first program's id.
	 */
	public static String getJsonDashboardItemsUrl(Context context, WibmoProgram program)
	{
		String jsonDashboardItemsUrl = "";

		if (cachedJsonDashboardItemsUrl != null)
		{
			jsonDashboardItemsUrl = cachedJsonDashboardItemsUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_json_dashboard_items));

			jsonDashboardItemsUrl = sBuf.toString();

			cachedJsonDashboardItemsUrl = jsonDashboardItemsUrl;
		}

		return jsonDashboardItemsUrl;
	}

	/**
	 * Returns true for the home, about, FAQ and logout items and false for any other id, so the
	 * caller can pass unhandled items on.
	 */
	public static boolean handleMenuItem(MenuItem item, final Activity activity)
	{
		final int itemId = item.getItemId();

		boolean handled = false;

		if (itemId == android.R.id.home)
		{
			UiUtils.goToHome(activity, null);

			handled = true;
		}
		else if (itemId == R.id.menu_about)
		{
			UiUtils.openAbout(activity);

			handled = true;
		}
		else if (itemId == R.id.menu_faq)
		{
			// Looks up the active program; with none, nothing opens, but the item is still
			// reported as handled.
			final WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());

			if (program != null)
			{
				final Intent launchIntent = new Intent(activity, DocShellActivity.class);

				// DocShellActivity reads these "title" and "urlToLoad" extras to show the FAQ
				// page.
				launchIntent.putExtra("title", activity.getString(R.string.label_faq));
				launchIntent.putExtra("urlToLoad", getFaqUrl(activity, program));

				activity.startActivity(launchIntent);
			}

			handled = true;
		}
		else if (itemId == R.id.menu_logout)
		{
			showLogoutDialog(activity);

			handled = true;
		}

		return handled;
	}

	/**
	 * Asks before logging out only while the confirm-logout preference is true; otherwise it logs
	 * out at once.
	 */
	public static void showLogoutDialog(final Activity activity)
	{
		// The default comes from a boolean resource, so whether a fresh install asks first depends
		// on that resource.
		final boolean confirmLogot = new PrefsEditorHolder(activity).getBoolean(activity.getString(R.string.checkbox_confirm_logout_key), activity.getResources().getBoolean(R.bool.checkbox_confirm_logout_default));

		if (confirmLogot)
		{
			final LayoutInflater inflater = LayoutInflater.from(activity);

			// Inflated with no parent, since the view becomes the dialog body through setView
			// below.
			final View layout = inflater.inflate(R.layout.checkbox_dontask, null);
			final CheckBox box = (CheckBox) layout.findViewById(R.id.skip);

			final android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(activity);

			final android.support.v7.app.AlertDialog.Builder titledBuilder = alertBuilder.setTitle(activity.getString(R.string.label_confirm_logout));

			// attach the "don't ask again" checkbox as the dialog's custom view
			titledBuilder.setView(layout);

			// Yes logs out; No only dismisses, leaving the user signed in.
			titledBuilder.setCancelable(true).setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// A ticked "don't ask" box stores false under the confirm key, so later calls
					// skip the dialog and log out directly.
					if (box.isChecked())
					{
						new PrefsEditorHolder(activity);
						PrefsEditorHolder.editor().putBoolean(activity.getString(R.string.checkbox_confirm_logout_key), false).commit();
					}

					UiUtils.logoutNow(activity);
				}
			}).setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (dialog != null)
					{
						try
						{
							dialog.dismiss();
						}
						catch (IllegalArgumentException e)
						{
							// the dialog may already be detached from its window
						}
					}
				}
			});

			// Created from alertBuilder; the title, view and buttons set through the chained
			// builder calls are part of this dialog because AlertDialog.Builder setters return the
			// same builder.
			final Dialog logoutDialog = alertBuilder.create();

			try
			{
				// If showing fails, for example when the activity window is no longer valid, the
				// error is reported to Bugsnag and logout proceeds without confirmation.
				logoutDialog.show();
			}
			catch (Throwable e)
			{
				Bugsnag.notify(e);

				UiUtils.logoutNow(activity);
			}
		}
		else
		{
			UiUtils.logoutNow(activity);
		}
	}

	/**
	 * Delegates to showNoFundsDialog, so the prompt uses the no-funds message and isCpw false.
	 */
	public static void showLoadMoneyPrompt(Activity activity, long amount)
	{
		showNoFundsDialog(activity, amount);
	}

	/**
	 * The message comes from messageId, while the title and load-money button are fixed; amount
	 * and isCpw pass through unchanged to the load-money flow.
	 */
	public static void showInsufficientFundsDialog(final Activity activity, final long amount, final int messageId, final boolean isCpw)
	{
		final android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(activity);

		alertBuilder.setMessage(activity.getString(messageId)).setTitle(activity.getString(R.string.label_confirm_loadmoney_insufficient_bal)).setCancelable(true).setPositiveButton(activity.getString(R.string.menu_loadmoney), new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (dialog != null)
				{
					try
					{
						dialog.dismiss();
					}
					catch (IllegalArgumentException e)
					{
						// the dialog may already be detached from its window
					}
				}

				// Dismisses first, then starts load money with the requested amount and the
				// caller's isCpw flag.
				UiUtils.startLoadMoney(activity, false, amount, isCpw);
			}
		}).setNegativeButton(activity.getString(com.telrovan.R.string.label_cancel), new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (dialog != null)
				{
					try
					{
						dialog.dismiss();
					}
					catch (IllegalArgumentException e)
					{
						// the dialog may already be detached from its window
					}

					// An activity that implements Runnable gets its run() called on cancel,
					// letting it react to the user declining; this runs only when a dialog was
					// passed to the listener.
					if (activity instanceof Runnable)
					{
						((Runnable) activity).run();
					}
				}
			}
		});

		final Dialog confirmDialog = alertBuilder.create();

		try
		{
			// If the dialog cannot be shown, the message appears as a long toast and load money
			// opens directly with the amount, skipping the user's choice.
			confirmDialog.show();
		}
		catch (Throwable e)
		{
			Bugsnag.notify(e);

			UiUtils.showLongToast(activity.getApplicationContext(), activity.getString(messageId));

			UiUtils.openLoadMoneyWithAmount(activity, false, amount);
		}
	}

	/**
	 * Fixes the no-funds message and isCpw false for the shared insufficient-funds dialog.
	 */
	public static void showNoFundsDialog(Activity activity, long amount)
	{
		showInsufficientFundsDialog(activity, amount, R.string.label_confirm_loadmoney_nofunds, false);
	}

	/**
	 * Pre-fetches the issuer's card background image; it returns quietly when no program id is
	 * resolved or no program matches it.
	 */
	public static void loadCardBranding(Context context)
	{
		final String issuerId = BankLogoHelper.resolveProgramId(context);

		if (issuerId != null)
		{
			final WibmoProgram program = UserSession.getProgramById(issuerId);

			if (program != null)
			{
				final String cardBrandUrl = CoreHelper.getCardBgUrl(context, program);

				if (cardBrandUrl != null)
				{
					// Pixel sizes come from dimension resources, so the download is sized for the
					// branding card on the current screen density.
					final int cardWidth = context.getResources().getDimensionPixelSize(R.dimen.bank_branding_card_width);
					final int cardHeight = context.getResources().getDimensionPixelSize(R.dimen.bank_branding_card_height);

					MyApplication.imageLoader.download(cardBrandUrl, cardWidth, cardHeight);
				}
			}
		}
	}

	/**
	 * Cached on first build with the first program's id.
	 */
	public static String getPartnerCategoryUrl(Context context, WibmoProgram program)
	{
		String partnerCategoryUrl = "";

		if (cachedPartnerCategoryUrl != null)
		{
			partnerCategoryUrl = cachedPartnerCategoryUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());
			sBuf.append(context.getString(R.string.uri_partner_category));

			partnerCategoryUrl = sBuf.toString();

			cachedPartnerCategoryUrl = partnerCategoryUrl;
		}

		return partnerCategoryUrl;
	}

	/**
	 * The wdocs base for the program with no file suffix, e.g. url_website + "wdocs/IN/123";
	 * cached on first build, so the first program's id stays until cleared.
	 */
	public static String getProgramUrl(Context context, WibmoProgram program)
	{
		String programUrl = "";

		if (cachedProgramUrl != null)
		{
			programUrl = cachedProgramUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.url_website));
			sBuf.append("wdocs/");
			sBuf.append(UserSession.getCountryCode(context));
			sBuf.append("/");
			sBuf.append(program.getProgramId());

			programUrl = sBuf.toString();

			cachedProgramUrl = programUrl;
		}

		return programUrl;
	}

	/**
	 * Overrides what getSlideListBillpayUrl returns; passing null makes it build from the wdocs
	 * pattern again.
	 */
	public static void setSlideListBillpayUrl(String slideListBillpayUrl)
	{
		cachedSlideListBillpayUrl = slideListBillpayUrl;
	}

	/**
	 * Cached on first build; unlike the other URLs it lower-cases the country code, so "IN"
	 * becomes "in" between the REST base and the profile-photo path.
	 */
	public static String getPhotoUrl(Context context)
	{
		String photoUrl = "";

		if (cachedPhotoUrl != null)
		{
			photoUrl = cachedPhotoUrl;
		}
		else
		{
			final StringBuilder sBuf = new StringBuilder();

			sBuf.append(context.getString(R.string.rest_api_base));
			sBuf.append(UserSession.getCountryCode(context).toLowerCase());
			sBuf.append(context.getString(R.string.fetch_url_profile_photo));

			photoUrl = sBuf.toString();

			cachedPhotoUrl = photoUrl;
		}

		return photoUrl;
	}
}
