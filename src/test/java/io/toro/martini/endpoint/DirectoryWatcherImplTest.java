/*
 * Tests DirectoryWatcherImpl directly: watches made with createWatcher, listeners added to them,
 * and paths reported with an action. A listener here records lines such as ADDED new/nested into a
 * copy-on-write list, since the watch thread writes it while the test polls it through await. The
 * tests cover a single directory and a whole tree, a service that stops once nothing is watched
 * and starts again, and the inputs createWatcher rejects.
 */
package io.toro.martini.endpoint;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchEvent;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryWatcherImplTest {
    /**
     * All three standard watch event kinds.
     */
    private static final WatchEvent.Kind<?>[] ALL_KINDS = { ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE };

    @TempDir
    Path dir;

    private final DirectoryWatcherImpl service = new DirectoryWatcherImpl();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @AfterEach
    void closeService() {
        service.close();
    }

    /**
     * Waits up to ten seconds for the condition, failing the test if it never holds.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // nanoTime is monotonic, so a change of the wall clock cannot shorten or stretch the ten
        // seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while(!condition.getAsBoolean()) {
            // Checked only after the condition fails, so a condition that holds at the deadline
            // still passes; polling every 10 ms gives about a thousand tries.
            assertTrue(System.nanoTime() < deadline, "timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    private DirectoryWatcher.Listener recorder(List<String> into) {
        // The reported path is made relative to the temporary directory, so a change to
        // dir/new/nested is recorded as ADDED new/nested.
        return (path, action) -> into.add(action + " " + dir.relativize(path));
    }

    @Test
    void watchesOneDirectoryForTheKindsAsked() throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        DirectoryWatcher.Watcher watcher = service.createWatcher(dir.toString(), false, ALL_KINDS);
        // The throwing listener is added first; the recorder must still get every event, so one
        // failing listener must not stop the others.
        watcher.addListener((path, action) -> { throw new IllegalStateException("a failing listener"); });
        watcher.addListener(recorder(events));
        List<String> deletions = new CopyOnWriteArrayList<>();
        // A second watcher on the same directory asks only for deletions.
        DirectoryWatcher.Watcher deletionWatcher =
                service.createWatcher(dir.toString(), false, new WatchEvent.Kind<?>[] { ENTRY_DELETE });
        deletionWatcher.addListener(recorder(deletions));

        // This file is one level down, so the non-recursive watch must not report it; it may show
        // as a change to sub itself, which is why the last check looks only for its name.
        Files.createFile(dir.resolve("sub/ignored"));
        Files.createFile(dir.resolve("f"));
        await("ADDED f", () -> events.contains("ADDED f"));
        Files.write(dir.resolve("f"), "more".getBytes(), StandardOpenOption.APPEND);
        await("MODIFIED f", () -> events.contains("MODIFIED f"));
        Files.delete(dir.resolve("f"));
        await("DELETED f", () -> events.contains("DELETED f") && deletions.contains("DELETED f"));

        // The deletion-only watcher saw exactly one event, none for the creation or the append.
        assertEquals(Collections.singletonList("DELETED f"), deletions);
        assertFalse(events.toString().contains("ignored"), events.toString());
    }

    @Test
    void watchesTreeAndUnwatchesEveryDirectoryInIt() throws Exception {
        Files.createDirectory(dir.resolve("old"));
        // The subdirectory old exists before the watch starts, so a recursive watch must cover
        // directories already in the tree.
        DirectoryWatcher.Watcher watcher = service.createWatcher(dir.toString(), true, ALL_KINDS);
        watcher.addListener(recorder(events));

        Files.createFile(dir.resolve("old/f"));
        Files.createDirectory(dir.resolve("new"));
        // Waiting until new is reported before creating nested inside it gives the service time to
        // watch new, so the creation of nested is not missed.
        await("ADDED new", () -> events.contains("ADDED new"));
        Files.createDirectory(dir.resolve("new/nested"));
        await("ADDED new/nested", () -> events.contains("ADDED new/nested"));
        Files.createFile(dir.resolve("new/nested/g"));
        await("files in the tree", () -> events.contains("ADDED old/f") && events.contains("ADDED new/nested/g"));

        // Unwatching a tree must drop the watch on every directory in it, even one added later,
        // and with no watch left the service stops.
        watcher.unwatch();
        assertTrue(service.getWatchersFor(dir.resolve("new/nested"), ENTRY_CREATE).isEmpty());
        assertFalse(service.isRunning());
    }

    @Test
    void stopsWithNothingToWatchAndStartsAgain() throws Exception {
        // Many rounds, since a start right after a stop used to lose its events only now and then.
        for(int round = 0; round < 300; round++) {
            // Each round makes a differently named file, so each round's check matches only its
            // own event.
            String added = "ADDED f" + round;
            DirectoryWatcher.Watcher watcher = service.createWatcher(dir.toString(), false, ALL_KINDS);
            DirectoryWatcher.Listener listener = recorder(events);
            watcher.addListener(listener);
            Files.createFile(dir.resolve("f" + round));
            await(added, () -> events.contains(added));

            // Even rounds end the watch with unwatch, odd rounds by removing its only listener;
            // either must stop the service at once, as the next line checks.
            if(round % 2 == 0) watcher.unwatch();
            else watcher.removeListener(listener);
            assertFalse(service.isRunning(), "running after round " + round);
        }

        DirectoryWatcher.Watcher watcher = service.createWatcher(dir.toString(), false, ALL_KINDS);
        watcher.addListener(recorder(events));
        // Adding a listener after all those stops starts the service again.
        assertTrue(service.isRunning());
        service.close();
        assertFalse(service.isRunning());
    }

    @Test
    void rejectsMissingDirectoryFileAndEmptyKinds() throws Exception {
        String file = Files.createFile(dir.resolve("file")).toString();

        // A missing path throws FileNotFoundException, while a regular file or an empty kinds
        // array throws IllegalArgumentException.
        assertThrows(FileNotFoundException.class,
                () -> service.createWatcher(dir.resolve("missing").toString(), false, ALL_KINDS));
        assertThrows(IllegalArgumentException.class, () -> service.createWatcher(file, false, ALL_KINDS));
        assertThrows(IllegalArgumentException.class,
                () -> service.createWatcher(dir.toString(), false, new WatchEvent.Kind<?>[0]));
    }
}
