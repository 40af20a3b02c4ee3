package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache
 */
public final class MemoryCache {

    /** The cache. */
    private final static Map<String, Object> cache = new HashMap<String, Object>(10);

    /**
     * Puts a value into the cache.
     *
     * @param key the key
     * @param value the value
     */
    public static void put(String key, Object value) {
        cache.put(key, value);
    }

    /**
     * Gets a value from the cache.
     *
     * @param key the key
     * @return the object
     */
    public static Object get(String key) {
        // One static map is shared by every caller; null comes back both for an absent key and for
        // a stored null.
        return cache.get(key);
    }
}
