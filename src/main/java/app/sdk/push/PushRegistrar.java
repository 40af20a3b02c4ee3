/*
 * Posts the device OS, type, id and push registration id as JSON to c3/api/v1/pnregister through
 * the session's API client.
 */
package app.sdk.push;

import java.util.HashMap;
import java.util.Map;

import app.sdk.DeviceInfo2;
import app.sdk.Session;
import app.sdk.UException;
import app.util.JsonUtils;

public final class PushRegistrar
{
	public static boolean register(String pnRegId)
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("deviceOS", DeviceInfo2.getInstance().os);
		data.put("devicetype", DeviceInfo2.getInstance().isPhone ? "phone" : "tablet");
		data.put("deviceId", DeviceInfo2.getInstance().deviceId);
		data.put("pnRegId", pnRegId);
		String body = new JsonUtils().toJson(data);
		boolean registered = false;
		try
		{
			Session.getInstance().apiClient.postBody("c3/api/v1/pnregister", body);
			// Success only means no UException was thrown; a reply whose status is fail makes
			// postBody return null and still counts.
			registered = true;
		}
		catch (UException e)
		{
		}
		return registered;
	}
}
