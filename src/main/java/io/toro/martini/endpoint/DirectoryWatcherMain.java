package io.toro.martini.endpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a directory watcher endpoint and prints each context it fires, until it is stopped.
 * Arguments: the directory, the recursive flag (true or false), then one or more event types
 * (ADDITION, MODIFICATION, DELETION).
 */
public final class DirectoryWatcherMain {

    public static void main(String[] args) throws InterruptedException {
        List<DirectoryWatcherEndpoint.EventType> eventTypes = new ArrayList<>();
        for(int i = 2; i < args.length; i++) {
            eventTypes.add(DirectoryWatcherEndpoint.EventType.valueOf(args[i]));
        }
        DirectoryWatcherEndpoint endpoint = new DirectoryWatcherEndpoint(args[0], Boolean.parseBoolean(args[1]), eventTypes);

        new DirectoryWatcherDeferredTriggerFactory().create(endpoint, System.out::println);

        // The watch thread is a daemon, so this thread keeps the program alive until it is stopped.
        Thread.currentThread().join();
    }
}
