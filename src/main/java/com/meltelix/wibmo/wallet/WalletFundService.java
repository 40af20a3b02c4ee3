/*
 * Wraps the Retrofit funds and inflow services for three tasks: loading fund group types, adding
 * money to the wallet, and claiming a pending fund. Each request is built from UserSession values
 * (the lower-cased country code, program id, user id and auth token). Money-moving requests also
 * carry device, client and GPS data from DeviceInfo2. Every call runs synchronously through
 * execute, which blocks the calling thread. Non-2xx replies go to WibmoApi.throwResponseError.
 * WibmoException and WibmoAuthExpiredException pass through unchanged, while any other exception
 * is replaced by a WibmoException carrying the generic try-again string resource, so its own
 * message is lost. Add-money replies are mapped onto LoadMoneyRes according to their action code.
 */
package com.meltelix.wibmo.wallet;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.ClaimFundRequest;
import com.meltelix.wibmo.backend.pojo.FundsInput;
import com.meltelix.wibmo.backend.pojo.LoadFundRequest;
import com.meltelix.wibmo.backend.pojo.SFGroupTypeV2;
import com.meltelix.wibmo.backend.pojo.UnclaimedFund;
import com.meltelix.wibmo.backend.pojo.UserAddFundsResponse;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.LoadMoneyReqV2;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.meltelix.wibmo.core.pojo.UnClaimedFunds;
import com.telrovan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class WalletFundService {

    /**
     * Returns true after handing the group list to SFGroupType.parseResponse, and false when the
     * reply body is null. The false after throwResponseError is reached only if that call returns
     * instead of throwing.
     */
    public static boolean fetchFundDestinationGroups(Context ctx) throws Exception {
        new StringBuilder("getFundDestinationGrops for userID: ").append(UserSession.getUserId());
        Call<List<SFGroupTypeV2>> fundApi = ServiceProvider.fundsService()
                .getSFGroupType(UserSession.getCountryCode(ctx).toLowerCase(), UserSession.getProgramIdValue());
        try {
            Response<List<SFGroupTypeV2>> r = fundApi.execute();
            if(!r.isSuccessful()) {
                WibmoApi.throwResponseError(r);
                return false;
            }
            else {
                List<SFGroupTypeV2> groups = r.body();
                if(groups==null) {
                    return false;
                }
                SFGroupType.parseResponse(ctx, groups);
                return true;
            }
        }
        catch(WibmoAuthExpiredException e) {
            throw e;
        }
        catch(WibmoException e) {
            throw e;
        }
        catch(Exception ex) {
            // Any other failure, including an IOException from execute or a runtime error while
            // parsing, is reported with the generic localized message.
            throw new WibmoException(ctx.getString(R.string.error_generic_try_after_st));
        }
    }

    /**
     * Adds money using the typed card fields in l. A non-null userSFId selects an already saved
     * user source. A null userSFId marks the source as new and asks for it to be saved. The result
     * is null when the reply body is empty, or when a non-2xx reply reaches throwResponseError and
     * that call returns.
     */
    public static LoadMoneyRes loadMoney(Context ctx, String userSFId, String sfId, LoadMoneyReqV2 l) throws Exception {
        new StringBuilder("loadMoney for userID: ").append(UserSession.getUserId());

        try {

            LoadFundRequest req = new LoadFundRequest();
            req.setPcAccountNumber(UserSession.getPcAccountNumber2());
            req.setSourceOfFundId(sfId);
            if(userSFId!=null) {
                req.setUserSourceOfFundId(userSFId);
                req.setNewSourceOfFund(false);
            }
            else {
                req.setNewSourceOfFund(true);
                req.setSaveUserSF(true);
            }
            req.setSourceOfFundAliasName(l.getAlias());
            req.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(ctx));
            req.setClientInfo(DeviceInfo2.getClientInfo(ctx));
            req.setGpsInfo(DeviceInfo2.getGpsInfo(ctx));
            // Only non-null card fields are sent, each as a FundsInput with a fixed id, and AMOUNT
            // is always added last. For example, a saved card with just a CVV2 and an amount
            // yields the inputs [CVV2, AMOUNT].
            List<FundsInput> fundInputList = new ArrayList<FundsInput>();
            if(l.getPan()!=null) {
                FundsInput panIn = new FundsInput();
                panIn.setId("PAN");
                panIn.setInputValue(l.getPan());
                fundInputList.add(panIn);
            }
            if(l.getExpiry()!=null) {
                FundsInput expIn = new FundsInput();
                expIn.setId("EXPIRY_YYYYMM");
                expIn.setInputValue(l.getExpiry());
                fundInputList.add(expIn);
            }
            if(l.getChName()!=null) {
                FundsInput chName = new FundsInput();
                chName.setId("CH_NAME");
                chName.setInputValue(l.getChName());
                fundInputList.add(chName);
            }
            if(l.getCvv2()!=null) {
                FundsInput cvv2In = new FundsInput();
                cvv2In.setId("CVV2");
                cvv2In.setInputValue(l.getCvv2());
                fundInputList.add(cvv2In);
            }

            FundsInput amtIn = new FundsInput();
            amtIn.setId("AMOUNT");
            amtIn.setInputValue(l.getAmount());
            fundInputList.add(amtIn);
            req.setInputs(fundInputList.toArray(new FundsInput[0]));

            Call<UserAddFundsResponse> fundApi = ServiceProvider.inflowService()
                    .loadFund(UserSession.getCountryCode(ctx).toLowerCase(), UserSession.getProgramIdValue(), req, UserSession.getUserId(), UserSession.getAuthToken());
            LoadMoneyRes res = null;

            Response<UserAddFundsResponse> r = fundApi.execute();
            new StringBuilder("isSuccessful: ").append(r.isSuccessful());
            if(!r.isSuccessful()) {
                WibmoApi.throwResponseError(r);
            }
            else {
                UserAddFundsResponse uar = r.body();
                if(uar==null) {
                    return null;
                }
                res = new LoadMoneyRes();
                res.setAction(uar.getAction());
                Map<String, String> hMap = uar.getDisplayMessages();
                res.setKeyValueMap(hMap);

                // Action 2 converts the reply's FundsInputs into the result's input list and skips
                // any that convert to null. A null getFundsInputs here raises a
                // NullPointerException, which surfaces as the generic error.
                if(res.getAction()==2) {
                    List<FundInput> inputList = new ArrayList<FundInput>(uar.getFundsInputs().length);
                    for (int i=0; i<uar.getFundsInputs().length; i++) {
                        FundInput tci = FundInput.loadfromBackendPojo(uar.getFundsInputs()[i]);
                        if(tci!=null) {
                            inputList.add(tci);
                        }
                    }
                    res.setInputList(inputList);
                }
                else if (res.getAction() == 1) {
                    List<FundInput> inputList = new ArrayList<FundInput>();
                    FundInput fi = new FundInput();
                    fi.setType(FundInput.WEB_FORM_EMBEDDED);
                    fi.setLabel(uar.getBrowserPostKeyValuePairs().get("body-text-center"));
                    Map<String, String> extraReq = new HashMap<String, String>();
                    extraReq.putAll(uar.getBrowserPostKeyValuePairs());

                    // For example, pairs {form-action=A, return-url=B, INFLOW_TXN_ID=T, x=1} give
                    // extraReq {x=1, stopUrl=B, formActionUrl=A} and extraRes
                    // {METHOD_IDENTIFIER=null, INFLOW_TXN_ID=T}. Every read comes from the reply's
                    // map, so removing keys from the copy does not affect them.
                    extraReq.put("stopUrl", uar.getBrowserPostKeyValuePairs().get("return-url"));
                    extraReq.put("formActionUrl", uar.getBrowserPostKeyValuePairs().get("form-action"));
                    extraReq.remove("body-text-center");
                    extraReq.remove("return-url");
                    extraReq.remove("form-action");
                    extraReq.remove("METHOD_IDENTIFIER");
                    extraReq.remove("INFLOW_TXN_ID");

                    fi.setExtraReqData(extraReq);
                    Map<String, String> extraRes = new HashMap<String, String>(2);
                    extraRes.put("METHOD_IDENTIFIER", uar.getBrowserPostKeyValuePairs().get("METHOD_IDENTIFIER"));
                    extraRes.put("INFLOW_TXN_ID", uar.getBrowserPostKeyValuePairs().get("INFLOW_TXN_ID"));
                    fi.setExtraResData(extraRes);
                    inputList.add(fi);
                    res.setInputList(inputList);
                }
                else if (res.getAction() == 15) {
                    // Action 15 ends the call with the server's "Note" display message. Because it
                    // is a WibmoException, it passes the catch below unchanged rather than
                    // becoming the generic error.
                    throw new WibmoException(uar.getDisplayMessages().get("Note"));
                }
                else {
                    // Any other action copies the add-fund details into the result. A null
                    // getAddFundDetails here would surface as the generic error.
                    res.setAliasName(uar.getAddFundDetails().getAliasName());
                    res.setAmount(uar.getAddFundDetails().getAmount());
                    res.setDate(uar.getAddFundDetails().getDate());
                    res.setFundType(uar.getAddFundDetails().getFundType());
                    res.setRef(uar.getAddFundDetails().getReferenceNumber());
                    res.setLoadedFrom(uar.getAddFundDetails().getLoadedFrom());
                    res.setHeaderMessage(uar.getAddFundDetails().getHeaderMessage());
                }
            }

            return res;
        }
        catch(WibmoException e) {
            throw e;
        }
        catch(WibmoAuthExpiredException e) {
            throw e;
        }
        catch(Exception ex) {
            throw new WibmoException(ctx.getString(R.string.error_generic_try_after_st));
        }
    }

    /**
     * Follows the same flow as the typed overload, but every entry of param is sent as an input
     * named by its key, so the caller chooses the ids and values. An "alias" entry also sets the
     * alias name and is still sent as an input as well.
     */
    public static LoadMoneyRes loadMoney(Context ctx, String userSFId, String sfId, Map<String, String> param) throws Exception {
        new StringBuilder("loadMoney for userID: ").append(UserSession.getUserId());

        try {

            LoadFundRequest req = new LoadFundRequest();
            req.setPcAccountNumber(UserSession.getPcAccountNumber2());
            req.setSourceOfFundId(sfId);
            if(userSFId!=null) {
                req.setUserSourceOfFundId(userSFId);
                req.setNewSourceOfFund(false);
            }
            else {
                req.setNewSourceOfFund(true);
                req.setSaveUserSF(true);
            }

            if(param.get("alias")!=null) {
                req.setSourceOfFundAliasName(param.get("alias"));
            }

            req.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(ctx));
            req.setClientInfo(DeviceInfo2.getClientInfo(ctx));
            req.setGpsInfo(DeviceInfo2.getGpsInfo(ctx));
            List<FundsInput> fundInputList = new ArrayList<FundsInput>(param.keySet().size());

            // Inputs follow the map's key iteration order, and the list is pre-sized to the number
            // of keys.
            for(String key: param.keySet()) {
                String val = param.get(key);
                FundsInput input = new FundsInput(key, val);
                fundInputList.add(input);
            }

            req.setInputs(fundInputList.toArray(new FundsInput[0]));

            Call<UserAddFundsResponse> fundApi = ServiceProvider.inflowService()
                    .loadFund(UserSession.getCountryCode(ctx).toLowerCase(), UserSession.getProgramIdValue(), req, UserSession.getUserId(), UserSession.getAuthToken());
            LoadMoneyRes res = null;

            Response<UserAddFundsResponse> r = fundApi.execute();
            new StringBuilder("isSuccessful: ").append(r.isSuccessful());
            if(!r.isSuccessful()) {
                WibmoApi.throwResponseError(r);
            }
            else {
                UserAddFundsResponse uar = r.body();
                if(uar==null) {
                    return null;
                }
                res = new LoadMoneyRes();
                res.setAction(uar.getAction());
                Map<String, String> hMap = uar.getDisplayMessages();
                res.setKeyValueMap(hMap);

                if(res.getAction()==2) {
                    List<FundInput> inputList = new ArrayList<FundInput>(uar.getFundsInputs().length);
                    for (int i=0; i<uar.getFundsInputs().length; i++) {
                        FundInput tci = FundInput.loadfromBackendPojo(uar.getFundsInputs()[i]);
                        if(tci!=null) {
                            inputList.add(tci);
                        }
                    }
                    res.setInputList(inputList);
                }
                else if (res.getAction() == 1) {
                    List<FundInput> inputList = new ArrayList<FundInput>();
                    FundInput fi = new FundInput();
                    fi.setType(FundInput.WEB_FORM_EMBEDDED);
                    fi.setLabel(uar.getBrowserPostKeyValuePairs().get("body-text-center"));
                    Map<String, String> extraReq = new HashMap<String, String>();
                    extraReq.putAll(uar.getBrowserPostKeyValuePairs());

                    extraReq.put("stopUrl", uar.getBrowserPostKeyValuePairs().get("return-url"));
                    extraReq.put("formActionUrl", uar.getBrowserPostKeyValuePairs().get("form-action"));
                    extraReq.remove("body-text-center");
                    extraReq.remove("return-url");
                    extraReq.remove("form-action");
                    extraReq.remove("METHOD_IDENTIFIER");
                    extraReq.remove("INFLOW_TXN_ID");

                    fi.setExtraReqData(extraReq);
                    Map<String, String> extraRes = new HashMap<String, String>(2);
                    extraRes.put("METHOD_IDENTIFIER", uar.getBrowserPostKeyValuePairs().get("METHOD_IDENTIFIER"));
                    extraRes.put("INFLOW_TXN_ID", uar.getBrowserPostKeyValuePairs().get("INFLOW_TXN_ID"));
                    fi.setExtraResData(extraRes);
                    inputList.add(fi);
                    res.setInputList(inputList);
                } else {
                    // This overload has no separate case for action 15. For any action other than
                    // 1 or 2, details are filled only when getAddFundDetails is non-null;
                    // otherwise the result carries just the action and the display messages.
                    if (uar.getAddFundDetails() != null) {
                        res.setAliasName(uar.getAddFundDetails().getAliasName());
                        res.setAmount(uar.getAddFundDetails().getAmount());
                        res.setDate(uar.getAddFundDetails().getDate());
                        res.setFundType(uar.getAddFundDetails().getFundType());
                        res.setRef(uar.getAddFundDetails().getReferenceNumber());
                        res.setLoadedFrom(uar.getAddFundDetails().getLoadedFrom());
                        res.setHeaderMessage(uar.getAddFundDetails().getHeaderMessage());
                    }


                }
            }

            return res;
        }
        catch(WibmoException e) {
            throw e;
        }
        catch(WibmoAuthExpiredException e) {
            throw e;
        }
        catch(Exception ex) {
            throw new WibmoException(ctx.getString(R.string.error_generic_try_after_st));
        }
    }

    /**
     * Claims one unclaimed fund by its transaction id and confirmation code. A non-null resCode in
     * the reply counts as success. In that case the unclaimed list is fetched again and stored in
     * UserSession, and true is returned whatever that refresh yields. A null body or a null
     * resCode gives false.
     */
    public static boolean claimFunds2(Context ctx, UnClaimedFunds un) throws Exception {
        new StringBuilder("UnClaimedFunds id: ").append(un.getTxnId());
        new StringBuilder("UnClaimedFunds for code: ").append(un.getConfirmationCode());

        try {

            ClaimFundRequest req = new ClaimFundRequest();
            req.setTransactionId(un.getTxnId());
            req.setConfirmCode(un.getConfirmationCode());
            req.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(ctx));
            req.setClientInfo(DeviceInfo2.getClientInfo(ctx));
            req.setGpsInfo(DeviceInfo2.getGpsInfo(ctx));

            Call<WibmoResponse> fundApi = ServiceProvider.inflowService()
                    .claimFunds(UserSession.getCountryCode(ctx).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), req, UserSession.getUserId(), UserSession.getAuthToken());

            Response<WibmoResponse> r = fundApi.execute();
            new StringBuilder("isSuccessful1: ").append(r.isSuccessful());
            if(!r.isSuccessful()) {
                WibmoApi.throwResponseError(r);
                return false;
            }

            WibmoResponse wr = r.body();
            if(wr==null) {
                return false;
            }

            if(wr.getResCode()!=null) {
                Call<List<UnclaimedFund>> listApi = ServiceProvider.inflowService()
                        .getUnclaimedList(UserSession.getCountryCode(ctx).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), UserSession.getUserId(), UserSession.getAuthToken());

                Response<List<UnclaimedFund>> r2 = listApi.execute();
                new StringBuilder("isSuccessful2: ").append(r2.isSuccessful());

                // A failed refresh is not reported. A null or empty list leaves the previous
                // UserSession value in place.
                if(r2.isSuccessful()) {
                    List<UnclaimedFund> unList = r2.body();
                    if(unList!=null && !unList.isEmpty()) {
                        UnclaimedFund[] unArray = unList.toArray(new UnclaimedFund[0]);
                        java.util.List<UnClaimedFunds> uns = UnClaimedFunds.parse(unArray);
                        UserSession.setUnClaimedFunds(uns);
                    }
                }

                return true;
            }
            else {
                return false;
            }

        }
        catch(WibmoException e) {
            throw e;
        }
        catch(WibmoAuthExpiredException e) {
            throw e;
        }
        catch(Exception ex) {
            // An exception thrown by the refresh call also ends up here, so a claim that has
            // already succeeded can still surface as the generic error.
            throw new WibmoException(ctx.getString(R.string.error_generic_try_after_st));
        }
    }

}
