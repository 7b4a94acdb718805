package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A context about one file: its path and, for a regular file that exists, its content.
 */
public class FileBasedContext extends Context {
    private static final String KEY_FILE_PATH = "filePath";
    private static final String KEY_FILE = "file";

    private static final Map<String, Class> TYPE_MAP = ImmutableMap.of(
            KEY_FILE_PATH, Path.class,
            KEY_FILE, InputStream.class);

    public static Map<String, Class> getTypeMap() {
        return TYPE_MAP;
    }

    void setFilePath(Path path) {
        put(KEY_FILE_PATH, path);
    }

    /**
     * Stores the path and opens the file's content for reading; the stream is closed with the
     * context.
     */
    void setFile(Path path) {
        setFilePath(path);
        try {
            put(KEY_FILE, Files.newInputStream(path));
        } catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
