/*
 * Watches directories through one NIO WatchService that a single daemon thread drains. Each
 * registered directory maps to an entry holding its WatchKey and the watchers interested in it. A
 * recursive watch adds sub-watchers that share the root's listeners, kinds and hash. The thread
 * takes each signalled key, resolves event paths, extends recursive watches into new directories,
 * drops watchers of deleted subdirectories, and calls listeners whose kinds match. The service
 * starts when registration needs it and closes when the last path registration is removed; an
 * unexpected error closes it and calls every listener's onSuddenShutdown.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.sun.nio.file.SensitivityWatchEventModifier;

import io.toro.martini.event.FileEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link DirectoryWatcher}
 */
public final class DirectoryWatcherImpl implements DirectoryWatcher {

    private static final Logger logger = LoggerFactory.getLogger(DirectoryWatcherImpl.class);
    private static final String THREAD_NAME = "Martini Runtime Directory Watcher thread";

    /**
     * Every directory is registered for all three kinds, because several watchers with different
     * kinds may share one key. Filtering by kind happens per watcher at dispatch time.
     */
    private static final WatchEvent.Kind<?>[] ALL_KINDS = {
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY
    };

    private final FileSystem fileSystem;
    /**
     * Used by both caller threads and the watch thread. An entry is removed, and its key
     * cancelled, once it holds no watchers.
     */
    private final Map<Path, Watchers> pathWatchers = new ConcurrentHashMap<>();
    /**
     * Collects every listener added through any watcher, so a fatal error on the watch thread can
     * reach them all.
     */
    private final Set<Listener> suddenShutdownListeners = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Replaced on each run; close uses these to stop that run's thread and service.
     */
    private Thread thread;
    private WatchService watchService;

    public DirectoryWatcherImpl() {
        this(FileSystems.getDefault());
    }

    public DirectoryWatcherImpl(FileSystem fileSystem) {
        this.fileSystem = Preconditions.checkNotNull(fileSystem, "null fileSystem");
    }

    @VisibleForTesting
    Set<Watcher> getWatchersFor(Path path, WatchEvent.Kind<?> kind) {
        Watchers watchers = pathWatchers.get(path);
        if(watchers == null) return Collections.emptySet();

        return new HashSet<>(watchers.container);
    }

    @Override
    public Watcher createWatcher(String directory, boolean recursive, WatchEvent.Kind<?>[] kinds) throws IOException {
        Path path = fileSystem.getPath(directory);

        // The checks run in order: existence, then directory type, then kinds. A missing path
        // therefore fails with FileNotFoundException before any other check.
        if(!Files.exists(path)) throw new FileNotFoundException("directory doesn't exist: " + directory);
        if(!Files.isDirectory(path)) throw new IllegalArgumentException("directory is not a valid directory: " + directory);

        if(kinds.length == 0) throw new IllegalArgumentException("kinds are empty");

        // The root is not registered until its first listener is added; subdirectories are
        // registered right away, with the service started first if it is not running.
        Watcher watcher = new Watcher(path, recursive, kinds);
        if(recursive) registerSubWatchers(watcher);
        return watcher;
    }

