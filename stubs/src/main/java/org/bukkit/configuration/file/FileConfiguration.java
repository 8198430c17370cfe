// Stand-in for the Bukkit API: the settings read from a plugin's config.yml, only the getters RealIP calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    private final Map<?, ?> values;

    protected FileConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    public boolean getBoolean(String path, boolean def) {
        // Keys are looked up only at the top level here, whereas Bukkit also resolves dotted paths
        // to nested sections.
        Object value = values.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = values.get(path);
        return value instanceof Integer ? (Integer) value : def;
    }

    public long getLong(String path, long def) {
        Object value = values.get(path);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = values.get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    list.add(String.valueOf(item));
                }
            }
        }
        return list;
    }
}
