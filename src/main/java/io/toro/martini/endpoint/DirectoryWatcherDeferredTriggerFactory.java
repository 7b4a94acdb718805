/*
 * Builds directory-watcher triggers from endpoint settings. The endpoint's event types become NIO
 * watch kinds, the shared watcher is started if needed, and a watcher is created for the
 * directory. The new trigger is then registered as that watcher's listener. Stopping a trigger
 * detaches its watcher, while closing the factory closes the shared watcher that every trigger it
 * built depends on.
 */
package io.toro.martini.endpoint;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class DirectoryWatcherDeferredTriggerFactory extends BaseDeferredTriggerFactory<DirectoryWatcherEndpoint, Void> {
    private final DirectoryWatcher dirWatcher;

    DirectoryWatcherDeferredTriggerFactory() {
        this(new DirectoryWatcherImpl());
    }

    DirectoryWatcherDeferredTriggerFactory(DirectoryWatcher dirWatcher) {
        super(DirectoryWatcherEndpoint.class);
        this.dirWatcher = dirWatcher;
    }

    @Override
    public DeferredTrigger<Void> create(DirectoryWatcherEndpoint endpoint, Trigger trigger) {
        boolean recursive = endpoint.recursive();
        String directory = endpoint.directory();
        // The path comes from the watcher's own file system, so it compares equal to the paths the
        // watcher later reports. onChange relies on this to detect deletion of the watched
        // directory.
        final Path path = dirWatcher.getFileSystem().getPath(directory);
        // Converted before anything is started, so an empty event-type set fails without side
        // effects.
        final WatchEvent.Kind<?>[] events = eventTypesToEvents(endpoint.eventTypes());

        dirWatcher.runIfNotRunning();
        try {
            // With DirectoryWatcherImpl, a missing directory raises FileNotFoundException, an
            // IOException, which is rewrapped below. A non-directory path or empty kinds raise
            // IllegalArgumentException, which passes through unchanged.
            DirectoryWatcher.Watcher watcher = dirWatcher.createWatcher(directory, recursive, events);

            // super.stop marks the trigger stopped; only the first stop detaches the watcher and
            // runs the caller's callback.
            DirectoryWatcherDeferredTrigger dwTrigger = new DirectoryWatcherDeferredTrigger(trigger, path) {
                @Override
                public void stop(Runnable callback) {
                    super.stop(() -> {
                        watcher.unwatch();
                        callback.run();
                    });
                }
            };

            // With DirectoryWatcherImpl, adding the first listener is what registers the root
            // directory with the watch service.
            watcher.addListener(dwTrigger);
            return dwTrigger;
        } catch(IOException e) {
            throw new DirectoryWatcherException(
                    "Failed to add Directory Watcher for directory '" + directory + "', reason: " + e.getMessage(), e
            );
        }
    }

    public Map<String, Class> getContextTypeMap() {
        return DirectoryWatcherContext.getTypeMap();
    }

    public Endpoint.Type getTriggerType() {
        return Endpoint.Type.DIRECTORY_WATCHER;
    }

    private WatchEvent.Kind<?>[] eventTypesToEvents(Collection<DirectoryWatcherEndpoint.EventType> eventTypes) {
        // An empty set would produce no watch kinds, and createWatcher rejects that as well.
        if(eventTypes.isEmpty()) throw new IllegalArgumentException("Event Types is empty");

        List<WatchEvent.Kind<?>> kindList = new ArrayList<>();

        if(eventTypes.contains(DirectoryWatcherEndpoint.EventType.ADDITION))
            kindList.add(StandardWatchEventKinds.ENTRY_CREATE);
        if(eventTypes.contains(DirectoryWatcherEndpoint.EventType.MODIFICATION))
            kindList.add(StandardWatchEventKinds.ENTRY_MODIFY);
        if(eventTypes.contains(DirectoryWatcherEndpoint.EventType.DELETION))
            kindList.add(StandardWatchEventKinds.ENTRY_DELETE);

        // Example: {DELETION, ADDITION} gives [ENTRY_CREATE, ENTRY_DELETE]. The output order is
        // always create, modify, delete, whatever the input's order.
        return kindList.toArray(new WatchEvent.Kind[0]);
    }

    public void close() {
        dirWatcher.close();
    }
}
