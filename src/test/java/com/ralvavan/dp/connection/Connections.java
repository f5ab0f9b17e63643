package com.ralvavan.dp.connection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.codesrousseau.server.PublishingServer;

import java.io.File;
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

    private static PublishingServer sServer;
    private static boolean sHandlerStarted;

    private Connections() {
    }

    public static synchronized PublishingServer server() throws Exception {
        if (sServer == null) {
            Path source = new File(System.getProperty("user.dir"), "../stubs/server/data").toPath();
            Path data = Files.createTempDirectory("server-data");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    if (!file.equals(source)) {
                        Files.copy(file, data.resolve(source.relativize(file).toString()));
                    }
                }
            }
            sServer = new PublishingServer(data.toFile());
            // the port is fixed: wait while another test run on this machine holds it
            for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(500)) {
                try {
                    sServer.start();
                    break;
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                }
            }
        }
        return sServer;
    }

    public static synchronized ConnectionHelper helper() {
        if (!sHandlerStarted) {
            ConnectionHelper.initHandler();
            sHandlerStarted = true;
        }
        ConnectionHelper connectionHelper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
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

    public static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("No answer in time");
    }

    public static <T> T await(AtomicReference<T> result) {
        await(() -> result.get() != null);
        return result.get();
    }
}
