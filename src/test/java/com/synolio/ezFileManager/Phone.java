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
 * holds. As a rule of a test, it stops the services after the test, since their static state
 * outlives it.
 */
public class Phone extends org.junit.rules.ExternalResource {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();

    public Phone() {
        // No run reaches the update server that the app names.
        System.setProperty("ezfilemanager.update.url", "http://127.0.0.1:9/version.txt");
    }

    /** Stops the services, as the end of a test does. */
    @Override
    public void after() {
        for (ServiceController<? extends Service> controller : new java.util.ArrayList<>(services.values())) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // Already stopped by another service.
            }
        }
        services.clear();
    }

    /** Opens a screen; once it finishes, the phone destroys it. */
    public <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Sends an open screen to the background, as the home key does. */
    public void background(android.app.Activity activity) {
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().stop();
            }
        }
    }

    /** Brings a screen sent to the background back. */
    public void foreground(android.app.Activity activity) {
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                screen.restart().resume();
            }
        }
    }

    /** Turns the phone while the screen is open: the system builds it again. */
    public android.app.Activity turn(android.app.Activity activity) {
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                return screen.recreate().get();
            }
        }
        throw new AssertionError(activity + " is not open");
    }

    /** Starts the app's services as MainActivity does. */
    public void startServices() throws Exception {
        app().startService(new Intent(app(), ServiceManager.class));
        runServices();
        waitFor("the services", 5000, () -> com.synolio.ezFileManager.explorer.service.FileService.getInstance() != null
                && com.synolio.ezFileManager.torrent.service.TorrentService.getInstance() != null);
    }

    /** The next screen the app asked to start. */
    public static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The view of the dialog of that class that is showing, or null. */
    public static android.view.View dialog(android.support.v4.app.FragmentActivity activity, Class<?> dialog) {
        android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(dialog.getName());
        return d == null || d.getDialog() == null || !d.getDialog().isShowing() ? null : d.getView();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts and stops services until the app asks for no more. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        for (org.robolectric.android.controller.ActivityController<?> screen : new java.util.ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                screen.pause().stop().destroy();
            }
        }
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
            for (String name : new java.util.ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    more = true;
                    services.remove(name).destroy();
                }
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

    /** Runs the main thread and the services for a while. */
    public void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor("time", millis + 1000, () -> System.currentTimeMillis() >= end);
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

    /** The first view of that type in the tree, or null. */
    public static <V extends android.view.View> V find(android.view.View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            V found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
