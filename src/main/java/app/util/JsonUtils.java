package app.util;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import app.sdk.UException;

/**
 * Utility class to parse and create JSON.
 *
 */
public final class JsonUtils {

    /**
     * Parses the map.
     *
     * @param jsonStr the json string
     * @return the map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseMap(String jsonStr) {
        try {
            Gson gson = new Gson();
            // Gson reads a raw Map with numbers as Double and nested objects as maps; null or
            // empty input returns null.
            return gson.fromJson(jsonStr, Map.class);
        } catch (Throwable e) {
            // Every failure, Errors included, becomes an unchecked UException with the original as
            // its cause.
            UException e1 = new UException("Failed to parse data payload "
                            + "to read as a Map");
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Parses an object to its Java Bean.
     *
     * @param <T> the generic type
     * @param jsonStr the json string
     * @param klass the class object
     * @return the parsed object
     */
    public static <T> T parseObject(String jsonStr, Class<T> klass) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonStr, klass);
        } catch (Throwable e) {
            UException e1 = new UException("Failed to parse data payload "
                            + "to read as an object");
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Renders an object to JSON String.
     *
     * @param obj the obj
     * @return the string
     */
    @SuppressWarnings("unchecked")
    public final String toJson(Object obj) {
        // A null renders as an empty object rather than JSON null, at top level and for nested
        // elements and map values.
        if (obj == null) {
            return "{}";
        } else if (obj instanceof Map) {
            return mapToJson((Map<String, Object>) obj);
        } else if (obj instanceof Collection) {
            Collection<Object> coll = (Collection<Object>) obj;
            StringBuilder buf = new StringBuilder(300);
            buf.append("[");
            boolean start = true;
            for (Object o : coll) {
                if (!start) {
                    buf.append(",");
                }
                // Elements are rendered through this method, so nested maps and collections use
                // this writer rather than Gson; e.g. a list of 1 and "a" gives [1,"a"].
                buf.append(toJson(o));
                start = false;
            }
            buf.append("]");
            return buf.toString();
        } else {
            try {
                return new Gson().toJson(obj);
            } catch (Throwable e) {
                e.printStackTrace();
                // If Gson fails, the value's toString is wrapped in quotes instead.
                StringBuilder buf = new StringBuilder(50);
                return buf.append("\"").append(obj.toString()).append("\"").toString();
            }

        }

    }

    /**
     * Map to custom JSON
     *
     * @param map the map
     * @return the string
     */
    public final String mapToJson(Map<String, Object> map) {
        StringBuilder buf = new StringBuilder(300);
        buf.append("{");

        boolean start = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!start) {
                buf.append(",");
            }
            // The key goes between quotes as-is, followed by ": "; entries follow the map's own
            // iteration order.
            buf.append("\"").append(entry.getKey()).append("\": ");
            Object value = entry.getValue();
            if (value instanceof Date) {
                // Dates become epoch milliseconds, e.g. a Date one second after the epoch becomes
                // 1000.
                value = ((Date) value).getTime();
            }
            buf.append(toJson(value));
            start = false;
        }
        buf.append("}");
        return buf.toString();
    }

}
