/*
 * Tests the directory watcher trigger factory against a real DirectoryWatcherImpl on a temporary
 * directory. Each test makes triggers through the factory, changes files, and polls with the
 * shared await helper until the recording trigger has seen the change. The watch thread appends to
 * the shared list while the test thread reads it, which is why that list is copy-on-write. The
 * tests also check that a deleted directory or a dying watch thread stops a watch, that bad
 * endpoints are rejected, and that the command-line main prints what it fires.
 */
package io.toro.martini.endpoint;

import static io.toro.martini.endpoint.DirectoryWatcherImplTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.martini.event.FileEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryWatcherDeferredTriggerFactoryTest {

    @TempDir
    Path dir;

    /**
     * Made fresh for each test instance and shared with the factory, so tests can ask it directly
     * which watchers remain and whether it runs.
     */
    private final DirectoryWatcherImpl service = new DirectoryWatcherImpl();
    private final DirectoryWatcherDeferredTriggerFactory factory = new DirectoryWatcherDeferredTriggerFactory(service);
    /**
     * The values of each fired context, named as in the context type map, read while it was open.
     */
    private final List<Map<String, Object>> fired = new CopyOnWriteArrayList<>();

    @AfterEach
    void closeFactory() {
        factory.close();
    }

    private DirectoryWatcherEndpoint endpoint(Path directory, DirectoryWatcherEndpoint.EventType... eventTypes) {
        // Watches are never recursive here; passing values() asks for all three event types.
        return new DirectoryWatcherEndpoint(directory.toString(), false, Arrays.asList(eventTypes));
    }

    /**
     * The file stream must be read here, because the context is closed after firing and the test
     * expects its stream closed by then; a deletion has no stream, so content stays unset.
     */
    private void record(Context context) throws IOException {
        Map<String, Object> values = new HashMap<>();
        factory.getContextTypeMap().keySet().forEach(key -> values.put(key, context.get(key)));
        InputStream file = (InputStream) context.get("file");
        if(file != null) values.put("content", new String(file.readAllBytes()));
        fired.add(values);
    }

    private boolean wasFired(FileEvent.Action action, Path path) {
        // The fileAction value is an enum, so identity comparison is enough.
        return fired.stream().anyMatch(values -> values.get("fileAction") == action && path.equals(values.get("filePath")));
    }

    @Test
    void firesTriggerOnceForEachChangeWithItsContext() throws Exception {
        Path watched = Files.createDirectory(dir.resolve("watched"));
        Path file = watched.resolve("f");
        factory.create(endpoint(watched, DirectoryWatcherEndpoint.EventType.values()), this::record);

        // Writing elsewhere and moving atomically makes the file appear with its content in one
        // step, so only ADDED is reported; a create then a write could also give MODIFIED and
        // break the count of three.
        Files.move(Files.write(dir.resolve("staged"), "hello".getBytes()), file, StandardCopyOption.ATOMIC_MOVE);
        // Waiting after each change keeps the three contexts in order: ADDED at 0, MODIFIED at 1,
        // DELETED at 2.
        await("ADDED f", () -> wasFired(FileEvent.Action.ADDED, file));
        Files.write(file, " world".getBytes(), StandardOpenOption.APPEND);
        await("MODIFIED f", () -> wasFired(FileEvent.Action.MODIFIED, file));
        Files.delete(file);
        await("DELETED f", () -> wasFired(FileEvent.Action.DELETED, file));

        assertEquals(3, fired.size(), fired.toString());
        Map<String, Object> added = fired.get(0);
        // The action key holds the name as a string, while fileAction holds the enum.
        assertEquals("ADDED", added.get("action"));
        assertEquals("hello", added.get("content"));
        assertEquals("hello world", fired.get(1).get("content"));
        assertNull(fired.get(2).get("file"));
        // Reading a stream after its context has closed it throws IOException.
        assertThrows(IOException.class, () -> ((InputStream) added.get("file")).read(), "closed after firing");
        factory.getContextTypeMap().forEach((key, type) -> assertTrue(type.isInstance(added.get(key)), key));
        assertEquals(Endpoint.Type.DIRECTORY_WATCHER, factory.getTriggerType());
    }

    @Test
    void triggerStopsWhenItsDirectoryIsDeletedOrTheServiceDies() throws Exception {
        Path deleted = Files.createDirectory(dir.resolve("deleted"));
        factory.create(endpoint(deleted, DirectoryWatcherEndpoint.EventType.DELETION), this::record);
        // The trigger the factory returns is cast to the watcher listener, so this test can signal
        // a shutdown through it.
        DirectoryWatcher.Listener other = (DirectoryWatcher.Listener)
                factory.create(endpoint(dir, DirectoryWatcherEndpoint.EventType.ADDITION), this::record);

        Files.delete(deleted);
        await("DELETED deleted", () -> wasFired(FileEvent.Action.DELETED, deleted));
        // Deleting the watched directory drops its watchers, but the service keeps running for the
        // other watch on the parent.
        assertTrue(service.getWatchersFor(deleted, null).isEmpty());
        assertTrue(service.isRunning());

        // Tells the listener that the watch thread died; the whole service is expected to stop,
        // not just this watch.
        other.onSuddenShutdown(new IllegalStateException("the watch thread died"));
        assertFalse(service.isRunning());
    }

    @Test
    void rejectsMissingDirectoryAndEmptyEventTypes() {
        // The service itself throws FileNotFoundException for a missing directory; through the
        // factory it must surface as DirectoryWatcherException.
        assertThrows(DirectoryWatcherException.class,
                () -> factory.create(endpoint(dir.resolve("missing"), DirectoryWatcherEndpoint.EventType.ADDITION), this::record));
        assertThrows(IllegalArgumentException.class,
                () -> factory.create(new DirectoryWatcherEndpoint(dir.toString(), false, Collections.emptyList()), this::record));
    }

    @Test
    void mainPrintsEachFiredContext() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            // main joins its own thread and never returns, so it runs on a daemon thread that
            // cannot keep the test JVM alive.
            Thread main = new Thread(() -> {
                try {
                    DirectoryWatcherMain.main(new String[] { dir.toString(), "true", "ADDITION" });
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            main.setDaemon(true);
            main.start();
            // main only reaches join, and so the WAITING state, after create has returned, which
            // ensures the watch exists before the file is made.
            await("the watch to start", () -> main.getState() == Thread.State.WAITING);

            Files.createFile(dir.resolve("f"));
            // Context prints as values= plus its map, so an addition shows as action=ADDED.
            await("a printed context", () -> printed.toString().contains("action=ADDED"));
            assertTrue(printed.toString().contains(dir.resolve("f").toString()), printed.toString());
        } finally {
            // Restores standard output even when an assertion fails.
            System.setOut(out);
        }
    }
}