    private void registerSubWatchers(Watcher watcher) throws IOException {
        // Started first because each sub-watcher registers its path immediately, and registration
        // needs a live WatchService.
        runIfNotRunning();
        // The walk reaches directories at every depth, and each becomes a sub-watcher recorded in
        // this root.
        Files.walkFileTree(watcher.path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
                // The walk visits the root too. It is skipped because the root registers only when
                // its first listener is added.
                if(path.equals(watcher.path)) return FileVisitResult.CONTINUE;

                watcher.addSubWatcher(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void run() {
        // Only the caller that flips the flag from false to true creates a service and thread;
        // concurrent or repeated calls return at once.
        if(!running.compareAndSet(false, true)) {
            logger.debug("'{}' is already running", THREAD_NAME);
            return;
        }

        logger.debug("Starting '{}'...", THREAD_NAME);

        try {
            watchService = fileSystem.newWatchService();
        } catch(IOException e) {
            throw new DirectoryWatcherException("Failed to create new watch service", e);
        }

        thread = new Thread(new DirectoryWatcherRunnable(), THREAD_NAME);
        // A daemon thread, so an open watcher never keeps the JVM alive.
        thread.setDaemon(true);
        try {
            thread.start();
        } catch(IllegalThreadStateException e) {
            // Cleared so that a later run can try again.
            running.set(false);
            throw new DirectoryWatcherException("Failed to start " + THREAD_NAME, e);
        }
        logger.debug("'{}' has started", THREAD_NAME);
    }

    @Override
    public void close() {
        // Only the caller that clears the flag proceeds, so close runs at most once per run.
        if(!running.compareAndSet(true, false)) {
            logger.debug("'{}' is already closed", THREAD_NAME);
            return;
        }

        // Each of these ends a blocked take(): the interrupt by InterruptedException, the close by
        // ClosedWatchServiceException.
        thread.interrupt();
        try {
            watchService.close();

            // Closing the service invalidates every WatchKey, so the registrations that hold them
            // are dropped as well.
            if (!pathWatchers.isEmpty()) {
                pathWatchers.clear();
            }

            logger.debug("{} has been closed.", THREAD_NAME);
        } catch(IOException e) {
            // Set back because the service is still open after a failed close.
            running.set(true);
            throw new DirectoryWatcherException("Failed to close " + THREAD_NAME, e);
        }
    }

    private final class Watcher implements DirectoryWatcher.Watcher {
        /**
         * Equality and hashing rest on this value alone. Sub-watchers copy it, so in sets a
         * sub-watcher and its root are interchangeable.
         */
        private final int hashCode;

        /**
         * Null for a root watcher. For a sub-watcher, it is the root that records its path in
         * subPaths.
         */
        private Watcher parentWatcher;
        private final Path path;
        private final boolean recursive;
        private final WatchEvent.Kind<?>[] events;
        /**
         * Filled only on root watchers: every subdirectory path under the watch, at any depth.
         */
        private final Set<Path> subPaths;
        /**
         * The same set instance is shared by a root and all its sub-watchers, so a listener added
         * to the root fires for events in any subdirectory.
         */
        private final Set<Listener> listeners;

        Watcher(Path path, boolean recursive, WatchEvent.Kind<?>[] events) {
            // A random UUID mixed with the current time gives each root watcher a distinct hash
            // with high probability.
            this(Objects.hash(UUID.randomUUID(), System.currentTimeMillis()), path, recursive, events,
                    ConcurrentHashMap.newKeySet());
        }

        Watcher(int hashCode, Path path, boolean recursive, WatchEvent.Kind<?>[] events, Set<Listener> listeners) {
            this.hashCode = hashCode;
            this.path = path;
            this.recursive = recursive;
            this.events = events;
            this.listeners = listeners;
            subPaths = ConcurrentHashMap.newKeySet();
        }

        @Override
        public void unwatch() {
            // On a root, this removes each subdirectory's registration. This works because its
            // sub-watchers equal it by hash. On a sub-watcher, subPaths is empty, so only its own
            // path is removed.
            for(Path subPath : subPaths) {
                removePathWatcher(subPath, this);
            }
            subPaths.clear();

            removePathWatcher(path, this);

            // After this close, a later addListener or recursive createWatcher starts a fresh
            // service and thread.
            if(pathWatchers.isEmpty() && isRunning()) {
                // no more path watchers, so the watcher service is turned off
                DirectoryWatcherImpl.this.close();
            }

            // clean up sudden shutdown listeners; a sub-watcher shares its root's listeners, so
            // only the root's unwatch removes them
            if(parentWatcher == null) listeners.forEach(suddenShutdownListeners::remove);

            // A sub-watcher removed on its own, as when its directory is deleted, is dropped from
            // the root's list, so the root's later unwatch skips that path.
            if(parentWatcher!=null) {
                parentWatcher.subPaths.remove(path);
            }
        }

        private void removePathWatcher(Path path, Watcher watcher) {
            Watchers watchers = pathWatchers.get(path);
            if(watchers == null) return;

            watchers.container.remove(watcher);

            if(watchers.isEmpty()) {
                // The key may already be invalid after its directory was deleted or the service
                // closed.
                if(watchers.watchKey.isValid()) watchers.watchKey.cancel();
                pathWatchers.remove(path);
            }
        }

        @Override
        public void addListener(Listener listener) {
            // New entries register against the current WatchService, so it must already exist.
            runIfNotRunning();

            // Only the first listener registers the root path; later listeners just join the
            // shared set. After the last listener is removed, the next one registers again.
            if(listeners.isEmpty()) {
                pathWatchers.computeIfAbsent(path, k -> new Watchers(k)).container.add(this);
            }

            listeners.add(listener);
            suddenShutdownListeners.add(listener);
        }

        @Override
        public void removeListener(Listener listener) {
            listeners.remove(listener);
            suddenShutdownListeners.remove(listener);

            // Removing the last listener unwatches the whole tree, which can close the service.
            if (listeners.isEmpty()) {
                unwatch();
            }
        }

        @Override
        public Set<Listener> getListeners() {
            // A read-only view that reflects later changes to the live set.
            return Collections.unmodifiableSet(listeners);
        }

        private void addSubWatcher(Path subPath) {
            // Every subdirectory is recorded in the root watcher, so that its unwatch reaches
            // subdirectories of subdirectories made after the watch began.
            Watcher rootWatcher = parentWatcher == null ? this : parentWatcher;
            rootWatcher.subPaths.add(subPath);

            // Built from this watcher's hash, kinds, recursion flag and listener set, so it
            // dispatches exactly as the root would.
            Watcher subWatcher = new Watcher(hashCode, subPath, recursive, events, listeners);
            subWatcher.parentWatcher = rootWatcher;

            // computeIfAbsent registers the key on first use. Adding the same subdirectory again
            // for this watch changes nothing, because the new sub-watcher equals the existing one.
            pathWatchers.computeIfAbsent(subPath, k -> new Watchers(k)).container.add(subWatcher);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Watcher watcher = (Watcher) o;
            return hashCode == watcher.hashCode;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    private class Watchers {

        private final Set<Watcher> container;
        private final WatchKey watchKey;

        /**
         * Registration happens in the constructor, so every entry has a key. Any failure is
         * wrapped, including a service that is closed or not yet created. HIGH asks polling
         * watch-service implementations to check at their shortest interval.
         */
        private Watchers(Path path) {
            container = ConcurrentHashMap.newKeySet();
            try {
                watchKey = path.register(watchService, ALL_KINDS, SensitivityWatchEventModifier.HIGH);
            } catch (Exception e) {
                throw new DirectoryWatcherException("Failed to register watchers for path '" + path + "'", e);
            }
        }

        private boolean isEmpty() {
            return container.isEmpty();
        }
    }

    private class DirectoryWatcherRunnable implements Runnable {
        @Override
        public void run() {
            try {
                while (running.get()) {
                    // Blocks until a key is signalled. Closing the service or interrupting the
                    // thread ends the loop through the catch clauses below.
                    WatchKey watchKey = watchService.take();
                    Path watchingPath = (Path) watchKey.watchable();

                    Watchers watchers = pathWatchers.get(watchingPath);

                    // A key without an entry belongs to a path already unwatched, and cancelling
                    // it stops further signals.
                    if (watchers == null) {
                        logger.debug("No registered watchers found for '{}'", watchingPath);
                        watchKey.cancel();
                        continue;
                    }

                    for (WatchEvent<?> e : watchKey.pollEvents()) {
                        WatchEvent.Kind<?> event = e.kind();

                        if (event == StandardWatchEventKinds.OVERFLOW) {
                            logger.warn("OVERFLOW event detected for: {}", e.context());
                            continue;
                        }

                        // do a null check on the event context
                        Path relativePath = (Path) e.context();

                        if (relativePath == null) {
                            logger.warn("Received '{}' but event context is null: {}", event.name(), e.toString());
                            continue;
                        }

                        // Contexts are names relative to the watched directory. For example,
                        // watching /data, a context of report.txt becomes /data/report.txt.
                        Path subPath = watchingPath.resolve(relativePath);

                        // Checked on disk when the event is handled, so a directory that is
                        // already gone again counts as a file.
                        boolean directoryCreated = (event == StandardWatchEventKinds.ENTRY_CREATE) &&
                                Files.isDirectory(subPath);
                        FileEvent.Action action = eventToAction(event);

                        // When a directory is deleted, every watcher registered for that path is
                        // unwatched, which cancels its key and drops its entry.
                        for (Watcher watcher : watchers.container) {
                            if (directoryCreated && watcher.recursive) {
                                watcher.addSubWatcher(subPath);
                            } else if (event == StandardWatchEventKinds.ENTRY_DELETE) {
                                Watchers subWatchers = pathWatchers.get(subPath);
                                if (subWatchers != null) {
                                    for (Watcher subWatcher : subWatchers.container) {
                                        subWatcher.unwatch();
                                    }
                                }
                            }

                            // The structural updates above run whatever kinds the watcher asked
                            // for, and only the listener call is filtered. For example, a watcher
                            // for deletions only still extends into new subdirectories.
                            if (listeningToEvent(watcher.events, event)) {
                                triggerChangeListeners(watcher.listeners, subPath, action);
                            }
                        }
                    }

                    // A failed reset means the key is invalid, e.g. the directory was deleted.
                    // Each watcher is removed, and a DELETED for the directory itself goes out to
                    // root watchers; a subdirectory's deletion is told through its parent's event.
                    if (!watchKey.reset()) {
                        for (Watcher watcher : watchers.container) {
                            watcher.unwatch();

                            if (watcher.parentWatcher == null && listeningToEvent(watcher.events, StandardWatchEventKinds.ENTRY_DELETE)) {
                                triggerChangeListeners(watcher.listeners, watchingPath, FileEvent.Action.DELETED);
                            }
                        }
                        logger.debug("Directory Watchers are removed for directory: '{}'", watchingPath);
                    }
                }
            } catch (ClosedWatchServiceException e) {
                // close() has already cleared the flag; clearing it here could stop a service
                // that was started again since.
                logger.debug("WatchService.take() was interrupted by ClosedWatchServiceException " +
                        "(caused by WatchService.close()), terminating Thread (as planned).", e);
            } catch (InterruptedException e) {
                // Restores the interrupt status before the thread ends.
                Thread.currentThread().interrupt();
                logger.debug("Thread InterruptedException, terminating (as planned, if caused by DirectoryWatcher.close()).", e);
            } catch (Throwable e) {
                // Clears the flag and closes the watch service, which a later close would skip.
                close();
                triggerSuddenShutdownListeners(e);
                // Rethrown after listeners are told, so the thread ends with the original error.
                throw e;
            }
        }

        /**
         * Identity comparison works because the standard watch kinds are singleton constants.
         */
        private boolean listeningToEvent(WatchEvent.Kind<?>[] kinds, WatchEvent.Kind<?> kind) {
            for (WatchEvent.Kind<?> k : kinds) {
                if (k == kind) return true;
            }
            return false;
        }

        /**
         * Anything other than modify or create maps to DELETED. OVERFLOW never reaches here
         * because the loop skips it.
         */
        private FileEvent.Action eventToAction(WatchEvent.Kind<?> kind) {
            if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                return FileEvent.Action.MODIFIED;
            } else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                return FileEvent.Action.ADDED;
            } else {
                return FileEvent.Action.DELETED;
            }
        }

        private void triggerSuddenShutdownListeners(Throwable e) {
            // Called after close, so listeners see a service that is already stopped.
            suddenShutdownListeners.forEach(l -> l.onSuddenShutdown(e));
        }

        private void triggerChangeListeners(Set<Listener> listeners, Path path, FileEvent.Action action) {
            for (Listener listener : listeners) {
                // Each listener's failure is logged and swallowed, so one failing listener neither
                // skips the others nor stops the watch thread.
                try {
                    listener.onChange(path, action);
                } catch (Throwable throwable) {
                    logger.error("An error was encountered while invoking listener '{}' on path '{}' on '{}' event",
                            listener, path, action, throwable);
                }
            }
        }
    }
}
