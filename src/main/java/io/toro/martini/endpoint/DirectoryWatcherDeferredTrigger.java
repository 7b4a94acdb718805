/*
 * Adapts a directory-watcher listener to a trigger. Each reported change is packed into a fresh
 * DirectoryWatcherContext and handed to the wrapped trigger on the calling thread. Deletion of the
 * watched directory itself, or a sudden shutdown, stops the trigger once, and the stop callback
 * logs a warning. The deletion event that causes the stop is still passed to the trigger
 * afterwards.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import io.toro.martini.event.FileEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DirectoryWatcherDeferredTrigger implements DeferredTrigger<Void>, DirectoryWatcher.Listener {
    private static final Logger logger = LoggerFactory.getLogger(DirectoryWatcherDeferredTrigger.class);

    private final Trigger delegate;
    private final Path watchingPath;
    private final AtomicBoolean stopped;

    DirectoryWatcherDeferredTrigger(Trigger trigger, Path watchingPath) {
        this.delegate = Preconditions.checkNotNull(trigger, "null trigger");
        this.watchingPath = Preconditions.checkNotNull(watchingPath, "null watchingPath");
        this.stopped = new AtomicBoolean(false);
    }

    @Override
    public Void fire(Context context) {
        // The context is closed by try-with-resources once the delegate returns. Any context of
        // another type fails the cast here, which raises a ClassCastException that is rethrown as
        // is.
        try(DirectoryWatcherContext dwc = (DirectoryWatcherContext)context) {
            delegate.fire(dwc);
            return null;
        } catch(RuntimeException e) {
            throw e;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onChange(Path path, FileEvent.Action action) {
        if(action == FileEvent.Action.DELETED && path.equals(watchingPath)) {
            stop(() -> logger.warn("The directory watcher trigger '" + delegate + "' has stopped " +
                    "because the directory '" + watchingPath + "' is missing or the watcher for it became invalid."));
        }

        DirectoryWatcherContext dwc = new DirectoryWatcherContext();
        dwc.setAction(action);
        // A deleted path can no longer be inspected on disk, so it is recorded only as a path, and
        // so is a directory. Only an existing non-directory is set as the file.
        if (action.equals(FileEvent.Action.DELETED) || Files.isDirectory(path)) {
            dwc.setFilePath(path);
        } else {
            dwc.setFile(path);
        }
        fire(dwc);
    }

    @Override
    public void onSuddenShutdown(Throwable cause) {
        stop(() -> logger.warn("The directory watcher trigger '" + delegate + "' has stopped " +
                "because of an unexpected error.", cause));
    }

    public void stop(Runnable callback) {
        // compareAndSet lets exactly one caller, across threads, run a callback. Every later stop
        // does nothing.
        if(!stopped.compareAndSet(false, true)) return;
        callback.run();
    }
}
