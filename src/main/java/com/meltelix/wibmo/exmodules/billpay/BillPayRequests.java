/*
 * Runs retail recharge requests through the Retrofit service from ServiceProvider and turns each
 * outcome into a response object or an exception. Every method calls Call.execute, which blocks
 * the calling thread until the reply arrives. Network IOExceptions are rethrown as they are, and a
 * non-2xx status goes to WibmoApi.throwResponseError. Other failures become a WibmoException with
 * the localized generic error text, and an unreadable or null body becomes an IOException.
 * pingServer instead reports the status as a boolean.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RecentTransaction;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeHistoryGenericResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeHistoryResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeStatusResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.ValidateConsumerResponse;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoException;
import com.telrovan.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class BillPayRequests {

    /**
     * Forwards data to the validateConsumer endpoint unchanged; no keys are added here, so the
     * caller supplies every field.
     */
    public static ValidateConsumerResponse validateConsumer2(Context context, Map<String, String> data) throws Exception {
        Call<ValidateConsumerResponse> call = ServiceProvider.retailRechargeService().validateConsumer(data);
        Response<ValidateConsumerResponse> response = null;
        try {
            response = call.execute();
            if(!response.isSuccessful()) {
                // This sits inside the try, so anything it throws other than an IOException is
                // caught below and replaced by the generic WibmoException; the return null runs
                // only if it returns normally.
                WibmoApi.throwResponseError(response);
                return null;
            }
        } catch (IOException e) {
            throw e;
        } catch(Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
        ValidateConsumerResponse result;
        // The body is read in a separate try so that a failure converting it is reported as a
        // bad-response IOException, not as the generic error.
        try {
            result = response.body();
        } catch (Exception e) {
            throw new IOException("Bad response from server! " + e);
        }
        // A 2xx reply with no body is treated as a failed request rather than handed back as null.
        if(result == null) {
            throw new IOException("null reply!");
        }
        return result;
    }

    /**
     * Calls the dummy endpoint only to learn whether the server answers with a 2xx status; a 4xx
     * or 5xx gives false with no exception, while a network failure still throws IOException.
     */
    public static boolean pingServer(Context context) throws Exception {
        Call<Boolean> call = ServiceProvider.retailRechargeService().dummyAPICall();
        Response<Boolean> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw e;
        } catch(Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
        return response.isSuccessful();
    }

    /**
     * Same steps as validateConsumer2, against the recharge endpoint; data again goes through
     * unchanged.
     */
    public static RechargeResponse recharge(Context context, Map<String, String> data) throws Exception {
        Call<RechargeResponse> call = ServiceProvider.retailRechargeService().rechargeAPI(data);
        Response<RechargeResponse> response = null;
        try {
            response = call.execute();
            if(!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return null;
            }
        } catch (IOException e) {
            throw e;
        } catch(Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
        RechargeResponse result;
        try {
            result = response.body();
        } catch (Exception e) {
            throw new IOException("Bad response from server! " + e);
        }
        if(result == null) {
            throw new IOException("null reply!");
        }
        return result;
    }

    /**
     * The status check and the body read share one try here, and WibmoException has its own catch,
     * so a WibmoException raised inside keeps its message instead of being replaced by the generic
     * one.
     */
    public static RechargeStatusResponse rechargeStatus2(Context context, String clientTxnId) throws Exception {
        RechargeStatusResponse result = null;
        Call<RechargeStatusResponse> call = ServiceProvider.retailRechargeService().rechargeStatus(clientTxnId);
        Response<RechargeStatusResponse> response = null;
        try {
            response = call.execute();
            if(!response.isSuccessful()) {
                // No return follows: if throwResponseError returns normally, result is still null
                // and null is returned.
                WibmoApi.throwResponseError(response);
            } else {
                result = response.body();
                if(result == null) {
                    throw new IOException("null reply!");
                }
            }
        } catch(IOException e) {
            throw e;
        } catch(WibmoException e) {
            throw e;
        } catch(Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
        return result;
    }

    public static RechargeHistoryGenericResponse rechargeHistory2(Context context, String serviceName) throws Exception {
        // Request fields come from the session; customerMobileNumber and programId are added only
        // when present, so a minimal request carries just services.
        Map<String, String> data = new HashMap<>(4);
        if (UserSession.getDefaultMobile(context) != null) {
            data.put("customerMobileNumber", UserSession.getDefaultMobile(context));
        }
        data.put("services", serviceName);
        if (UserSession.getProgramIdValue() != null) {
            data.put("programId", UserSession.getProgramIdValue());
        }

        RechargeHistoryGenericResponse result = null;
        // A null serviceName fails here with NullPointerException, outside any try, before a
        // request is made.
        if(serviceName.equals("all")) {
            // Only the "all" request is capped at six records; a per-service request sends no
            // recordCount.
            data.put("recordCount", "6");
            Call<RechargeHistoryGenericResponse> call = ServiceProvider.retailRechargeService().rechargeHistory(data);
            Response<RechargeHistoryGenericResponse> response = null;
            try {
                response = call.execute();
                if (!response.isSuccessful()) {
                    WibmoApi.throwResponseError(response);
                    return null;
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
            }
            try {
                result = response.body();
            } catch (Exception e) {
                throw new IOException("Bad response from server! " + e);
            }
            if (result == null) {
                throw new IOException("null reply!");
            }
        } else {
            // Per-service history arrives as RechargeHistoryResponse and is copied into the
            // generic type below.
            Call<RechargeHistoryResponse> call = ServiceProvider.retailRechargeService().rechargeHistoryWithService(data);
            Response<RechargeHistoryResponse> response = null;
            try {
                response = call.execute();
                if (!response.isSuccessful()) {
                    WibmoApi.throwResponseError(response);
                    return null;
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
            }
            RechargeHistoryResponse historyResponse = null;
            try {
                historyResponse = response.body();
                // Response code "201" yields a null result rather than an exception, so callers
                // get null for it.
                if (historyResponse.getResponseCode().equals("201")) {
                    result = null;
                } else {
                    result = new RechargeHistoryGenericResponse();
                    result.setResponseCode(historyResponse.getResponseCode());
                    result.setResponseMessage(historyResponse.getResponseMessage());
                    // Only the first RecentTransaction's details are kept, so a list of two yields
                    // the details of index 0. A null body, a null response code, or a missing or
                    // empty list throws inside this try and leaves as the bad-response
                    // IOException.
                    RecentTransaction recentTransaction = historyResponse.getRecentTransaction().get(0);
                    result.setRecentTransaction(recentTransaction.getTransactionDetails());
                }
            } catch (Exception e) {
                throw new IOException("Bad response from server! " + e);
            }
        }
        return result;
    }
}
