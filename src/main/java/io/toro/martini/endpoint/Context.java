package io.toro.martini.endpoint;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values that a trigger hands on. Closing the context closes the values that it holds
 * that are closeable.
 */
public class Context implements AutoCloseable {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public void close() throws IOException {
        for(Object value : values.values()) {
            if(value instanceof Closeable) ((Closeable) value).close();
        }
    }

    @Override
    public String toString() {
        return "values=" + values;
    }
}
