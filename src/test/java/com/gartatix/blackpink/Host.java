/*
 * Test harness that stands in for the Android runtime and a media server in Robolectric tests.
 * Building one resets two static singletons and registers the new object as a local receiver for
 * the given actions, so `received` collects this test's broadcasts in order. Tests start services
 * through `app`. `startServices` drains Robolectric's queue of those starts into one instance per
 * class, and `run` and `until` repeat that while idling the main looper. `find`, `count` and
 * `await` then query `received`. `serve` starts one static loopback HTTP server for the whole JVM,
 * and its /slow.mp3 blocks on `releaseSlow`.
 */
package com.gartatix.blackpink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts each service the app asks for (one instance per
 * service, as Android keeps it), runs the main looper, and records the app's local broadcasts.
 * Also serves the tracks on loopback at the URLs of res/values/arrays.xml.
 */
final class Host extends BroadcastReceiver {
    /**
     * The port here must match the one `serve` binds, 8765, or the URLs point at nothing.
     */
    static final String BASE = "http://localhost:8765/";
    static final String CACHE = "com.gartatix.blackpink.AudioCache.broadcast.";
    /** Lets /slow.mp3 send the rest of its body. */
    static CountDownLatch releaseSlow;

    /**
     * The same Application whose queue of started services `startServices` drains.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. Clearing the map makes the next start of a class build and create a
     * fresh instance, which tests use to mimic a restarted service.
     */
    final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Broadcasts in arrival order. `find` returns the earliest match, so tests clear this between
     * phases when an older broadcast of the same action would otherwise be returned.
     */
    final List<Intent> received = new ArrayList<Intent>();
    /**
     * Pre-incremented before each `onStartCommand`, so ids start at 1 and never repeat across the
     * services of one host.
     */
    private int startId;

    Host(String... actions) {
        try {
            // A new process for each test: no broadcast manager or cache maps of an earlier one.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Setting the static field to null makes the next `getInstance` build a new manager
            // bound to this test's application.
            instance.set(null, null);
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of letting state from an
            // earlier test through.
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter without categories rejects intents that carry any, so adding the default
        // category lets intents that carry only that one still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This must come after the reset above, so the receiver lands on the new manager rather
        // than the discarded one.
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // `create()` runs `onCreate` exactly once per instance. Starts go through
            // `startServices`, so each service is created before its first `onStartCommand`.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        // The cast holds because the entry for a name was built from the class of that name.
        return (T) service;
    }

    /** Starts every service the app has asked for since the last call. */
    void startServices() {
        Intent intent;
        // Each call pops one queued start. Starts queued by a service during its own
        // `onStartCommand` are appended and picked up by this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists binds among the starts; every start of AudioCacheService has an action.
            if (intent.getAction() == null
                    && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            try {
                // Flags are always 0. A component that is not a Service makes `asSubclass` throw
                // ClassCastException, which fails the test.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    void run() {
        // Twenty rounds of starting, idling and 10 ms sleeps, roughly 200 ms at least, with no
        // condition to stop early. This gives background threads time to post work to the looper.
        for (int i = 0; i < 20; i++) {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Runs the app, as Android would, until condition holds. */
    void until(BooleanSupplier condition) {
        // A 10 s deadline. The condition is checked only after a round of starting and idling, so
        // a condition that is already true still runs one round first.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep(10);
        }
        // The message lists every recorded broadcast, to show what did arrive.
        fail("timed out; received " + received);
    }

    /** Runs the app until it broadcasts action with extra equal to value (any when null). */
    Intent await(String action, String extra, String value) {
        until(() -> find(action, extra, value) != null);
        // `received` only grows, so this second search returns the same earliest match that ended
        // the wait.
        return find(action, extra, value);
    }

    Intent find(String action, String extra, String value) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())
                    && (extra == null || value.equals(intent.getStringExtra(extra)))) {
                return intent;
            }
        }
        return null;
    }

    int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) count++;
        }
        return count;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt during a wait fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Twenty MPEG-1 layer III frames of silence and an ID3v1 tag. */
    static byte[] mp3(String artist, String album, String year) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame is a 4-byte header plus 413 zero bytes, 417 bytes in all. Twenty frames make
        // 8340 bytes, and the 128-byte tag brings the file to 8468 bytes.
        for (int i = 0; i < 20; i++) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00}, 0, 4);
            out.write(new byte[413], 0, 413);
        }
        // Fixed fields: "TAG" at 0, title from 3, artist from 33, album from 63 and year from 93.
        // Unwritten bytes stay zero.
        byte[] tag = new byte[128];
        put(tag, 0, "TAG");
        put(tag, 3, "Title");
        put(tag, 33, artist);
        put(tag, 63, album);
        put(tag, 93, year);
        out.write(tag, 0, tag.length);
        return out.toByteArray();
    }

    private static void put(byte[] tag, int offset, String text) {
        // Copies `text.length()` bytes with no terminator, so a field is padded by the zeros
        // already in the array.
        System.arraycopy(text.getBytes(), 0, tag, offset, text.length());
    }

    /**
     * Static, so the port is bound once and shared by every test in the run.
     */
    private static HttpServer server;

    /**
     * Serves one.mp3, two.mp3, page.html and slow.mp3 on loopback, from the first call until the
     * test run ends; anything else is 404.
     */
    static void serve() throws IOException {
        if (server != null) return;
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        // Threads are pooled rather than run one at a time, so a /slow.mp3 request parked on the
        // latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = null;
                // Every served path is audio/mpeg except /page.html.
                String type = "audio/mpeg";
                if (path.equals("/one.mp3")) body = mp3("Artist One", "Album One", "2001");
                if (path.equals("/two.mp3")) body = mp3("Artist Two", "Album Two", "2002");
                if (path.equals("/page.html")) {
                    body = "<html>Not audio</html>".getBytes();
                    type = "text/html; charset=utf-8";
                }
                if (path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", type);
                    // Length 0 selects chunked encoding and sends the headers now, so the client
                    // gets the first 4096 bytes before the wait.
                    exchange.sendResponseHeaders(200, 0);
                    OutputStream out = exchange.getResponseBody();
                    out.write(new byte[4096]);
                    out.flush();
                    try {
                        // Waits until `releaseSlow` counts down or 10 s pass, then in either case
                        // writes a second 4096 bytes, 8192 in total.
                        releaseSlow.await(10, TimeUnit.SECONDS);
                        out.write(new byte[4096]);
                    } catch (InterruptedException | IOException e) {
                        // the client went away
                    }
                    exchange.close();
                    return;
                }
                if (body == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", type);
                    // A fixed length of exactly the body's bytes, for example 8468 for /one.mp3.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
    }
}
