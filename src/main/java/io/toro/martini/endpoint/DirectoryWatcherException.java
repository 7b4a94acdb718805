/*
 * Unchecked failure raised when a watcher cannot be set up, registered, started or closed,
 * optionally carrying a cause.
 */
package io.toro.martini.endpoint;

public class DirectoryWatcherException  extends RuntimeException {

    DirectoryWatcherException(String message) {
        super(message);
    }

    DirectoryWatcherException(String message, Throwable e) {
        super(message, e);
    }
}
