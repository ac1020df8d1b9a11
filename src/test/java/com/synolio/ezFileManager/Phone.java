package com.synolio.ezFileManager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what the phone's system does for the app under Robolectric: it creates and starts the
 * services the app asks for, stops those it stops, and runs the main thread until a condition
 * holds.
 */
public class Phone {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts and stops services until the app asks for no more. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        boolean more = true;
        while (more) {
            more = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                more = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadow.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    more = true;
                    controller.destroy();
                }
            }
        }
    }

    /** Runs the main thread and the services until the condition holds, or fails after the timeout. */
    public void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
