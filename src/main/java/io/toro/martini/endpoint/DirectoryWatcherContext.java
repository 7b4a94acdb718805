/*
 * Adds the file action to the file-based context and stores it twice: as the enum under
 * "fileAction" and as its string form under "action". The type map lists both keys' types
 * alongside the parent's keys.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;

import io.toro.martini.event.FileEvent;

import java.util.HashMap;
import java.util.Map;

class DirectoryWatcherContext extends FileBasedContext {
    private static final String KEY_ACTION = "fileAction";
    private static final String KEY_ACTION_STR = "action";

    private static final Map<String, Class> TYPE_MAP;

    static {
        final Map<String, Class> typeMap = new HashMap<>();
        typeMap.putAll(FileBasedContext.getTypeMap());
        typeMap.put(KEY_ACTION, FileEvent.Action.class);
        typeMap.put(KEY_ACTION_STR, String.class);

        // Copied into an immutable map, so callers of getTypeMap cannot change the types that all
        // instances share.
        TYPE_MAP = ImmutableMap.copyOf(typeMap);
    }

    public static Map<String, Class> getTypeMap() {
        return TYPE_MAP;
    }

    void setAction(FileEvent.Action action) {
        put(KEY_ACTION, action);
        put(KEY_ACTION_STR, action.toString());
    }

    @Override
    public String toString() {
        return "DirectoryWatcherContext{" + super.toString() + "}";
    }
}
