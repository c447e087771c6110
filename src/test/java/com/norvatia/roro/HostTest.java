/*
 * Acts as the Android host for Robolectric service tests: record collects local broadcasts into
 * one shared list, start keeps one controller per service class and sends each intent with a new
 * start id, and runStartedServices feeds the intents passed to startService back through start.
 * waitUntil pumps the main looper and those services until a condition holds, and stopHost undoes
 * all of this after each test.
 */
package com.norvatia.roro;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host: starts each service the code asks for, one instance per class as Android does,
 * and records the local broadcasts that the tests wait for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast, in arrival order, from all receivers registered by record; tests
     * index into it by position.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by class name, so repeated starts of one class reach the same instance until destroy
     * or stopHost removes it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    void record(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only when all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it match, as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /** The first recorded broadcast of that action, or null. */
    Intent first(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass.getName());
        if (controller == null) {
            // The first intent is also the one the service is built with; later starts pass theirs
            // through withIntent.
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass.getName(), controller);
        }
        // Pre-increment gives the first command start id 1 and the second 2, counted across all
        // services of the test.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** Destroys the running instance of that service, as Android may at any time. */
    void destroy(Class<? extends Service> serviceClass) {
        // Removing the controller means the next start of that class builds and creates a new
        // instance.
        services.remove(serviceClass.getName()).destroy();
    }

    /** Delivers the intents of the services started so far; true when there were any. */
    boolean runStartedServices() throws Exception {
        boolean any = false;
        for (Intent intent = shadowOf(context).getNextStartedService(); intent != null;
             intent = shadowOf(context).getNextStartedService()) {
            final ComponentName component = intent.getComponent();
            start(Class.forName(component.getClassName()).asSubclass(Service.class), intent);
            any = true;
        }
        return any;
    }

    /** Runs the main looper and the started services until the condition holds. */
    void waitUntil(BooleanSupplier condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after a pass that started no services, so work a
            // service queued is delivered before the test looks; each pass sleeps 5 ms, and after
            // 10000 ms the test fails.
            if (!runStartedServices() && condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    void waitFor(String action) throws Exception {
        waitUntil(() -> first(action) != null);
    }

    @After
    public void stopHost() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        receivers.clear();
        services.clear();
        // Idling lets tasks posted to the main looper during destroy run before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
