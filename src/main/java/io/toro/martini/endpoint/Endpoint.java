package io.toro.martini.endpoint;

/**
 * A source of events that fires triggers.
 */
public interface Endpoint {

    enum Type {
        DIRECTORY_WATCHER
    }
}
