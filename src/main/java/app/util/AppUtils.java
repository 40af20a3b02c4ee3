package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import app.sdk.DeviceInfo2;
import app.sdk.Session;

/**
 * Miscellaneous helpers for properties, resources, device data and UI messages.
 *
 */
public class AppUtils {

    /** The properties. */
    public static Properties properties = null;

    /**
     * One mutable map is shared process-wide and returned directly by getSharedData.
     */
    public static HashMap<String, Object> sharedData = new HashMap<String, Object>();

    /**
     * Prefixes the given path with the session base URL.
     *
     * @param path the path
     * @return the prefixed path
     */
    public static String withSessionPrefix(String path) {
        // The path is appended with no slash handling, e.g. base "/api" and path "/x" give
        // "/api/x"; a null base adds the text "null".
        return new StringBuilder().append(Session.getBaseUrl())
                        .append(path).toString();
    }

    /**
     * Prepare device context data to be
     * sent to the server
     *
     * @return the device context
     */
    public static Map<String, Object> getDeviceInfo() {
        DeviceInfo2 deviceContext = DeviceInfo2.getInstance();
        Map<String, Object> deviceInfo = new HashMap<String, Object>();
        // Without a device instance, an empty map is returned rather than null.
        if (deviceContext != null) {
            deviceInfo.put("model", deviceContext.model);
            deviceInfo.put("os", deviceContext.os);
            deviceInfo.put("os_version", deviceContext.osVersion);
            deviceInfo.put("country", deviceContext.country);
            deviceInfo.put("language", deviceContext.language);
            deviceInfo.put("device_id", deviceContext.deviceId);
            deviceInfo.put("tz", deviceContext.timezone);
            deviceInfo.put("resolution", deviceContext.resolution);
            // Any device not flagged as a phone is reported as "tablet".
            deviceInfo.put("devicetype", (deviceContext.isPhone) ? "phone" : "tablet");
        }
        return deviceInfo;
    }

    /**
     * Get meta-data from application manifest based on key.
     *
     * @param context the context
     * @param key the key
     * @return the string data
     */
    public static String getManifestMetaData(Context context, String key) {
        //default value for the deep link scheme
        String data = null;
        // The default "z1" stays when the manifest lacks this key or the lookup throws; other keys
        // return null in those cases.
        if (key.equalsIgnoreCase("z1.deeplink.scheme")) {
            data = "z1";
        }

        // Any exception, including a missing meta-data bundle, is caught and the current value
        // kept.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context
                            .getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            if (metaData.containsKey(key)) {
                data = metaData.getString(key);
            } else {
            }
        } catch (Exception ex) {
            ex.toString();
            ex.printStackTrace();
        }

        if (key.equalsIgnoreCase("z1.deeplink.scheme")) {
            data.equalsIgnoreCase("z1");
        }

