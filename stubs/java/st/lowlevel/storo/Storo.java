/*
 * Stand-in for the small key-value cache library "st.lowlevel.storo" (Storo), which no package
 * registry here serves. Written from the app's calls only: init, put/get with execute(), delete.
 * Values are kept as JSON (Gson) in one file per key under the app's files dir, so they last
 * across app starts, with an in-memory map in front.
 */
package st.lowlevel.storo;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Static key-value cache. Before init the values live in memory only.
 */
public class Storo {

    private static final Gson GSON = new Gson();
    private static final Map<String, Object> MEMORY = new HashMap<>();
    private static File sDir;

    /**
     * Points the cache at the app's files dir ("storo" inside it). A different dir than before
     * (another app instance) empties the in-memory map.
     */
    public static synchronized void init(Context context) {
        File dir = new File(context.getFilesDir(), "storo");
        if (!dir.equals(sDir)) {
            MEMORY.clear();
        }
        dir.mkdirs();
        sDir = dir;
    }

    public static PutBuilder put(String key, Object value) {
        return new PutBuilder(key, value);
    }

    public static <T> GetBuilder<T> get(String key, Class<T> type) {
        return new GetBuilder<>(key, type);
    }

    public static synchronized void delete(String key) {
        MEMORY.remove(key);
        File file = file(key);
        if (file != null) {
            file.delete();
        }
    }

    private static File file(String key) {
        return sDir == null ? null : new File(sDir, key + ".json");
    }

    private static synchronized boolean write(String key, Object value) {
        File file = file(key);
        if (file != null) {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                GSON.toJson(value, writer);
            } catch (Exception e) {
                return false;
            }
        }
        MEMORY.put(key, value);
        return true;
    }

    private static synchronized <T> T read(String key, Class<T> type) {
        Object value = MEMORY.get(key);
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        File file = file(key);
        if (file == null || !file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            T read = GSON.fromJson(reader, type);
            if (read != null) {
                MEMORY.put(key, read);
            }
            return read;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A pending put; execute stores the value and tells whether it was written.
     */
    public static class PutBuilder {

        private final String mKey;
        private final Object mValue;

        PutBuilder(String key, Object value) {
            mKey = key;
            mValue = value;
        }

        public boolean execute() {
            return write(mKey, mValue);
        }
    }

    /**
     * A pending get; execute returns the stored value, or null when there is none.
     */
    public static class GetBuilder<T> {

        private final String mKey;
        private final Class<T> mType;

        GetBuilder(String key, Class<T> type) {
            mKey = key;
            mType = type;
        }

        public T execute() {
            return read(mKey, mType);
        }
    }
}
