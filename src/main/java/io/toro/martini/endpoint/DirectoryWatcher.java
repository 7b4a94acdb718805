package io.toro.martini.endpoint;

import io.toro.martini.event.FileEvent;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.Collection;

/**
 * Service that watches a directory for changes.
 */
public interface DirectoryWatcher extends Closeable {

    /**
     * If the service is currently scanning for changes in the directory.
     * @return true if it is running; false if not.
     */
    boolean isRunning();

    /**
     * Synchronously start the service (run the service).
     * This is the equivalent of {@link Runnable#run()}.
     */
    void run();

    /**
     * Run the service if it is not running yet.
     */
    default void runIfNotRunning() {
        // Skips starting when already running; the check and the start are separate calls, so
        // DirectoryWatcherImpl.run guards against a second start itself.
        if (!isRunning()) run();
    }

    FileSystem getFileSystem();

    /**
     * Creating a watcher starts no notifications by itself: changes are delivered only to
     * listeners added to the returned watcher.
     */
    Watcher createWatcher(String directory, boolean recursive, WatchEvent.Kind<?>[] kinds)
            throws DirectoryWatcherException, IOException;

    @Override
    void close();

    interface Watcher {

        /**
         * Stop watching associated directory.
         */
        void unwatch();

        void addListener(Listener listener);

        void removeListener(Listener listener);

        Collection<Listener> getListeners();
    }

    interface Listener {
        /**
         * Implementations may throw; DirectoryWatcherImpl logs the error per listener and keeps
         * notifying the others.
         */
        void onChange(Path path, FileEvent.Action action) throws Throwable;

        /**
         * Called when the watch thread dies from an unexpected error; by default nothing happens.
         */
        default void onSuddenShutdown(Throwable cause) { }
    }
}
