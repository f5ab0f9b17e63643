package com.ralvavan.dp.connection;

import static org.junit.Assert.assertTrue;

import com.codesrousseau.server.PublishingServer;
import com.ralvavan.dp.reader.SampleReader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * ConnectionHelper as the application starts it, the publishing-server stand-in started once for
 * the test run on a copy of its data, and waits for their callbacks on the main looper.
 */
public final class Connections {

    /**
     * Started once and shared by every test class of the run; nothing here stops it.
     */
    private static PublishingServer sServer;
    /**
     * initHandler must run once per JVM, and before the first getInstance.
     */
    private static boolean sHandlerStarted;

    private Connections() {
    }

    public static synchronized PublishingServer server() throws Exception {
        if (sServer == null) {
            // Two minutes of waiting for another run on this machine to free the fixed port.
            sServer = start(120_000);
        }
        return sServer;
    }

    /**
     * A publishing-server stand-in started on a copy of its data. Its port is fixed: it waits that long while
     * another run on this machine holds it, then gives up with a BindException.
     */
    public static PublishingServer start(long waitMillis) throws Exception {
        // Each start gets a fresh temporary copy, so what tests change on the server never reaches
        // the data folder itself.
        PublishingServer server = new PublishingServer(copyData("", Files.createTempDirectory("server-data").toFile()));
        // Retries every 500 ms, and only on BindException. Any other failure ends the start at
        // once, and after the deadline the last BindException is thrown.
        for (long end = System.currentTimeMillis() + waitMillis; ; Thread.sleep(500)) {
            try {
                server.start();
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() >= end) {
                    throw e;
                }
            }
        }
    }

    /** Copies a folder of the stand-ins' data (of stubs/server/data, "" for all of it) into a folder, and gives that. */
    public static File copyData(String folder, File into) throws IOException {
        // Resolved from the working directory's parent, so the tests must run from a folder that
        // sits beside stubs.
        Path source = new File(System.getProperty("user.dir"), "../stubs/server/data/" + folder).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk gives each folder before its contents, so folders exist before their
            // files are copied in. The source itself is skipped, as the target folder already
            // exists. A file already present in the target makes Files.copy throw.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(source)) {
                    Files.copy(file, into.toPath().resolve(source.relativize(file).toString()));
                }
            }
        }
        return into;
    }

    public static synchronized ConnectionHelper helper() {
        if (!sHandlerStarted) {
            ConnectionHelper.initHandler();
            sHandlerStarted = true;
        }
        ConnectionHelper connectionHelper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        // The helper is handed out only once it reports itself initialised.
        await(connectionHelper::isInitialized);
        endConnectionLeftInFlight(connectionHelper);
        return connectionHelper;
    }

    /**
     * A connection that an earlier test left in flight never ends: Robolectric drops the main-looper
     * messages of a finished test, the one that ends the connection among them, and the requests
     * queued behind it would wait for ever. The helper is a singleton that outlives the test, so
     * its next test starts as a new start of the app would.
     */
    private static void endConnectionLeftInFlight(ConnectionHelper connectionHelper) {
        try {
            // These private field names must match ConnectionHelper's. If they are renamed there,
            // every test fails here with IllegalStateException.
            Field inProgress = ConnectionHelper.class.getDeclaredField("_isConnectionInProgress");
            inProgress.setAccessible(true);
            if (inProgress.getBoolean(connectionHelper)) {
                inProgress.setBoolean(connectionHelper, false);
                Field pending = ConnectionHelper.class.getDeclaredField("_pendingRequest");
                pending.setAccessible(true);
                ((List<?>) pending.get(connectionHelper)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for an answer, the main looper's clock staying where it is: only what is due runs, as these tests move
     * the clock themselves (to a retry, a minimum delay) and tell what came before it.
     */
    public static void await(BooleanSupplier done) {
        assertTrue("No answer in time", SampleReader.waitUntil(done, SampleReader.TIMEOUT, false));
    }

    public static <T> T await(AtomicReference<T> result) {
        // A null value counts as no answer yet, so a callback that sets null is never seen and the
        // wait times out.
        await(() -> result.get() != null);
        return result.get();
    }
}
