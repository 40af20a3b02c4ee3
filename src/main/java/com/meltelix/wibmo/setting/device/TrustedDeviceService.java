/*
 * Performs the blocking trusted-device requests used by ListDeviceFragment: fetching the list and
 * deleting one device. Both send the lowercased country code, program id, user id and auth token
 * from UserSession. Both hand non-2xx replies to WibmoApi.throwResponseError. Both raise
 * IOException when a 2xx reply has no usable body.
 */
package com.meltelix.wibmo.setting.device;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.core.pojo.TrustedDevice;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class TrustedDeviceService {


    /**
     * On the 2xx path, the list is returned as is, even when empty, and a null body becomes an
     * IOException, so that path never returns null.
     */
    public static List<TrustedDevice> getTrustedDevices(Context context) throws Exception {
        Call<List<TrustedDevice>> call = ServiceProvider.userDeviceResourceService().getTrustedDevicesList(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getUserId(), UserSession.getAuthToken());
        Response<List<TrustedDevice>> response = call.execute();

        List<TrustedDevice> deviceList = null;
        new StringBuilder("isSuccessful: ").append( response.isSuccessful() );
        if (!response.isSuccessful()) {
            WibmoApi.throwResponseError(response);
        } else {
            try {
                deviceList = response.body();
            } catch (Exception e) {
                throw new IOException("Unable to process getTrustedDeviceInfo url! Bad response from server! " + e);
            }
            if (deviceList == null)
            {
                throw new IOException("null reply; getTrustedDeviceInfo!");
            }
            else
            {
                new StringBuilder("deviceListCount: ").append( deviceList.size());
            }
        }
        return deviceList;
    }



    /**
     * Sends deviceId and deviceType as form text. A 2xx reply whose resDesc is exactly FAILURE
     * throws an IOException carrying its resCode, and any other 2xx reply with a body returns
     * true.
     */
    public static boolean deleteTrustedDevice(Context context, TrustedDevice device) throws Exception {
        Map<String, String> data = new HashMap<String, String>(2);
        data.put("deviceId", device.getDeviceId());
        // Concatenating with an empty string turns deviceType into its text form, whatever its
        // type; for example, a value of 2 is sent as "2".
        data.put("deviceType", device.getDeviceType()+"");

        Call<WibmoResponse> call = ServiceProvider.userDeviceResourceService().deleteTrustedDevicesList(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), UserSession.getUserId(), UserSession.getAuthToken(),data);
        Response<WibmoResponse> response = call.execute();

        // Can stay false only on the non-2xx path, where the outcome rests on throwResponseError.
        boolean deviceDeleted = false;
        new StringBuilder("isSuccessful: ").append( response.isSuccessful() );
        if (!response.isSuccessful()) {
            WibmoApi.throwResponseError(response);
        } else {
            WibmoResponse res;
            try {
                res = response.body();
            } catch (Exception e) {
                throw new IOException("Unable to process deleteTrustedDevice url! Bad response from server! " + e);
            }
            if (res == null)
            {
                throw new IOException("null reply; deleteTrustedDevice!");
            }
            if (res.getResDesc().equals("FAILURE"))
                throw new IOException("Device could not be deleted respCode:" + res.getResCode());
            deviceDeleted = true;
        }
        return deviceDeleted;
    }

}
