package com.dorvarel.sholawat_nabi_lengkap.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The app's host under Robolectric: serves the placeholder tracks on localhost, runs the services
 * that the app starts until they are done, and binds AudioCacheService when a screen asks.
 */
class AppHost {
    /**
     * Every URL in these arrays is registered with the media player in serve().
     */
    static final int[] TRACK_ARRAYS = {R.array.audioplayer_main_files, R.array.audioplayer_ee262dadd6_files,
            R.array.audioplayer_6ce7fe92ee_files, R.array.audioplayer_9517f7a7c2_files, R.array.audioplayer_ff5504c56b_files};

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final ServiceController<AudioCacheService> cache;
    /** Requests are answered once this is open; a test may close it to hold a download */
    volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private int startId;

    AppHost() {
        // The broadcast manager is a singleton that would keep earlier tests' receivers
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // So is the playlist that the player was handed
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        // Created here rather than by run(), so every intent for it reuses this instance.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        // bindService calls from screens get this service's binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /**
     * Serves some bytes as audio at every path, or an HTML page at paths ending in .html, and
     * tells the media player about every placeholder track.
     */
    AppHost serve() throws IOException {
        // Port 18080 is fixed to match the URLs the tests use. A backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/", exchange -> {
            try {
                // Each request blocks its server thread until the gate opens.
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            // The body echoes the path, e.g. "/a/song.mp3" gives "ID3 audio of /a/song.mp3".
            byte[] body = (html ? "<html>not audio</html>" : "ID3 audio of " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Any path containing "missing" gets 404, still with a body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        for (int array : TRACK_ARRAYS) {
            for (String url : app.getResources().getStringArray(array)) {
                // 1000 ms long, and ready without a preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        return this;
    }

    void stop() {
        // Opened first, so held requests end and stop(0) does not wait on them.
        gate.countDown();
        if (server != null) server.stop(0);
    }

    /**
     * Records the local broadcasts of these actions.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Lets broadcasts that carry the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        // e.g. an action ending in ".broadcast.SAVED" gives "SAVED".
        for (Intent intent : intents) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /**
     * Starts a screen as Android would: the launcher through the launch intent.
     */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        Intent intent = screen == Audioplayer_Main.class
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return controller;
    }

    /**
     * Runs each service intent that the app sent, one instance a service, until none is left.
     * An IntentService is waited for, and ended once it stopped itself.
     */
    void runServices() {
        // Runs work that setup posted, which may queue service starts.
        idle();
        Intent intent;
        // Loops, because a service may start further services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent, true);
            idle();
        }
    }

    ServiceController<? extends Service> run(Intent intent, boolean wait) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // One instance per class, created on the first start and reused, as Android does.
        ServiceController<? extends Service> controller = services.computeIfAbsent(type, k -> Robolectric.buildService(type).create());
        // Start ids rise with every start, so a stopSelf for an older id behaves as on a device.
        controller.withIntent(intent).startCommand(0, ++startId);
        if (wait) finish(controller);
        return controller;
    }

    void finish(ServiceController<? extends Service> controller) {
        Service service = controller.get();
        if (service instanceof IntentService) {
            // An IntentService handles intents on its own looper; idling it runs them.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                // Removed, so the next intent creates a fresh instance.
                services.remove(service.getClass());
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work on threads of the app's own.
     */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                // Gives the app's threads time to make progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
