package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Utility class for reading/writing to files and
 * shared preferences. These are used to store/retrieve
 * some settings/data.
 *
 */
public final class StorageUtils {

    /**
     * Read map from file
     *
     * @param context the context
     * @param fileName the file name
     * @return the map
     *
     * @throws IOException if there is an error
     * @throws ClassNotFoundException if the class cannot
     *          be found during de-serialization
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readMapFromFile(Context context, String fileName)
            throws IOException, ClassNotFoundException {
        // The file is read from the app's private files directory; a missing file throws
        // FileNotFoundException, which is an IOException.
        FileInputStream fis = context.openFileInput(fileName);
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            // The cast fails only if the stored object is not a Map; key and value types are not
            // checked until entries are used.
            Map<String, Object> map = (Map<String, Object>) is.readObject();
            is.close();
            return map;
        } finally {
            fis.close();
        }
    }

    /**
     * Write map out to a file.
     *
     * @param context the context
     * @param fileName the file name
     * @param map the map
     *
     * @throws IOException if there is an error
     */
    public static void writeMapToFile(Context context, String fileName, Map<String,
              Object> map) throws IOException {

        // MODE_PRIVATE replaces any existing file with this name, and only this app can read it.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // Every key and value in the map must be Serializable, or this throws
            // NotSerializableException.
            os.writeObject(map);
            os.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Save preference values
     *
     * @param context the context
     * @param fileName the file name
     * @param preferences the preferences list
     *
     * @throws IOException if there is an error
     */
    public static void savePreferences(Context context, String fileName, Map<String,
              String> preferences) throws IOException {

        SharedPreferences sharedPrefs = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // Keys already stored but absent from the map stay untouched; a null value removes that
        // key.
        for (Map.Entry<String, String> entry : preferences.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Retrieve a preference.
     *
     * @param context the context
     * @param fileName the file name
     * @param preference the preference
     * @return the preference
     *
     * @throws IOException if there is a problem
     */
    public static String getPreference(Context context, String fileName,
                String preference) throws IOException {

        SharedPreferences sharedPrefs = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // Returns null when the preference was never set; nothing here throws the declared
        // IOException.
        return sharedPrefs.getString(preference, null);
    }

}
