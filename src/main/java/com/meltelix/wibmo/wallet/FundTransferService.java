/*
 * Wraps the backend's fund-destination and money-transfer endpoints as static, blocking calls for
 * the signed-in user. Each call is scoped by the session's lowercase country code and program id.
 * Every method except refreshFundDestinationGroups also sends the user id and auth token. A
 * non-success HTTP response goes to WibmoApi.throwResponseError. WibmoException and
 * WibmoAuthExpiredException pass through unchanged, and any other exception thrown inside a
 * method's try becomes a WibmoException with the generic retry message. Each call runs
 * synchronously on the calling thread through Retrofit's execute.
 */
package com.meltelix.wibmo.wallet;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.BankTransferTxnStatus;
import com.meltelix.wibmo.backend.pojo.DFGroupTypeV2;
import com.meltelix.wibmo.backend.pojo.DestinationOfFundsInput;
import com.meltelix.wibmo.backend.pojo.SendMoneyRequest;
import com.meltelix.wibmo.backend.pojo.SendMoneyToBankRequest;
import com.meltelix.wibmo.backend.pojo.UserSendFundResponse;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.SendMoneyReqV2;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.telrovan.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public final class FundTransferService {

	/**
	 * Fetches the user's fund destination groups and parses them.
	 * 
	 * @param mContext
	 *            Must supply a non-null context.
	 * @return true if groups were received and parsed
	 */
	public static boolean refreshFundDestinationGroups(Context mContext)
			throws Exception {

		new StringBuilder().append("getFundDestinationGrops for userID: ")
				.append(UserSession.getUserId());

		// The call is built outside the try, so a failure while reading the session or lowercasing
		// the country code propagates as-is rather than becoming the generic WibmoException.
		Call<List<DFGroupTypeV2>> call = ServiceProvider.fundsService()
				.getDFGroupType(UserSession.getCountryCode(mContext)
						.toLowerCase(), UserSession.getProgramIdValue());

		try {
			Response<List<DFGroupTypeV2>> response = call.execute();
			if (!response.isSuccessful()) {
				WibmoApi.throwResponseError(response);
			} else {
				// A null body means false, while an empty list still goes to parseResponse and
				// yields true.
				List<DFGroupTypeV2> list = response.body();
				if (list == null) {
					return false;
				}
				// The received groups are handed to DFGroupType with the context; this method
				// keeps no copy of them.
				DFGroupType.parseResponse(mContext, list);
				return true;
			}
		} catch (WibmoAuthExpiredException e) {
			throw e;
		} catch (WibmoException e) {
			throw e;
		} catch (Exception e) {
			throw new WibmoException(
					mContext.getString(R.string.error_generic_try_after_st));
		}
		// Reached only if throwResponseError returns without throwing.
		return false;
	}

	/**
	 * @param mContext
	 *            Must supply a non-null context.
	 */
	public static SendMoneyRes sendMoney(Context mContext, SendMoneyReqV2 req)
			throws Exception {

		try {
			// Builds a fresh backend request from the caller's SendMoneyReqV2 and leaves req
			// itself unchanged.
			SendMoneyRequest request = new SendMoneyRequest();
			request.setPcAccountNumber(UserSession.getPcAccountNumber2());
			request.setDestinationOfFundId(req.getDfGpId());
			// Only the exact string "true" sets the flag, so null, "TRUE" or "yes" all give false,
			// and calling equals on the literal avoids a NullPointerException when the value is
			// null.
			request.setNewDestinationOfFund("true".equals(req
					.getNewSourceFund()));
			request.setDestinationOfFundAliasName(req
					.getDestinationOfFundAliasName());
			request.setSaveUserDF(req.isSaveToFav());
			request.setLastAction(10);
			// SIM, device, client and GPS data come from DeviceInfo2 at send time, not from req.
			request.setSimAndDeviceData(DeviceInfo2
					.getSimAndDeviceData(mContext));
			request.setClientInfo(DeviceInfo2.getClientInfo(mContext));
			request.setGpsInfo(DeviceInfo2.getGpsInfo(mContext));
			request.setResWibmoAcNum(req.getResWibmoAcNum());

			List<DestinationOfFundsInput> list = new ArrayList<DestinationOfFundsInput>();

			// The contact input is added only when a group id is set, and it is the first entry in
			// the list. "DFT_EMAIL" sends the email as EMAIL, and any other non-null id, for
			// example "DFT_MOBILE", sends the mobile number as MOBILE. With a null id the list
			// starts at RCP_NAME.
			if (req.getDfGpId() != null) {
				DestinationOfFundsInput destinationOfFundsInput = new DestinationOfFundsInput();
				if (req.getDfGpId().equals("DFT_EMAIL")) {
					destinationOfFundsInput.setId("EMAIL");
					destinationOfFundsInput.setInputValue(req.getEmail());
				} else {
					destinationOfFundsInput.setId("MOBILE");
					destinationOfFundsInput.setInputValue(req.getMobile());
				}
				list.add(destinationOfFundsInput);
			}

			// The remaining inputs are always appended in a fixed order after the optional contact
			// entry, with the caller's values passed through even when null.
			DestinationOfFundsInput destinationOfFundsInput = new DestinationOfFundsInput();
			destinationOfFundsInput.setId("RCP_NAME");
			destinationOfFundsInput.setInputValue(req.getRecName());
			list.add(destinationOfFundsInput);

			DestinationOfFundsInput input2 = new DestinationOfFundsInput();
			input2.setId("AMOUNT");
			input2.setInputValue(req.getAmount());
			list.add(input2);

			DestinationOfFundsInput input3 = new DestinationOfFundsInput();
			input3.setId("GIFT_OR_CASH");
			input3.setInputValue(req.getGiftOrCash());
			list.add(input3);

			DestinationOfFundsInput input4 = new DestinationOfFundsInput();
			input4.setId("TRANSFER_DESCRIPTION");
			input4.setInputValue(req.getTransactionDescription());
			list.add(input4);

			DestinationOfFundsInput input5 = new DestinationOfFundsInput();
			input5.setId("TRANSFER_DESCRIPTION");
			input5.setInputValue(req.getTransactionDescription());
			list.add(input5);

			// The backend request takes the inputs as an array, so the list order becomes the
			// array order.
			request.setInputs(list.toArray(new DestinationOfFundsInput[0]));

			Call<UserSendFundResponse> call = ServiceProvider.outflowService()
					.sendFund(
							UserSession.getCountryCode(mContext).toLowerCase(),
							UserSession.getProgramIdValue(), request,
							UserSession.getUserId(),
							UserSession.getAuthToken());

			Response<UserSendFundResponse> fundResponse = call.execute();
			new StringBuilder().append("isSuccessful: ").append(
					fundResponse.isSuccessful());
			// Whatever throwResponseError throws is handled by the catch clauses below.
			if (!fundResponse.isSuccessful()) {
				WibmoApi.throwResponseError(fundResponse);
			} else {
				UserSendFundResponse response = fundResponse.body();
				// A successful response with no body gives null, so callers must handle a null
				// result as well as exceptions.
				if (response == null) {
					return null;
				}
				SendMoneyRes retVal = new SendMoneyRes();
				// The group id is echoed from the request, not read from the server response.
				retVal.setDfGpId(req.getDfGpId());
				retVal.setAction(response.getAction());

				// Transfer details are optional; without them the result carries only the group
				// id, the action and the display messages.
				if (response.getFundTransferDetails() != null) {
					retVal.setAliasName(response.getFundTransferDetails()
							.getAliasName());
					retVal.setAmount(response.getFundTransferDetails()
							.getAmount());
					retVal.setDate(response.getFundTransferDetails().getDate());
					retVal.setFundType(response.getFundTransferDetails()
							.getFundType());
					retVal.setRef(response.getFundTransferDetails()
							.getReferenceNumber());
					new StringBuilder().append("Txn ID: ").append(
							retVal.getRef());
					retVal.setSentTo(response.getFundTransferDetails()
							.getMoneySentTo());
					retVal.setTransferDesc(response.getFundTransferDetails()
							.getTransactionDescription());
					retVal.setHeaderMessage(response.getFundTransferDetails()
							.getHeaderMessage());
				}

				// Display messages are copied whether or not transfer details were present.
				retVal.setKeyValueMap(response.getDisplayMessages());
				return retVal;
			}
		} catch (WibmoException e) {
			throw e;
		} catch (WibmoAuthExpiredException e) {
			throw e;
		} catch (Exception e) {
			throw new WibmoException(
					mContext.getString(R.string.error_generic_try_after_st));
		}
		// Reached only if throwResponseError returns without throwing.
		return null;
	}

	/**
	 * Sends money to a bank account; the result's DF group id is
	 * "bank account".
	 * 
	 * @param mContext
	 *            Must supply a non-null context.
	 */

	public static SendMoneyRes sendMoneyToBank(Context mContext,
			SendMoneyToBankRequest req) throws Exception {

		try {
			// Unlike sendMoney, this fills the account number and device data into the caller's
			// own request object, so req keeps these values after the call.
			req.setPcAccountNumber(UserSession.getPcAccountNumber2());

			req.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(mContext));
			req.setClientInfo(DeviceInfo2.getClientInfo(mContext));
			req.setGpsInfo(DeviceInfo2.getGpsInfo(mContext));

			Call<UserSendFundResponse> call = ServiceProvider.outflowService()
					.sendFundToBankAccount(
							UserSession.getCountryCode(mContext).toLowerCase(),
							UserSession.getProgramIdValue(), req,
							UserSession.getUserId(),
							UserSession.getAuthToken());

			Response<UserSendFundResponse> fundResponse = call.execute();
			new StringBuilder().append("isSuccessful: ").append(
					fundResponse.isSuccessful());
			if (!fundResponse.isSuccessful()) {
				WibmoApi.throwResponseError(fundResponse);
			} else {
				UserSendFundResponse response = fundResponse.body();
				if (response == null) {
					return null;
				}
				SendMoneyRes retVal = new SendMoneyRes();
				// Bank transfers get the fixed label "bank account" as their group id, because the
				// request type carries none.
				retVal.setDfGpId("bank account");
				retVal.setAction(response.getAction());

				// The result is mapped from the response exactly as in sendMoney.
				if (response.getFundTransferDetails() != null) {
					retVal.setAliasName(response.getFundTransferDetails()
							.getAliasName());
					retVal.setAmount(response.getFundTransferDetails()
							.getAmount());
					retVal.setDate(response.getFundTransferDetails().getDate());
					retVal.setFundType(response.getFundTransferDetails()
							.getFundType());
					retVal.setRef(response.getFundTransferDetails()
							.getReferenceNumber());
					new StringBuilder().append("Txn ID: ").append(
							retVal.getRef());
					retVal.setSentTo(response.getFundTransferDetails()
							.getMoneySentTo());
					retVal.setTransferDesc(response.getFundTransferDetails()
							.getTransactionDescription());
					retVal.setHeaderMessage(response.getFundTransferDetails()
							.getHeaderMessage());
				}

				retVal.setKeyValueMap(response.getDisplayMessages());
				return retVal;
			}
		} catch (WibmoException e) {
			throw e;
		} catch (WibmoAuthExpiredException e) {
			throw e;
		} catch (Exception e) {
			throw new WibmoException(
					mContext.getString(R.string.error_generic_try_after_st));
		}
		return null;

	}

	public static BankTransferTxnStatus getBankTransferTxnStatus(
			Context mContext, SendMoneyToBankRequest request) throws Exception {

		try {
			// The caller's request is mutated with the account number and fresh device data before
			// the status query, as in sendMoneyToBank.
			request.setPcAccountNumber(UserSession.getPcAccountNumber2());

			request.setSimAndDeviceData(DeviceInfo2
					.getSimAndDeviceData(mContext));
			request.setClientInfo(DeviceInfo2.getClientInfo(mContext));
			request.setGpsInfo(DeviceInfo2.getGpsInfo(mContext));

			Call<BankTransferTxnStatus> call = ServiceProvider
					.outflowService()
					.sendFundToBankAccountStatus(
							UserSession.getCountryCode(mContext).toLowerCase(),
							UserSession.getProgramIdValue(), request,
							UserSession.getUserId(),
							UserSession.getAuthToken());

			Response<BankTransferTxnStatus> bankTransferTxnStatusResponse = call
					.execute();
			new StringBuilder().append("isSuccessful: ").append(
					bankTransferTxnStatusResponse.isSuccessful());
			if (!bankTransferTxnStatusResponse.isSuccessful()) {
				WibmoApi.throwResponseError(bankTransferTxnStatusResponse);
			} else {
				BankTransferTxnStatus response = bankTransferTxnStatusResponse
						.body();
				if (response == null) {
					return null;
				}
				// The backend status object is returned directly, with no mapping into
				// SendMoneyRes.
				return response;

			}
		} catch (WibmoException e) {
			throw e;
		} catch (WibmoAuthExpiredException e) {
			throw e;
		} catch (Exception e) {
			throw new WibmoException(
					mContext.getString(R.string.error_generic_try_after_st));
		}
		return null;
	}

}
