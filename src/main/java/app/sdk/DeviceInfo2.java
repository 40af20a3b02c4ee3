/*
 * Captures a fixed snapshot of device, locale and screen attributes, which Session copies into
 * each event batch. It also holds a static origin id that the geofence code overwrites with a
 * locality name. init must run before getInstance, which otherwise returns null; later init calls
 * keep the first snapshot.
 */
package app.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;

public final class DeviceInfo2 {
	private static DeviceInfo2 instance = null;
	/**
	 * Stays "unknown" until DeviceGeoFence stores a locality, which may be null.
	 */
	public static String originId = "unknown";
	public final String deviceId, os, osVersion, model, language, country, timezone, resolution;
	public final boolean isPhone;

	private DeviceInfo2(Context ctx) {
		deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		os = "android";
		osVersion = Build.VERSION.RELEASE;
		model = Build.MODEL;
		Locale locale = Locale.getDefault();
		language = locale.getLanguage();
		country = locale.getCountry();

		// Large and extra-large screen layouts count as tablets; small and normal ones count as
		// phones.
		boolean isTablet = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		isPhone = !isTablet;
		timezone = TimeZone.getDefault().getID();
		// Width and height in pixels for the current orientation, e.g. 1080x1920.
		resolution = new StringBuilder().append(ctx.getResources().getDisplayMetrics().widthPixels)
				.append("x")
				.append(ctx.getResources().getDisplayMetrics().heightPixels)
				.toString();
	}
	
	public static DeviceInfo2 getInstance() {
		return instance;
	}
	
	public static void setOriginId(String id) {
		originId = id;
	}
	
	public static String getOriginId() {
		return originId;
	}

	static void init(Context context) {
		if(instance == null){
			instance = new DeviceInfo2(context);
		}
	}
}
