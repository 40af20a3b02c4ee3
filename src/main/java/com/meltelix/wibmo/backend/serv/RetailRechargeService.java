/*
 * Declares Retrofit calls to retail recharge endpoints split across two roots: a core API for
 * ping, consumer validation and recharge, and a data API for history and status. No path
 * placeholders are used, so every input travels as a form field or a query parameter.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeHistoryGenericResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeHistoryResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeStatusResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.ValidateConsumerResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface RetailRechargeService {

	/**
	 * Takes no parameters, and the configured converter turns the reply into a Boolean.
	 */
	@GET("RetailCoreServiceAPI/v2/ping?")
	Call<Boolean> dummyAPICall();
	
	@FormUrlEncoded
	@POST("RetailCoreServiceAPI/v2/validateConsumer?")
	Call<ValidateConsumerResponse> validateConsumer(@FieldMap Map<String, String> fields) ;
	
	@FormUrlEncoded
	@POST("RetailCoreServiceAPI/v2/recharge?")
	Call<RechargeResponse> rechargeAPI(@FieldMap Map<String, String> fields) ;
	
	/**
	 * Both history methods hit the same URL with query parameters and differ only in the response
	 * type the body is parsed into.
	 */
	@GET("RetailDataServiceAPI/v2/getRecentTransactions?")
	Call<RechargeHistoryGenericResponse> rechargeHistory(@QueryMap Map<String, String> fields) ;
	
	@GET("RetailDataServiceAPI/v2/getRecentTransactions?")
	Call<RechargeHistoryResponse> rechargeHistoryWithService(@QueryMap Map<String, String> fields) ;
	
	/**
	 * Sends exactly one form field, transactionReferenceNumber, taken from the argument.
	 */
	@FormUrlEncoded
	@POST("RetailDataServiceAPI/v2/getRechargeStatus?")
	Call<RechargeStatusResponse> rechargeStatus(
			 @Field("transactionReferenceNumber") String transactionReferenceNumber
			);
}
