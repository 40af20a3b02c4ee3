/*
 * Reads and writes the user's three defaults (payment card, billing address and shipping address)
 * through the backend preference service. Calls are scoped by the session's country, program,
 * account number, user id and token. Both methods do nothing over the network when the session has
 * no account number: the read returns null and the write returns. The map keys are the same in
 * both directions, so a map from getUserPreferences2 can be edited and passed to
 * saveUserPreferences.
 */
package com.meltelix.wibmo.wallet;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.UserPreference;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.telrovan.R;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class UserPreferenceService2 {

	public static Map<String, String> getUserPreferences2(Context mContext)
			throws Exception {
		// Without an account number, null is returned before any request is built.
		if (UserSession.getPcAccountNumber2() == null) {
			return null;
		}
		// Stays null when the server answers 404, so a caller cannot tell "no preferences yet"
		// from the missing-account case.
		Map<String, String> preferenceMap = null;
		// Built outside the try, so a session or country-code failure here propagates unwrapped.
		Call<UserPreference> call = ServiceProvider
				.userPreferenceService()
				.getUserPreferences(
						UserSession.getCountryCode(mContext).toLowerCase(),
						UserSession.getProgramIdValue(),
						UserSession.getPcAccountNumber2(),
						UserSession.getUserId(), UserSession.getAuthToken());
		try {
			Response<UserPreference> userPreferenceResponse = call.execute();
			if (!userPreferenceResponse.isSuccessful()) {
				// 404 means no preferences stored yet
				if (userPreferenceResponse.code() != 404) {
					// Any other failing status goes to throwResponseError; if that returns, the
					// method returns null.
					WibmoApi.throwResponseError(userPreferenceResponse);
				}
			} else {

				UserPreference userPreference = userPreferenceResponse
						.body();
				if (userPreference == null) {
					return null;
				}

				if (userPreferenceResponse.isSuccessful()
						&& userPreference != null) {
					// Values may be null when the server omits a default, which HashMap accepts.
					Map<String, String> map = new HashMap<String, String>();
					map.put("defaultPaymentCard",
							userPreference.getDefaultPaymentCard());
					map.put("defaultBillingAddress",
							userPreference.getDefaultBillingAddress());
					map.put("defaultShippingAddress",
							userPreference.getDefaultShippingAddress());
					preferenceMap = map;
				}
			}
		} catch (WibmoAuthExpiredException e) {
			throw e;
		} catch (WibmoException e) {
			throw e;
		} catch (Exception e) {
			throw new WibmoException(
					mContext.getString(R.string.error_generic_try_after_st));
		}
		return preferenceMap;
	}

	public static void saveUserPreferences(Context mContext,
			Map<String, String> preferences) throws Exception {
		// Silently skips the save when there is no account number, so callers get no error.
		if (UserSession.getPcAccountNumber2() == null) {
			return;
		}

		// The preferences map must be non-null. Absent keys send null for that default, and since
		// this runs outside the try, a failure here is not wrapped.
		UserPreference userPreference = new UserPreference();
		userPreference.setDefaultBillingAddress(preferences
				.get("defaultBillingAddress"));
		userPreference.setDefaultPaymentCard(preferences
				.get("defaultPaymentCard"));
		userPreference.setDefaultShippingAddress(preferences
				.get("defaultShippingAddress"));
		Call<UserPreference> call = ServiceProvider.userPreferenceService()
				.updateUserPreferences(
						UserSession.getCountryCode(mContext).toLowerCase(),
						UserSession.getProgramIdValue(),
						UserSession.getPcAccountNumber2(),
						UserSession.getUserId(), UserSession.getAuthToken(),
						userPreference);
		try {
			Response<UserPreference> userPreferenceResponse = call.execute();
			if (!userPreferenceResponse.isSuccessful()) {
				// The body of a successful update is not used, and the method returns nothing.
				WibmoApi.throwResponseError(userPreferenceResponse);
			} else {
				userPreferenceResponse.body();
			}
		} catch (WibmoAuthExpiredException e) {
			throw e;
		} catch (WibmoException e) {
			throw e;
		} catch (Exception e) {

			// Any other failure, including I/O errors from execute, surfaces as WibmoException
			// with the generic retry message.
			throw new WibmoException(
					mContext.getString(R.string.error_generic_try_after_st));
		}
	}
}
