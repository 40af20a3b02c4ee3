/*
 * Wraps the remote access-string endpoints for the signed-in user's mobile numbers: listing them,
 * adding one, making one primary, deleting one, requesting a mobile verification code and
 * submitting that code. Each method reads the user id, auth token, lowercased country code and a
 * program id from UserSession, runs its Retrofit call synchronously on the calling thread, and
 * maps the response body to a result. Non-2xx replies go to WibmoApi.throwResponseError, and any
 * other failure except the two Wibmo exception types becomes a WibmoException with a generic
 * localized message. fetchAccessStrings and makePrimaryAccess3 also write the default mobile into
 * UserSession, which ensureAccessStrings checks to decide whether to fetch.
 */
package com.meltelix.wibmo.setting.mobile;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.AccessStringInfoData;
import com.meltelix.wibmo.backend.pojo.VerificationResponse;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.telrovan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class AccessStringService2 {

    /**
     * Fetches the list only when no default mobile is stored yet; every failure, including an
     * expired login, is swallowed, so the caller gets no signal and the default simply stays
     * unset.
     */
    public static void ensureAccessStrings(Context context) {
        if (UserSession.getDefaultMobile(context) == null) {
            try {
                fetchAccessStrings(context);
            } catch (Exception e) {
            }
        }
    }

    public static List<QCOMobileData> fetchAccessStrings(Context context) throws Exception {
        // Fails before any network call when the session has no user id; this exception is thrown
        // outside the try below, so it reaches the caller unchanged.
        if (UserSession.getUserId() == null) {
            throw new WibmoAuthExpiredException("Please login");
        }

        // The trailing "0" is the same type code that the add, make-primary and delete calls send
        // for mobile.
        Call<List<AccessStringInfoData>> call = ServiceProvider.accessStringService().getAccessString(
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                "0");

        try {
            // execute() blocks until the reply arrives, so this method must not run on the Android
            // main thread.
            Response<List<AccessStringInfoData>> response = call.execute();
            new StringBuilder("isSuccessful: ").append(response.isSuccessful());
            final List<QCOMobileData> list;
            if (!response.isSuccessful()) {
                // The null return below is reached only if throwResponseError returns instead of
                // throwing.
                WibmoApi.throwResponseError(response);
                return null;
            }

            List<AccessStringInfoData> resultsList = response.body();
            // An absent body yields null rather than an empty list, and the stored default mobile
            // is left untouched.
            if (resultsList == null) {
                return null;
            }
            list = new ArrayList<>(resultsList.size());

            // Primary entries are inserted at the front and the others appended: [A, B(primary),
            // C] becomes [B, A, C]. With two primaries P1 then P2, the later one, P2, ends up
            // first.
            for (int i = 0; i < resultsList.size(); i++) {
                QCOMobileData mobileData = QCOMobileData.fromAccessData(resultsList.get(i));
                if (resultsList.get(i).isPrimary()) {
                    list.add(0, mobileData);
                } else {
                    list.add(mobileData);
                }
            }

            // The first entry, normally the primary, becomes the stored default mobile. An empty
            // reply returns null with nothing stored, so ensureAccessStrings fetches again on its
            // next call.
            if (!list.isEmpty()) {
                UserSession.setDefaultMobile(context, list.get(0).mobileNumber);
            } else {
                return null;
            }

            return list;
        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            // I/O failures, parse errors and runtime exceptions all surface as the same generic
            // message, and the cause is not attached.
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    /**
     * Registers the number under the given program's id rather than the session program, and
     * returns the server's "added" flag.
     */
    public static boolean addAccessString3(Context context, QCOMobileData accessString, WibmoProgram wibmoProgram) throws Exception {
        Map<String, String> params = new HashMap<>(2);
        params.put("accessData", accessString.mobileNumber);
        params.put("type", "0");  // '0' for mobile
        Call<Map<String, Object>> call = ServiceProvider.accessStringService().addAccessString(
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                UserSession.getCountryCode(context).toLowerCase(),
                wibmoProgram.getProgramId(),
                params);

        try {
            Response<Map<String, Object>> response = call.execute();
            new StringBuilder().append(response.isSuccessful());
            final boolean isSuccess;
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            Map<String, Object> map = response.body();
            // A missing body or a missing "added" key throws during unboxing, and the generic
            // catch turns that into a WibmoException.
            isSuccess = (Boolean) map.get("added");
            return isSuccess;
        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    public static boolean makePrimaryAccess3(Context context, QCOMobileData accessString) throws Exception {
        Map<String, String> params = new HashMap<>(2);
        params.put("accessData", accessString.mobileNumber);
        params.put("type", "0");  // '0' for mobile
        Call<Map<String, Object>> call = ServiceProvider.accessStringService().makePrimaryAccess(
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                params);

        try {
            Response<Map<String, Object>> response = call.execute();
            new StringBuilder().append(response.isSuccessful());
            final boolean isSuccess;
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            Map<String, Object> map = response.body();
            // The response key contains a space. On true the number is stored as the default
            // mobile, so the local default matches the server's primary.
            isSuccess = (Boolean) map.get("is primary");
            if (isSuccess) {
                UserSession.setDefaultMobile(context, accessString.mobileNumber);
            }
            return isSuccess;
        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    public static boolean deleteAccessString3(Context context, QCOMobileData accessString) throws Exception {
        Map<String, String> params = new HashMap<>(2);
        params.put("accessData", accessString.mobileNumber);
        params.put("type", "0");  // '0' for mobile

        // isUnverified is sent as the inverse of the local verified flag.
        if (accessString.verified) {
            params.put("isUnverified", "false");
        } else {
            params.put("isUnverified", "true");
        }
        Call<Map<String, Object>> call = ServiceProvider.accessStringService().deleteAccessString(
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                params);

        try {
            Response<Map<String, Object>> response = call.execute();
            new StringBuilder().append(response.isSuccessful());
            final boolean isSuccess;
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            Map<String, Object> map = response.body();
            isSuccess = (Boolean) map.get("deleted");
            return isSuccess;
        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    public static boolean requestMvc(Context context, QCOMobileData qcoMobileData, WibmoProgram wibmoProgram) throws Exception {
        // Without a program nothing is sent and false is returned, which VerifyMobileActivity
        // reports with a generic error toast.
        if (wibmoProgram == null) {
            return false;
        }
        Map<String, String> params = new HashMap<>(1);
        params.put("mobile", qcoMobileData.mobileNumber);
        Call<Map<String, Object>> call = ServiceProvider.accessStringService().reqMVC(
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                UserSession.getCountryCode(context).toLowerCase(),
                wibmoProgram.getProgramId(),
                params);

        try {
            Response<Map<String, Object>> response = call.execute();
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            Map<String, Object> map = response.body();
            if(map == null)
                return false;
            // Returns true only when "sent" equals the string "true"; a missing key throws and is
            // reported as the generic WibmoException.
            return map.get("sent").equals("true");
        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    public static boolean processMobileVerification2(Context context, QCOMobileData qcoMobileData) throws Exception {
        Map<String, String> params = new HashMap<>(2);
        params.put("mobile", qcoMobileData.mobileNumber);
        // The code typed by the user travels in the alias field of QCOMobileData.
        params.put("mobileOtp", qcoMobileData.alias);

        Call<VerificationResponse> call = ServiceProvider.accessStringService().processMobileVerification(
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                params);

        try {
            Response<VerificationResponse> response = call.execute();
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            VerificationResponse verificationResponse = response.body();
            if (verificationResponse == null)
                return false;

            new StringBuilder().append(verificationResponse.getVerificationStatus());
            // Only a verification status of 1 counts as success; any other value returns false.
            return verificationResponse.getVerificationStatus() == 1;
        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }
}
