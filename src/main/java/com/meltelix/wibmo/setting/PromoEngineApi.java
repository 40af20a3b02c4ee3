/*
 * Sends reserve, cancel and update requests for a promotion to the promo-code backend, and turns
 * each reply into either the parsed PromoEngineResponse or a WibmoException. All three methods
 * take the same steps. They stamp the caller's request with the session user's mobile number and
 * account number, then build a Retrofit call from the session's lower-cased country code, program
 * id, user id and auth token plus a promotion identifier. They execute that call synchronously and
 * check the HTTP status and then the body's result code. Because execute() blocks, callers must
 * run these methods on a background thread.
 */
package com.meltelix.wibmo.setting;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.PromoEngineRequest;
import com.meltelix.wibmo.backend.pojo.PromoEngineResponse;
import com.meltelix.wibmo.backend.pojo.PromoUserInfo;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.telrovan.R;

import retrofit2.Call;
import retrofit2.Response;

public final class PromoEngineApi {

    /**
     * Reserves the given promo code. The request object is changed in place, because its user info
     * is replaced before sending. Returns the body when the result code is "000", returns null
     * when a 2xx reply has no body, and throws otherwise.
     */
    public static PromoEngineResponse reservePromo(Context context, String promoCode, PromoEngineRequest request) throws Exception {
        PromoEngineResponse retVal = null;

        PromoUserInfo userInfo = new PromoUserInfo();
        userInfo.setCustomerMobileNo(UserSession.getDefaultMobile(context));
        userInfo.setWibmoAcNumber(UserSession.getPcAccountNumber2());

        request.setUserInfo(userInfo);

        // This call is built before the try block, so an exception raised while reading session
        // values reaches the caller as is rather than as the generic WibmoException.
        Call<PromoEngineResponse> call = ServiceProvider.promoCodeService().reserve(
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                promoCode,
                request
        );
        Response<PromoEngineResponse> apiResponse = null;

        try {
            apiResponse = call.execute();
            new StringBuilder().append("isSuccessful: ").append(apiResponse.isSuccessful()).toString();

            // A non-2xx status is handed to WibmoApi.throwResponseError, and the body is only read
            // on a 2xx status.
            if (!apiResponse.isSuccessful()) {
                WibmoApi.throwResponseError(apiResponse);
            } else {
                retVal = apiResponse.body();
                if (retVal == null) {
                } else if (!"000".equals(retVal.getResCode())) {
                    throw new WibmoException(retVal.getResDesc());
                }
            }
        } catch (WibmoAuthExpiredException ex) {
            throw ex;
        } catch (WibmoException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
        return retVal;
    }


    /**
     * Cancels the named promotion against the cancel endpoint, with the same request stamping,
     * result-code check and exception mapping as reservePromo.
     */
    public static PromoEngineResponse cancelPromo(Context context, String promotionName, PromoEngineRequest request) throws Exception {
        PromoEngineResponse retVal = null;

        PromoUserInfo userInfo = new PromoUserInfo();
        userInfo.setCustomerMobileNo(UserSession.getDefaultMobile(context));
        userInfo.setWibmoAcNumber(UserSession.getPcAccountNumber2());
        request.setUserInfo(userInfo);

        Call<PromoEngineResponse> call = ServiceProvider.promoCodeService().cancel(
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                promotionName,
                request
        );
        Response<PromoEngineResponse> apiResponse = null;

        try {
            apiResponse = call.execute();
            new StringBuilder().append("isSuccessful: ").append(apiResponse.isSuccessful()).toString();

            if (!apiResponse.isSuccessful()) {
                WibmoApi.throwResponseError(apiResponse);
            } else {
                retVal = apiResponse.body();

                if (retVal == null) {
                } else if (!"000".equals(retVal.getResCode())) {
                    throw new WibmoException(retVal.getResDesc());
                }
            }
        } catch (WibmoAuthExpiredException ex) {
            throw ex;
        } catch (WibmoException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
        return retVal;
    }

    /**
     * Updates the named promotion through the update endpoint, with the same contract as
     * reservePromo.
     */
    public static PromoEngineResponse updatePromo(Context context, String promotionName, PromoEngineRequest request) throws Exception {
        PromoEngineResponse retVal = null;

        PromoUserInfo userInfo = new PromoUserInfo();
        userInfo.setCustomerMobileNo(UserSession.getDefaultMobile(context));
        userInfo.setWibmoAcNumber(UserSession.getPcAccountNumber2());

        request.setUserInfo(userInfo);

        Call<PromoEngineResponse> call = ServiceProvider.promoCodeService().update(
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                UserSession.getUserId(),
                UserSession.getAuthToken(),
                promotionName,
                request
        );
        Response<PromoEngineResponse> apiResponse = null;

        try {
            apiResponse = call.execute();
            new StringBuilder().append("isSuccessful: ").append(apiResponse.isSuccessful()).toString();

            if (!apiResponse.isSuccessful()) {
                WibmoApi.throwResponseError(apiResponse);
            } else {
                retVal = apiResponse.body();

                if (retVal == null) {
                } else if (!"000".equals(retVal.getResCode())) {
                    throw new WibmoException(retVal.getResDesc());
                }
            }
        } catch (WibmoAuthExpiredException ex) {
            throw ex;
        } catch (WibmoException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
        return retVal;
    }

}
