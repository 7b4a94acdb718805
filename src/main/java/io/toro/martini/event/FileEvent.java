package io.toro.martini.event;

/**
 * A change to a file, as told to directory watcher listeners.
 */
public final class FileEvent {

    public enum Action {
        ADDED,
        MODIFIED,
        DELETED
    }
}
