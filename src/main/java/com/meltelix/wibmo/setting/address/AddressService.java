/*
 * Wraps the billing-address endpoints of ServiceProvider.billingAddressService() in blocking
 * calls. Each call takes the lowercased country code, the program id, the user id and the auth
 * token from UserSession. The list and fetch-by-id calls return the server's Address objects or
 * null. Add, edit, delete, link and unlink turn the outcome into an int status. Every call runs
 * execute() on the calling thread and waits for the server's reply, so these methods belong on a
 * background thread.
 */
package com.meltelix.wibmo.setting.address;

import android.app.Activity;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.Address;
import com.meltelix.wibmo.core.UserSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class AddressService {
    private static String TAG = "AddressHandler";

    /**
     * Overwritten by each getUserAddresses call whose request completes, and returned only when
     * that response was successful.
     */
    private List<Address> addresses;



    /**
     * The request is built outside the try, so a failure while building it reaches the caller. A
     * failure during execute() leaves response null, and the method returns null. The return
     * inside finally means that once execution is reached, the method always produces a list or
     * null.
     */
    public final List<com.meltelix.wibmo.backend.pojo.Address> getUserAddresses(Activity context) throws Exception {

        Call<List<com.meltelix.wibmo.backend.pojo.Address>> addresscall = ServiceProvider.billingAddressService().getAllAddress(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getUserId(), UserSession.getAuthToken());
        Response<List<com.meltelix.wibmo.backend.pojo.Address>> response = null;
        try {
            response = addresscall.execute();
            addresses =  response.body();
        } catch (Exception e) {
        } finally {
            new StringBuilder("getUserAddress response Successful= ").append(response != null && response.isSuccessful());
            // Null covers both a non-2xx reply and a thrown request. A successful reply returns
            // the body as is, and that body may itself be null.
            return (response != null && response.isSuccessful() ? addresses : null);
        }
    }

    /**
     * Status codes are 21 for a null address, a non-2xx reply or any exception; 1 when the body's
     * resCode parses to 0; 11 when it parses to 41; and 31 for any other number. For example,
     * resCode "41" yields 11. A non-numeric resCode throws NumberFormatException inside the try
     * and leaves 21.
     */
    public static int addAddress(Activity context, Address address){

        // Default status for every path that never reaches a parsed resCode.
        int result = 21;
        if (address == null) return result;

        try {

            Call<Address> call = ServiceProvider.billingAddressService().add(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), address, UserSession.getUserId(), UserSession.getAuthToken());
            Response<Address> response = call.execute();
            // A non-2xx reply skips this branch with result still 21. A 2xx reply with a null body
            // throws inside the try and also ends at 21.
            if(response.isSuccessful())
                if(Integer.parseInt(response.body().getResCode())==0)
                    return 1;
                else if(Integer.parseInt(response.body().getResCode()) == 41)
                    return 11;
                else result = 31;
        }catch(Exception e){}

        return result;

    }

    /**
     * Uses the same status mapping as addAddress (21, 1, 11, 31), but the request also carries
     * addrId alongside the address data.
     */
    public static int editAddress(Activity context, Address address, String addrId){

        int result = 21;
        if (address == null) return result;

        try {

            Call<Address> call = ServiceProvider.billingAddressService().edit(
                    UserSession.getCountryCode(context).toLowerCase(),
                    UserSession.getProgramIdValue(),
                    address, addrId,
                    UserSession.getUserId(),
                    UserSession.getAuthToken());

            Response<Address> response = call.execute();
            if(response.isSuccessful())
                if(Integer.parseInt(response.body().getResCode())==0)
                    return 1;
                 else if(Integer.parseInt(response.body().getResCode()) == 41)
                    return 11;
                else result = 31;
        }catch(Exception e){
        }

        return result;
    }

    /**
     * Sends the whole Address plus addrId and returns the same 21, 1, 11 or 31 codes as
     * addAddress.
     */
    public static int deleteAddress(Activity context, Address  address, String addrId){

        int result = 21;
        if (address == null) return result;

        try {

            Call<Address> call = ServiceProvider.billingAddressService().delete(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), address, addrId, UserSession.getUserId(), UserSession.getAuthToken());
            Response<Address> response = call.execute();
            new StringBuilder("response.body().getResCode(): deleteAddress ").append(response.body().getResCode());
            if(response.isSuccessful())
                if(Integer.parseInt(response.body().getResCode())==0)
                    return 1;
                else if (Integer.parseInt(response.body().getResCode()) == 41)
                    return 11;
                else result = 31;
        }catch(Exception e){
        }
        return result;
    }

    /**
     * Returns the server's Address for the given id. It returns null when the id is null, when the
     * reply is not 2xx, or when anything inside the try throws; those exceptions are absorbed
     * despite the throws clause.
     */
    public static Address getAddressById2(Activity context, String skbBillingAddrId) throws Exception {

        Address ad = null;
        if (skbBillingAddrId == null) return ad;

        try {
            Call<Address> call = ServiceProvider.billingAddressService().getAddressById(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), skbBillingAddrId, UserSession.getUserId(), UserSession.getAuthToken());
            Response<Address> response = call.execute();
            if(response.isSuccessful()) ad = response.body();

        }catch(Exception e){

        }
        return ad;
    }
    /**
     * Maps a card id to an address id through the map endpoint. Unlike the address methods,
     * resCode 41 comes back as 41 rather than 11. A resCode of 0 gives 1 and other numbers give
     * 31. A null id, a non-2xx reply or any exception gives 21.
     */
    public static   int linkAddressToCard(Activity context, String cardId,String addrId) throws Exception{

        int result = 21;
        if ((cardId == null) || (addrId == null)) {
            return result;
        }

        try {
            // The request body is a two-entry map keyed paymentId and addressId, matching the
            // initial capacity.
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("paymentId", cardId);
            map.put("addressId", addrId);

            Call<Address> call = ServiceProvider.billingAddressService().map(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), UserSession.getUserId(), UserSession.getAuthToken(), map);

            Response<Address> response = call.execute();
            new StringBuilder("response.body().getResCode(): linkadd ").append(response.body().getResCode());
            if(response.isSuccessful())
                if(Integer.parseInt(response.body().getResCode()) == 0)
                    result = 1;
                else if(Integer.parseInt(response.body().getResCode()) == 41)
                    result = 41;
                else result = 31;

        }catch(Exception e){
            result = 21;
        }
        return result;
    }

    /**
     * Sends the same map request as linkAddressToCard but with addressId set to the empty string.
     * The status codes match linkAddressToCard: 1, 41, 31 or 21.
     */
    public static   int unlinkAddressFromCard(Activity context, String cardId) throws Exception{

        int result = 21;
        if (cardId == null) return result;

        try {
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("paymentId", cardId);
            map.put("addressId", "");

            Call<Address> call = ServiceProvider.billingAddressService().map(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getPcAccountNumber2(), UserSession.getUserId(), UserSession.getAuthToken(), map);
            Response<com.meltelix.wibmo.backend.pojo.Address> response = call.execute();
            new StringBuilder("response.body().getResCode(): unlinkAddressFromCard ").append(response.body().getResCode());
            if(response.isSuccessful())
                if(Integer.parseInt(response.body().getResCode())==0)
                    result = 1;
                else if (Integer.parseInt(response.body().getResCode()) == 41)
                    result = 41;
                else result = 31;

        }catch(Exception e){
        }

        return result;
    }

}
