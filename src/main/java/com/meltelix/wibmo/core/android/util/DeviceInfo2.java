/*
 * Collects phone, SIM and location identifiers into one cached DeviceInfo2 and turns them into the
 * backend ClientInfo, SimAndDeviceData and GpsInfo objects. getDeviceInfo builds the shared
 * instance only when READ_PHONE_STATE is granted. It also stores the TelephonyManager in a static
 * field that getSimId reads, so getDeviceInfo must run before any getSimId call. deviceId, simId
 * and simSerialNumber hold hashed forms, while deviceSerial and subscriberId keep raw values.
 * updateLocation writes GPS fields onto the same instance, and getClientInfo and
 * getSimAndDeviceData keep their first result for the life of the process.
 */
package com.meltelix.wibmo.core.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.ClientInfo;
import com.meltelix.wibmo.backend.pojo.GpsInfo;
import com.meltelix.wibmo.backend.pojo.SimAndDeviceData;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.Base64Hasher;
import com.meltelix.wibmo.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceInfo2 {

  /**
   * Prefixed by its source: "tdid:" for the telephony device id, "srnm:" for the hardware serial,
   * "anid:" for the fallback.
   */
  public String deviceId;
  public String deviceSerial;
  private String simId;
  public Address address;
  /**
   * Operator code and name joined by a slash; getNetworkOperatorName relies on that slash to split
   * off the name.
   */
  public String networkOperator;  // MCC/NAME
  public String subscriberId;
  public String simSerialNumber;
  private boolean networkRoaming;
  public String networkCountryIso;

  public String phoneMaker;
  public String phoneModel;
  private String androidId;
  public String androidRelease;
  /**
   * The GPS fields stay at their default of zero until updateLocation copies a Location into the
   * instance.
   */
  public float accuracy;
  public long gpsTime;
  public double latitude;
  public double longitude;
  public String postalCode;
  /**
   * SHA-256 is preferred and SHA-1 is the fallback; if neither exists this stays null and
   * hashWithSuffix returns its input unchanged.
   */
  private static MessageDigest messageDigest = null;
  static {
    try {
      messageDigest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      msg("Error1: " + e);
      try {
        messageDigest = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e1) {
        msg("Error2: " + e1);
      }
    }
  }

  /**
   * Returns the Base64 digest of the UTF-8 bytes plus a colon and the last four characters, so
   * "123456789" becomes "<base64>:6789". Null stays null. Input shorter than four characters, or a
   * failed digest, comes back unchanged. Synchronized because the one shared MessageDigest keeps
   * state between calls.
   */
  private static synchronized String hashWithSuffix(final String string) {
    String returnVal = string;
    if(null == string) {
      returnVal = null;
    } else {
      if(string.length() >= 4) {
        if(null != messageDigest) {
          try {
            returnVal = new String(Base64.encode(messageDigest.digest(string.getBytes("utf-8"))));
            int len = string.length();
            returnVal += ":" + string.substring(len - 4);
          } catch(UnsupportedEncodingException e) {

          } catch(Throwable t) {
            Bugsnag.notify(t);
          }
        }
      }
    }
    return returnVal;
  }

  /**
   * Reports only the Wi-Fi connection state; a null activity counts as not connected.
   */
  public static boolean isNetworkConnected(Activity context) {
    if(null == context) {
      return false;
    }
    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return mWifi.isConnected();
  }


  /**
   * With maker "Acme", model "X1" and operator "12345/NetA", this gives "AndriodApp @ Acme X1 -
   * NetA".
   */
  public final String describe() {
    return "AndriodApp @ " + phoneMaker + " " + phoneModel + " - " + getNetworkOperatorName();
  }



  /**
   * Process-wide caches; nothing in this class clears them, so each is built at most once.
   */
  private static TelephonyManager telephonyManager = null;
  private static DeviceInfo2 instance = null;
  private static ClientInfo clientInfo = null;
  private static SimAndDeviceData simAndDeviceData = null;

  /**
   * Returns null for a null location, or when no instance exists and none can be built. Otherwise
   * it overwrites only the four GPS fields on the shared instance and returns it.
   */
  public static DeviceInfo2 updateLocation(Context context, Location location) {
    if(null == location) {
      return null;
    }
    if(null == instance) {
      if(null != context) {
        instance = getDeviceInfo(context);
      }
      if(null == instance) {
        return null;
      }
    }
    instance.accuracy = location.getAccuracy();
    instance.latitude = location.getLatitude();
    instance.longitude = location.getLongitude();
    instance.gpsTime = location.getTime();
    return instance;
  }


  @SuppressLint("NewApi")
  public static DeviceInfo2 getDeviceInfo(Context context) {
    // Do we have permission?
    int ph = PermissionUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE);
    // The permission check comes before the cache lookup, so a cached instance is still withheld
    // while the permission is not granted.
    if(ph != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    if(null != instance) {
      return instance;
    }
    try {
      // Must be assigned before getSimId runs below, because getSimId reads this static field.
      telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      instance = new DeviceInfo2();
      // Picks the first available identifier: the telephony device id, then Build.SERIAL on
      // Gingerbread and later, otherwise the fixed text "android_id".
      if(null != telephonyManager.getDeviceId()) {
        instance.deviceId = "tdid:" + hashWithSuffix(telephonyManager.getDeviceId());  // IMEI
        instance.deviceSerial = telephonyManager.getDeviceId();
      } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        msg("h/w serial: " + Build.SERIAL);
        instance.deviceId = "srnm:" + hashWithSuffix(Build.SERIAL);
        instance.deviceSerial = Build.SERIAL;
      } else {
        instance.deviceId = "anid:" + hashWithSuffix("android_id");
        instance.deviceSerial = "android_id";
      }
      msg("DeviceID: " + instance.deviceId);
      // Besides logging, this call fills instance.simId when the SIM validation setting allows it.
      msg("SimID: " + instance.getSimId(context, false));
      // Subscriber ID AKA WhoIs
      msg("SubscriberId: " + telephonyManager.getSubscriberId()); // IMSI
      msg("SimSerialNumber: " + telephonyManager.getSimSerialNumber()); // ICC ID
      msg("NetworkCountryIso: " + telephonyManager.getNetworkCountryIso());
      instance.networkCountryIso = telephonyManager.getNetworkCountryIso();
      msg("NetworkOperator: " + telephonyManager.getNetworkOperator());
      msg("NetworkOperatorName: " + telephonyManager.getNetworkOperatorName());
      instance.networkOperator =
          telephonyManager.getNetworkOperator() + "/" + telephonyManager.getNetworkOperatorName(); // MCC/NAME
      instance.subscriberId = telephonyManager.getSubscriberId();
      msg("NetworkRoaming: " + telephonyManager.isNetworkRoaming());
      instance.networkRoaming = telephonyManager.isNetworkRoaming();
      instance.simSerialNumber = hashWithSuffix(telephonyManager.getSimSerialNumber());

      msg("Android Rel: " + android.os.Build.VERSION.RELEASE);
      instance.androidRelease = android.os.Build.VERSION.RELEASE;
      msg("Phone Model: " + android.os.Build.MODEL);
      instance.phoneModel = android.os.Build.MODEL;
      msg("Phone Man: " + android.os.Build.MANUFACTURER);
      instance.phoneMaker = android.os.Build.MANUFACTURER;

      instance.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch(Throwable t) {
      msg("Error: " + t);
      Bugsnag.notify(t);
    }
    return instance;
  }


  public final String getNetworkOperatorName() {
    // Keeps the text after the first slash, so "12345/NetA" gives "NetA"; a value without a slash
    // is returned whole.
    String networkOperatorName = (null == networkOperator) ? null :
        (networkOperator.indexOf("/") != -1) ? networkOperator.substring(networkOperator.indexOf("/") + 1) :
            networkOperator;
    return networkOperatorName;
  }


  public final String getSimId(final Context context, final boolean ignoreSettingsOption) {
    // Skips the lookup unless the caller passes ignoreSettingsOption or the user session's SIM
    // validation flag is on.
    if(ignoreSettingsOption || UserSession.getSimValidationFlag(context)) {
      // From Lollipop MR1 on, both slot branches choose the same way: the hashed subscriber id
      // with "subid:", then the hashed SIM serial with "srnm:", else null.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        int simSlot = UserSession.getSimSlotIndex(context);
        if(simSlot == -1) {
          if(null != telephonyManager.getSubscriberId()) {
            instance.simId = "subid:" + hashWithSuffix(telephonyManager.getSubscriberId());
          } else if (null != telephonyManager.getSimSerialNumber()) {
            instance.simId = "srnm:" + hashWithSuffix(telephonyManager.getSimSerialNumber());
          } else {
            instance.simId = null;
          }
        } else {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            android.telephony.SubscriptionInfo si =
                subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simSlot);
            if(null != telephonyManager.getSubscriberId()) {
              instance.simId = "subid:" + hashWithSuffix(telephonyManager.getSubscriberId());
            } else if (null != telephonyManager.getSimSerialNumber()) {
              instance.simId = "srnm:" + hashWithSuffix(telephonyManager.getSimSerialNumber());
            } else {
              instance.simId = null;
            }
        }
      } else {
        // Before Lollipop MR1 only the SIM serial is used, hashed with no prefix.
        if (null != telephonyManager.getSimSerialNumber()) {
          instance.simId = hashWithSuffix(telephonyManager.getSimSerialNumber());
        } else {
          instance.simId = null;
        }
      }
    } else {
      // Returns null without clearing any simId stored by an earlier call.
      return null;
    }

    // The branches above write to the shared instance, and this reads the field of the receiver;
    // the two match when called on the cached instance.
    return simId;
  }


  /**
   * Needs READ_PHONE_STATE, since the device fields are read straight from getDeviceInfo's result.
   * Once built, the same ClientInfo is returned on every later call.
   */
  public static ClientInfo getClientInfo(Context context) {
    if(null != clientInfo) {
      return clientInfo;
    }
    DeviceInfo2 deviceInfo = getDeviceInfo(context);
    clientInfo = new ClientInfo();
    clientInfo.setClientOsName("Android");
    clientInfo.setClientMaker(deviceInfo.phoneMaker);
    clientInfo.setClientModel(deviceInfo.phoneModel);
    clientInfo.setClientDeviceType(3);
    clientInfo.setClientOsVersion(deviceInfo.androidRelease);
    clientInfo.setClientDeviceName(deviceInfo.describe());

    return clientInfo;
  }


  /**
   * Cached after the first call, so the SIM id and hashed device fields are a snapshot taken at
   * that moment.
   */
  public static SimAndDeviceData getSimAndDeviceData(Context context) throws UnsupportedEncodingException {
    if(null != simAndDeviceData) {
      return simAndDeviceData;
    }
    DeviceInfo2 deviceInfo = getDeviceInfo(context);
    simAndDeviceData = new SimAndDeviceData();
    simAndDeviceData.setDeviceId(deviceInfo.deviceId);
    simAndDeviceData.setDeviceIdType(3);

    simAndDeviceData.setSimId(deviceInfo.getSimId(context, false));
    simAndDeviceData.setSimOperator(deviceInfo.getNetworkOperatorName());
    simAndDeviceData.setDeviceData1(Base64Hasher.hashBase64(deviceInfo.androidId));
    simAndDeviceData.setDeviceData2(Base64Hasher.hashBase64(deviceInfo.phoneMaker));
    simAndDeviceData.setDeviceData3(Base64Hasher.hashBase64(deviceInfo.phoneModel));
    simAndDeviceData.setDeviceData4(Base64Hasher.hashBase64(deviceInfo.androidRelease));

    return simAndDeviceData;
  }


  /**
   * Built fresh on each call, so it reflects the latest updateLocation values, or zeros if none
   * arrived yet.
   */
  public static GpsInfo getGpsInfo(Context context) throws UnsupportedEncodingException {
    GpsInfo gpsInfo = new GpsInfo();
    DeviceInfo2 deviceInfo = getDeviceInfo(context);
    gpsInfo.setAccuracy(deviceInfo.accuracy);
    gpsInfo.setGpstime(deviceInfo.gpsTime);
    gpsInfo.setLatitude(deviceInfo.latitude);
    gpsInfo.setLongitude(deviceInfo.longitude);
    gpsInfo.setPostalCode(deviceInfo.postalCode);

    return gpsInfo;
  }


  /**
   * True only for SIM_STATE_READY. Absent, locked, PIN, PUK and unknown states, any unlisted
   * state, and any exception all give false.
   */
  public static boolean isSimReady(Context context) {
    try {
      TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      int simState = telMgr.getSimState();
      DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(context);
      msg("NetOperatorName: " + deviceInfo.getNetworkOperatorName());
      switch(simState) {
        case TelephonyManager.SIM_STATE_ABSENT:
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
        case TelephonyManager.SIM_STATE_UNKNOWN:
          break;
        case TelephonyManager.SIM_STATE_READY:
          return true;
      }
    } catch(Throwable t) {
      msg("Error : " + t);
    }
    return false;
  }

  // Debug trace; output is discarded.
  private static void msg(String text) {
  }
}