        return data;
    }

    /**
     * Escape JSON.
     *
     * @param s the s
     * @return the string
     */
    public static String escapeJson(String s) {
        // Escapes quote, backslash, slash and five named control characters; other control
        // characters pass unchanged. A null input throws.
        StringBuilder sb = new StringBuilder();
        StringCharacterIterator it = new StringCharacterIterator(s);
        // For an empty string current() is DONE at once, so "" is returned.
        char ch = it.current();
        while (ch != CharacterIterator.DONE) {
            if (ch == '"') {
                sb.append("\\\"");
            } else if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch == '/') {
                // JSON allows an escaped slash, e.g. "a/b" becomes "a\/b".
                sb.append("\\/");
            } else if (ch == '\b') {
                sb.append("\\b");
            } else if (ch == '\f') {
                sb.append("\\f");
            } else if (ch == '\n') {
                sb.append("\\n");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch == '\t') {
                sb.append("\\t");
            } else {
                sb.append(ch);
            }
            ch = it.next();
        }
        return sb.toString();
    }

    /**
     * Load bitmap from a resource on the class path.
     *
     * @param assetPath the resource path
     * @return the bitmap
     */
    private static Bitmap loadBitmap(String assetPath) {
        InputStream bmpStream = null;
        try {
            ClassLoader classLoader = AppUtils.class.getClassLoader();
            // The lookup uses the class loader, not Android assets; a missing path gives a null
            // stream, and decodeStream then returns null.
            bmpStream = classLoader.getResourceAsStream(assetPath);
            return BitmapFactory.decodeStream(bmpStream);
        } finally {
            // Closing in finally releases the stream even when decoding throws; close failures are
            // only logged.
            try {
                if (bmpStream != null) {
                    bmpStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set button image from resources.
     *
     * @param property the property that is configured in properties that points to the resource.
     * @param defaultImage default image to use if no property found
     * @param button the button
     * @param context the context
     */
    public static void setButtonImage(String property, String defaultImage, ImageButton button, Activity context) {
        //check for custom icon
        String imgFile = getProperty(property, context.getBaseContext());
        try {
            // A non-empty property names a drawable in the app package; otherwise the density
            // variant of the default image comes from the class path.
            if (imgFile != null && !imgFile.isEmpty()) {
                Resources resources = context.getResources();
                String packageName = context.getApplicationContext().getPackageName();
                // getIdentifier returns 0 when no drawable has that name.
                int imageResid = resources.getIdentifier(imgFile, "drawable", packageName);
                if (imageResid != 0) {
                    button.setImageResource(imageResid);
                } else {
                    button.setImageBitmap(loadBitmap(resolveDensityVariant(defaultImage, context)));
                }
            } else {
                button.setImageBitmap(loadBitmap(resolveDensityVariant(defaultImage, context)));
            }
        } catch (Exception ex) {
            // Any failure falls back to the default image.
            button.setImageBitmap(loadBitmap(resolveDensityVariant(defaultImage, context)));
        }
    }

    /**
     * Gets the shared data.
     *
     * @return the shared data
     */
    public static HashMap<String, Object> getSharedData() {
        return sharedData;
    }

    /**
     * Load properties.
     *
     * @param context the context
     * @return the properties
     */
    private static Properties loadProperties(Context context) {
        // Loading happens once. If neither source exists or loading fails, an empty Properties
        // stays cached and is never retried.
        if (properties == null) {
            properties = new Properties();
            InputStream is = null;
            try {
                ClassLoader classLoader = AppUtils.class.getClassLoader();
                is = classLoader.getResourceAsStream("zineonesdk.properties");

                // The class path is tried first, then the app's assets under the same name; a
                // missing asset throws, and the exception is caught below.
                if (is == null && context != null) {
                    is = context.getAssets().open("zineonesdk.properties");
                }

                if (is != null) {
                    properties.load(is);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return properties;
    }


    /**
     * Gets the property.
     *
     * @param key the key
     * @param context the context
     * @return the properties
     */
    private static String getProperty(String key, Context context) {
        if (properties == null) {
            // The context is used only on the first load.
            loadProperties(context);
        }
        return (String) properties.get(key);
    }

    /**
     * Gets the property or default.
     *
     * @param key the key
     * @param defaultValue the default value
     * @param context the context
     * @return the property or default
     */
    public static String getPropertyOrDefault(String key, String defaultValue, Context context) {
        String propValue = getProperty(key, context);
        // Empty values count as missing, so "key=" in the file yields the default.
        return (propValue == null || propValue.isEmpty()) ? defaultValue : propValue;
    }

    /**
     * Checks if is network connected.
     *
     * @param context the context
     * @return true, if is network connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        return ni != null && ni.isConnected();
    }

    /**
     * Format date.
     *
     * @param timestamp the timestamp
     * @param pattern the pattern
     * @return the string
     */
    public static String formatDate(Long timestamp, String pattern) {
        // The timestamp is epoch milliseconds; a null Long throws on unboxing. Formatting uses the
        // default locale and time zone.
        Date date = new Date(timestamp);
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat out of shared use.
        DateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    /**
     * Show connection error.
     *
     * @param context the context
     */
    public static void showConnectionError(Context context) {
        // This and showUnexpectedError read the same property, so when it is set both show the
        // same text.
        String cnxErrText = getPropertyOrDefault("z1.chat.error.text",
                "Connection Error. Check your internet connection and Please try again.", context);
        showToast(context, cnxErrText);
    }

    /**
     * Show unexpected error. This will show "contact administrator message" update
     * properties to customize this message
     *
     * @param context the context
     */
    public static void showUnexpectedError(Context context) {
        String cnxErrText = getPropertyOrDefault("z1.chat.error.text",
                "Unexpected Error. Please contact administrator.", context);
        showToast(context, cnxErrText);
    }

    /**
     * Show toast.
     *
     * @param context the context
     * @param message the message
     */
    public static void showToast(Context context, CharSequence message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Centred vertically with no offset instead of the default position; it needs a thread
        // with a Looper.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Apply font if one is specified in properties.
     *
     * @param propertyName the property name
     * @param text the text
     * @param context the context
     */
    public static void applyFont(String propertyName, TextView text, Activity context) {
        try {
            String fontPath = AppUtils.getProperty(propertyName, context.getBaseContext());
            // The path is relative to assets; any failure is swallowed and the current typeface
            // stays.
            if (fontPath != null && !fontPath.isEmpty()) {
                Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                text.setTypeface(tf);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Resolve density variant for image name, based on the screen density.
     *
     * @param name the name
     * @param context the context
     * @return the string
     */
    private static String resolveDensityVariant(String name, Activity context) {
        // Only names containing "_ext" change, e.g. "icon_ext.png" at DENSITY_HIGH becomes
        // "icon_hdpi.png"; a null or empty name becomes "".
        String ver = "";
        if (name != null && !name.isEmpty()) {
            if (name.contains("_ext")) {
                switch(context.getResources().getDisplayMetrics().densityDpi){
                // Low density shares the mdpi variant.
                case DisplayMetrics.DENSITY_LOW:
                  ver = "_mdpi";
                  break;
                case DisplayMetrics.DENSITY_MEDIUM:
                  ver = "_mdpi";
                  break;
                case DisplayMetrics.DENSITY_HIGH:
                  ver = "_hdpi";
                  break;
                case DisplayMetrics.DENSITY_XHIGH:
                  ver = "_xhdpi";
                  break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    ver = "_xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    ver = "_xxxhdpi";
                    break;
                // Unlisted densities drop the marker, e.g. "icon_ext.png" becomes "icon.png".
                default:
                  ver = "";
                }
                // replace changes every occurrence of "_ext", not just the first.
                name = name.replace("_ext", ver);
            }
        } else {
            name = "";
        }
        return name;
    }

    public static String getChatId() {
        String chatId = Session.getInstance().connectId;

        // The device id is used only when connectId is null; an empty connectId is kept.
        if (chatId == null) {
            chatId = DeviceInfo2.getInstance().deviceId;
        }

        return chatId;
    }

    /**
     * Sends an action response map to the server.
     *
     * @param map action response as a map of values.
     */
    public static void sendActionResponse(Map<String, Object> map) {
        final String apiUrl = "/c3/api/v1/actionResponse";
        // JsonUtils renders this, so Dates go out as milliseconds and a null map as "{}".
        String data = new JsonUtils().toJson(map);
        Session.getInstance().apiClient.postBody(apiUrl, data);
    }

    public static String getKbDocUrl(String kbId) {
        String type = DeviceInfo2.getInstance().isPhone ? "phone" : "tablet";
        // Values are inserted as-is, e.g. kbId 42 on a phone gives
        // "/c3/api/v1/kbdoc/42?apikey=…&os=android&type=phone&language=…".
        return "/c3/api/v1/kbdoc/" + kbId + "?apikey=" + Session.getApiKey() + "&os=android&type=" + type
                + "&language=" + DeviceInfo2.getInstance().language;
    }

    public static String wrapHtml(String html) {
        String htmlTemplate = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=1.0\"></head>"
                + "<body style='margin:0'>"
                + "<div>"
                + "%s"
                + "</div>"
                + "</body>"
                + "</html>";

        // The html is a format argument, so a '%' in it is inserted verbatim; only the template is
        // parsed. The viewport fixes scale at 1.0.
        return String.format(htmlTemplate, html);
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // The cast truncates, e.g. 3 dp at density 1.5 gives 4.5, which becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

}
