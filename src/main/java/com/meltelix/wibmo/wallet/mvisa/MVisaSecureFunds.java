/*
 * Runs the two backend calls of an mVisa QR payment. initSecureFunds turns parsed QR data and the
 * entered amounts into an init request and sends it with the session's country, program, account,
 * user and auth token. It then bundles the returned init request and response with the QR data in
 * an MVisaSecureFundsReqRes. processSecureFunds takes that same holder, after the caller has set
 * its WPay response, sends the payment result and writes the outcome back onto it. Both calls
 * block on the network and turn unexpected failures into a WibmoException with a generic message.
 */
package com.meltelix.wibmo.wallet.mvisa;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.MvisaInitRequest;
import com.meltelix.wibmo.backend.pojo.MvisaInitResponse;
import com.meltelix.wibmo.backend.pojo.MvisaProcessRequest;
import com.meltelix.wibmo.backend.pojo.MvisaProcessResponse;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.pojo.MVisaSecureFundsReqRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.InAppUtil;
import com.meltelix.wibmo.util.AnalyticalUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Initiates and completes mVisa QR payments through the backend.
 */

public class MVisaSecureFunds {
    private static final String TAG = MVisaSecureFunds.class.getSimpleName();

    /**
     * Builds a bare CardNetworkQRData that holds only merchantId and the QR type, the latter kept
     * in merchantName. Because checksum stays null, initSecureFunds sends none of the QR merchant
     * details.
     */
    public static MVisaSecureFundsReqRes requestSecureFunds(Context context, double transaction_amount, double tip_amount,
                                                            String merchantId, String qrMerchantType) throws Exception {
        CardNetworkQRData cardNetworkQRData = new CardNetworkQRData();
        cardNetworkQRData.merchantId = merchantId;
        cardNetworkQRData.merchantName = qrMerchantType;
        return initSecureFunds(context, transaction_amount, tip_amount, cardNetworkQRData);
    }

    /**
     * Formats a major-unit amount with at most two decimals and no grouping. For example, 12.5
     * gives "12.5" and 100.0 gives "100". The decimal separator is a point under every locale, so
     * the amount screen reads the text back.
     */
    public static String formatAmount(double amount) {
        DecimalFormat df = new DecimalFormat("######.##", DecimalFormatSymbols.getInstance(Locale.US));
        String amt = df.format(amount);
        return amt;
    }

    /**
     * Uses the same pattern as formatAmount but takes minor units and divides by 100 first. For
     * example, 1250 becomes 12.5 and gives "12.5", and 100 gives "1".
     */
    public static String formatMinorAmount(long amount) {
        DecimalFormat df = new DecimalFormat("######.##", DecimalFormatSymbols.getInstance(Locale.US));
        String amt = df.format(amount / 100D);    //Converting to major units
        return amt;
    }

