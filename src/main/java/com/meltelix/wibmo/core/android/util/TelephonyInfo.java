/*
 * Lazily builds one shared snapshot of device IDs and SIM readiness for two slots. It probes by
 * reflection, first the Gemini per-slot methods, then per-slot overloads of getDeviceId and
 * getSimState. When neither exists, it keeps the plain TelephonyManager values for slot 1. The
 * snapshot is taken on the first getInstance call and never refreshed, so later SIM changes are
 * not seen.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class TelephonyInfo {
	
	private static TelephonyInfo instance;
	public String deviceId;
	public boolean simReady;

	public String deviceIdSlot2;
	public boolean simReadySlot2;

	private TelephonyInfo() {
	}

	public static TelephonyInfo getInstance(Context context) {
		
		// Only the first call's context is used; later calls return the cached object whatever
		// context they pass.
		if ( instance == null ) {
			instance = new TelephonyInfo();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			instance.deviceId = tm.getDeviceId();
			instance.deviceIdSlot2 = null;
			try {
				// If slot 0 succeeds but slot 1 throws, deviceId already holds the Gemini result
				// and the catch then tries the plain overloads. If those fail too, the Gemini slot
				// 0 value stays and deviceIdSlot2 stays null.
				instance.deviceId = invokeStringMethod(context, "getDeviceIdGemini", 0);
				instance.deviceIdSlot2 = invokeStringMethod(context, "getDeviceIdGemini", 1);
			} catch (GeminiMethodNotFoundException e) {
				try {
					instance.deviceId = invokeStringMethod(context, "getDeviceId", 0);
					instance.deviceIdSlot2 = invokeStringMethod(context, "getDeviceId", 1);
				} catch (GeminiMethodNotFoundException ignored) {
					// can't do anything here
				}
			}
			// SIM state follows the same order: first the single-SIM state for slot 1 and false
			// for slot 2, then overwritten by whichever reflective pair works.
			instance.simReady = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
			instance.simReadySlot2 = false;
			try {
				instance.simReady = invokeBooleanMethod(context, "getSimStateGemini", 0);
				instance.simReadySlot2 = invokeBooleanMethod(context, "getSimStateGemini", 1);
			} catch (GeminiMethodNotFoundException e) {
				try {
					instance.simReady = invokeBooleanMethod(context, "getSimState", 0);
					instance.simReadySlot2 = invokeBooleanMethod(context, "getSimState", 1);
				} catch (GeminiMethodNotFoundException ignored) {
					// can't do anything here
				}
			}
		}

		return instance;
	}

	private static String invokeStringMethod(Context context, String methodName, int slotId) throws GeminiMethodNotFoundException {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Reload class
			final Class<?> tmClass = Class.forName(tm.getClass().getName());
			// Get method reference (with given name and params)
			final java.lang.reflect.Method m = tmClass.getMethod(methodName, int.class);
			// Invoke method with param for slot id: 0 or 1
			final Object result = m.invoke(tm, slotId);
			// Any failure, whether the method is absent, takes no int or throws when called,
			// becomes the same GeminiMethodNotFoundException, which the caller treats as no such
			// method.
			return result != null ? result.toString() : null;
		} catch (Exception e) {
			throw new GeminiMethodNotFoundException(methodName);
		}
	}

	
	
	private static boolean invokeBooleanMethod(Context context, String methodName, int slotId) throws GeminiMethodNotFoundException {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Reload class
			final Class<?> tmClass = Class.forName(tm.getClass().getName());
			// Get method reference (with given name and params)
			final java.lang.reflect.Method m = tmClass.getMethod(methodName, int.class);
			// Invoke method with param for slot id: 0 or 1
			final Object result = m.invoke(tm, slotId);
			// The result is read as an int state and counts as ready only if it equals
			// SIM_STATE_READY. A null result gives false. A non-numeric result throws
			// NumberFormatException, which is turned into GeminiMethodNotFoundException below.
			return result != null && Integer.parseInt(result.toString()) == TelephonyManager.SIM_STATE_READY;
		} catch (Exception e) {
			throw new GeminiMethodNotFoundException(methodName);
		}
	}

	/**
	 * Checked signal used only inside this class to move on to the next probing strategy; its
	 * message is the method name.
	 */
	private static class GeminiMethodNotFoundException extends Exception {
		private static final long serialVersionUID = -996812356902545308L;

		public GeminiMethodNotFoundException(String info) {
			super(info);
		}
	}
}
