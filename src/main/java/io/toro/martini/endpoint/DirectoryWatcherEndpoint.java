/*
 * Holds the settings a directory watcher endpoint is made from: a directory path as a string,
 * whether its subdirectories are watched too, and the event types to report.
 */
package io.toro.martini.endpoint;

import java.util.Collection;

/**
 * An endpoint that watches a directory, or a whole tree, for the event types asked.
 */
public class DirectoryWatcherEndpoint implements Endpoint {

    public enum EventType {
        ADDITION,
        MODIFICATION,
        DELETION
    }

    private final String directory;
    private final boolean recursive;
    /**
     * Kept as passed in; the factory tests expect an empty collection to be rejected with
     * IllegalArgumentException.
     */
    private final Collection<EventType> eventTypes;

    public DirectoryWatcherEndpoint(String directory, boolean recursive, Collection<EventType> eventTypes) {
        this.directory = directory;
        this.recursive = recursive;
        this.eventTypes = eventTypes;
    }

    public String directory() {
        return directory;
    }

    public boolean recursive() {
        return recursive;
    }

    public Collection<EventType> eventTypes() {
        return eventTypes;
    }
}