    public static MVisaSecureFundsReqRes initSecureFunds(Context context, double transaction_amount, double tip_amount,
                                                         CardNetworkQRData cardNetworkQRData) throws Exception {
        // The entered amount is written into the caller's CardNetworkQRData, in its latitude
        // field, and replaces any parsed value there. The request reads it from that field, and it
        // travels back in the returned holder.
        cardNetworkQRData.latitude = transaction_amount;
        // terminalId holds tag 53 or compact tag 5 from the parser. When it is absent,
        // UserSession.getNumericCurrencyCode() is used instead.
        String transactionCurrencyCode = cardNetworkQRData.terminalId != null ? cardNetworkQRData.terminalId : UserSession.getNumericCurrencyCode();

        MvisaInitRequest mvisaInitRequest;

        try {
            mvisaInitRequest = new MvisaInitRequest();
            mvisaInitRequest.setMerchantId(cardNetworkQRData.merchantId);
            mvisaInitRequest.setIfscAndAccountNumber(cardNetworkQRData.rawPayload);
            mvisaInitRequest.setQrType(cardNetworkQRData.merchantName);
            mvisaInitRequest.setTransactionAmount(cardNetworkQRData.latitude);
            mvisaInitRequest.setTransactionCurrencyCode(transactionCurrencyCode);
            // This block is skipped for the bare object from requestSecureFunds. A parsed QR
            // always has the full scanned text here.
            if (cardNetworkQRData.checksum != null) {
                mvisaInitRequest.setQrCode(cardNetworkQRData.checksum);
                mvisaInitRequest.setQrVersion(cardNetworkQRData.transactionId);
                mvisaInitRequest.setMerchantCityName(cardNetworkQRData.currencyCode);
                mvisaInitRequest.setMerchantCountryCode(cardNetworkQRData.postalCode);
                mvisaInitRequest.setMerchantCategoryCode(cardNetworkQRData.merchantCategory);
                mvisaInitRequest.setMerchantPostalCode(cardNetworkQRData.countryCode);
                mvisaInitRequest.setMerchantName(cardNetworkQRData.merchantCity);
            }
            mvisaInitRequest.setPrimaryId(cardNetworkQRData.billNumber);
            mvisaInitRequest.setPrimaryIdTag(cardNetworkQRData.subMerchantId);
            mvisaInitRequest.setSecondaryId(cardNetworkQRData.referenceLabel);
            mvisaInitRequest.setSecondaryIdTag(cardNetworkQRData.subMerchantName);
            // Fee fields are sent only when the QR carried tag 55, or compact tag 9; otherwise the
            // request does not set them.
            if (cardNetworkQRData.referenceValue != null) {
                mvisaInitRequest.setTipAndFeeIndicator(cardNetworkQRData.referenceValue);
                mvisaInitRequest.setConvenienceFeeAmount(cardNetworkQRData.amount);
                mvisaInitRequest.setConvenienceFeePercentage(cardNetworkQRData.tipAmount);
            }
            mvisaInitRequest.setTransactionDesc("NA");
            mvisaInitRequest.setTipCalculatedAmount(tip_amount);
            mvisaInitRequest.setDeviceInfo(InAppUtil.makeDeviceInfo(context, "2.0.6"));
            mvisaInitRequest.getDeviceInfo().setWibmoAppVersion(ServiceApiClient.getAppVersionName(context));

            // execute() runs the Retrofit call synchronously on the calling thread, so this method
            // must not be called on Android's main thread. The user id and auth token are read
            // from UserSession at call time.
            Call<MvisaInitResponse> qrrequest = ServiceProvider.mVisaService().init(
                    UserSession.getCountryCode(context).toLowerCase(),
                    UserSession.getProgramIdValue(),
                    UserSession.getPcAccountNumber2(),
                    mvisaInitRequest, UserSession.getUserId(), UserSession.getAuthToken());
            Response<MvisaInitResponse> response = qrrequest.execute();
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                // This return is reached only if throwResponseError returns instead of throwing.
                return null;
            }

            MvisaInitResponse mvisaInitResponse = response.body();
            if (mvisaInitResponse == null)
                throw new IOException("mvisaInitResponse was null!");
            // Only the result code "000" counts as success. Any other code raises a WibmoException
            // that carries the server's description, and the catch below passes it through
            // unchanged.
            if (!"000".equals(mvisaInitResponse.getResCode()))
                throw new WibmoException(mvisaInitResponse.getResDesc());

            if (mvisaInitResponse.getMpToken() != null && !mvisaInitResponse.getMpToken().isEmpty())
                AnalyticalUtil.setmToken(mvisaInitResponse.getMpToken());

            // When linked cards are disabled in resources, both copies of the transaction info are
            // limited to the single payment type "w.ds.pt.card_wallet", replacing what the server
            // sent.
            if (!context.getResources().getBoolean(R.bool.enable_mvisa_for_linked_cards)) {
                mvisaInitResponse.getInitRequest().getTransactionInfo().setSupportedPaymentType(new String[]{"w.ds.pt.card_wallet"});
                mvisaInitResponse.getInitResponse().getTransactionInfo().setSupportedPaymentType(new String[]{"w.ds.pt.card_wallet"});
            }

            MVisaSecureFundsReqRes mVisaSecureFundsReqRes = new MVisaSecureFundsReqRes();
            mVisaSecureFundsReqRes.setWPayInitRequest(mvisaInitResponse.getInitRequest());
            mVisaSecureFundsReqRes.setWPayInitResponse(mvisaInitResponse.getInitResponse());
            mVisaSecureFundsReqRes.setMvisaQRData(cardNetworkQRData);
            return mVisaSecureFundsReqRes;

        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception is replaced by a WibmoException with a localized generic
            // message, and the original exception is not kept. This includes the IOException for
            // an empty body and a NullPointerException from a missing response part.
            String msg = context.getString(com.telrovan.R.string.error_generic_try_after_st);
            throw new WibmoException(msg);
        }
    }

    /**
     * Expects a holder from initSecureFunds whose WPay response has been set. That response
     * supplies the result code, description, transaction id, hash and pickup code that are
     * forwarded to the backend.
     */
    public static MVisaSecureFundsReqRes processSecureFunds(Context context, MVisaSecureFundsReqRes mVisaSecureFundsReqRes) throws Exception {

        MvisaProcessRequest mvisaProcessRequest;

        try {
            // These IllegalArgumentExceptions are thrown inside the try, so the caller sees them
            // as the generic WibmoException from the last catch.
            if (mVisaSecureFundsReqRes.getMvisaQRData() == null)
                throw new IllegalArgumentException("MerchantId[getMvisaQRData] not passed!");
            if (mVisaSecureFundsReqRes.getMvisaQRData().merchantId == null)
                throw new IllegalArgumentException("MerchantId not passed!");
            mvisaProcessRequest = new MvisaProcessRequest();
            mvisaProcessRequest.setMerchantId(mVisaSecureFundsReqRes.getMvisaQRData().merchantId);
            mvisaProcessRequest.setQrType(mVisaSecureFundsReqRes.getMvisaQRData().merchantName);
            // A null getWPayResponse() fails here with a NullPointerException, which also ends up
            // as the generic WibmoException.
            mvisaProcessRequest.setResCode(mVisaSecureFundsReqRes.getWPayResponse().getResCode());
            mvisaProcessRequest.setResDesc(mVisaSecureFundsReqRes.getWPayResponse().getResDesc());
            mvisaProcessRequest.setWibmoTxnId(mVisaSecureFundsReqRes.getWPayResponse().getWibmoTxnId());
            mvisaProcessRequest.setMsgHash(mVisaSecureFundsReqRes.getWPayResponse().getMsgHash());
            mvisaProcessRequest.setDataPickUpCode(mVisaSecureFundsReqRes.getWPayResponse().getDataPickUpCode());
            mvisaProcessRequest.setDeviceInfo(InAppUtil.makeDeviceInfo(context, "2.0.6"));
            mvisaProcessRequest.getDeviceInfo().setWibmoAppVersion(ServiceApiClient.getAppVersionName(context));

            Call<MvisaProcessResponse> qrrequest = ServiceProvider.mVisaService().process(
                    UserSession.getCountryCode(context).toLowerCase(),
                    UserSession.getProgramIdValue(),
                    UserSession.getPcAccountNumber2(),
                    mvisaProcessRequest, UserSession.getUserId(), UserSession.getAuthToken());
            Response<MvisaProcessResponse> response = qrrequest.execute();

            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return null;
            }

            MvisaProcessResponse mvisaProcessResponse = response.body();
            if (mvisaProcessResponse == null)
                throw new IOException("mvisaProcessResponse was null!");

            // Unlike initSecureFunds, this method does not check the result code; it copies the
            // code for the caller to inspect. The holder passed in is updated and returned, so the
            // caller's reference already carries the outcome.
            mVisaSecureFundsReqRes.setResCode(mvisaProcessResponse.getResCode());
            mVisaSecureFundsReqRes.setResDesc(mvisaProcessResponse.getResDesc());
            mVisaSecureFundsReqRes.setMerchantTxnId(mvisaProcessResponse.getMerchantTxnId());
            mVisaSecureFundsReqRes.setMerchantName(mvisaProcessResponse.getMerchantName());
            mVisaSecureFundsReqRes.setTxnAmount(mvisaProcessResponse.getTxnAmount());
            mVisaSecureFundsReqRes.setTxnAmountFormatted(mvisaProcessResponse.getTxnAmountFormatted());
            mVisaSecureFundsReqRes.setTxnDesc(mvisaProcessResponse.getTxnDesc());
            mVisaSecureFundsReqRes.setPcIapTxnId(mvisaProcessResponse.getWibmoTxnId());
            mVisaSecureFundsReqRes.setTxnTime(UiUtils.formatDate(mvisaProcessResponse.getTxnTime()));
            return mVisaSecureFundsReqRes;

        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            String msg = context.getString(com.telrovan.R.string.error_generic_try_after_st);
            throw new WibmoException(msg);
        }
    }

}
