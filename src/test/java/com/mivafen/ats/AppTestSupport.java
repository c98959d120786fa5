package com.mivafen.ats;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mivafen.ats.activities.LoginActivity;
import com.mivafen.ats.activities.MainActivity;
import com.mivafen.ats.engines.LocalVariablesEngine;
import com.mivafen.ats.engines.PermissionsEngine;
import com.mivafen.ats.engines.RequestEngine;
import com.mivafen.ats.fragments.LocationSharingFragment;
import com.mivafen.ats.fragments.MapFragment;
import com.mivafen.ats.fragments.VehiclesFragment;
import com.mivafen.ats.models.CurrentUser;
import com.mivafen.ats.start.AppStart;

import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import fleetbackend.FleetBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from a fresh process's state with the stand-in backend in-process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected FleetBackend backend;
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    private final List<HttpServer> heldServers = new ArrayList<>();
    /** What the app's threads threw: on a device each would end the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startBackend() throws Exception {
        for (Class<?> type : new Class<?>[]{RequestEngine.class, LocalVariablesEngine.class,
                PermissionsEngine.class, CurrentUser.class, MapFragment.class, VehiclesFragment.class,
                LocationSharingFragment.class, FirebaseMessaging.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        backend = FleetBackend.start(0);
        AppStart.useBackend(backend.baseUrl());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void closeScreens() {
        // The app's own pause ends the refresh threads; what they and the requests still post is
        // delivered here, before the next test starts from fresh statics.
        for (ActivityController<MainActivity> screen : screens) {
            Lifecycle.State state = screen.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop();
            if (state != Lifecycle.State.DESTROYED) screen.destroy();
        }
        waitFor(() -> !appWorkRunning());
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();
        heldServers.forEach(server -> server.stop(0));
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    /** Whether a thread other than this one runs the app's code, an AsyncTask or a Volley request. */
    private static boolean appWorkRunning() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(entry -> entry.getKey() != Thread.currentThread())
                .anyMatch(entry -> Arrays.stream(entry.getValue()).anyMatch(frame -> frame.getClassName()
                        .matches("(com\\.mivafen\\.ats\\.|android\\.os\\.AsyncTask).*")
                        || frame.getClassName().equals("com.android.volley.NetworkDispatcher")
                        && entry.getKey().getState() == Thread.State.RUNNABLE));
    }

    /** Runs the main looper until the condition holds, as the app's threads and requests answer. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected boolean logged(String part) {
        synchronized (backend.log) {
            return backend.log.stream().anyMatch(line -> line.contains(part));
        }
    }

    /** Signs in through the login screen and returns the main screen it opens. */
    protected ActivityController<MainActivity> signIn(String customer, String user, String password) {
        return mainScreen(login(customer, user, password));
    }

    /** Signs in through the login screen and returns the intent of the main screen it starts. */
    protected Intent login(String customer, String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppStart.typeLogin(login, customer, user, password);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    protected ActivityController<MainActivity> mainScreen(Intent intent) {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** A loopback server of the test's own: it answers each request 200 with the body once the gate is open. */
    protected String heldServer(String body, CountDownLatch gate) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        heldServers.add(server);
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }
}
