/*
 * Takes the part of the Android system under Robolectric. install clears the maps left by the
 * previous test, then hooks AsyncTask execution into a counting single-thread executor and hooks
 * bindService lookups into serviceFor, which creates each service class once. settle then
 * repeatedly delivers queued start commands, skips the queue entries that bindService adds, and
 * idles the main looper. It stops when a pass finds nothing left or after ten seconds. Tests read
 * the created instances through service.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Android system's part under Robolectric: creates the app's services when they are started or
 * bound, hands them their intents, answers bindings with their own binder, and runs the loopers and
 * AsyncTasks until nothing is left to do.
 */
public final class AndroidSystem {
    /**
     * Holds one instance per service class; serviceFor fills it lazily, install empties it, and
     * service reads from it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Keeps a start id counter per service class: the first start command gets 1, the next 2, and
     * so on.
     */
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();
    // bindService also lists its intent among the started ones: those are not start commands.
    private static final Map<Intent, Integer> bindIntents = new IdentityHashMap<>();
    // AsyncTask.execute runs its tasks one after another: so does this executor, counting them.
    private static final ExecutorService tasks = Executors.newSingleThreadExecutor();
    /**
     * Goes up before a task is queued and down when it finishes, so settle also counts tasks that
     * are queued but have not started yet.
     */
    private static final AtomicInteger pendingTasks = new AtomicInteger();

    private AndroidSystem() {
    }

    /**
     * Called before each test so that services, counters and hooks from an earlier test do not
     * carry over.
     */
    public static void install() {
        services.clear();
        startIds.clear();
        bindIntents.clear();
        // Every media source reports a duration of 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            tasks.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // bindService takes its answer from this map: answer with the service's own binder.
        Class<?> answer = ReflectionHelpers.loadClass(AndroidSystem.class.getClassLoader(),
                ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper");
        // Replaces the shadow's private map with one whose getOrDefault is the lookup hook; its
        // keys are Intent.FilterComparison wrappers.
        ReflectionHelpers.setField(shadowOf(ShadowInstrumentation.getInstrumentation()),
                "serviceConnectionDataForIntent", new HashMap<Object, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object other) {
                        Intent intent = ((Intent.FilterComparison) key).getIntent();
                        Service service = serviceFor(intent);
                        // Intents with no component, an unknown class or a non-service class get
                        // the map's stored answer or the default.
                        if (service == null) {
                            return super.getOrDefault(key, other);
                        }
                        // Counts each bind per Intent object so that settle can skip the matching
                        // entry that bindService puts in the started-service queue; two binds with
                        // the same object need two skips.
                        bindIntents.merge(intent, 1, Integer::sum);
                        return ReflectionHelpers.callConstructor(answer,
                                ClassParameter.from(ComponentName.class, intent.getComponent()),
                                ClassParameter.from(IBinder.class, service.onBind(intent)));
                    }
                });
    }

    /**
     * Returns on the first pass that finds no pending task, no busy background looper, no queued
     * start and no main-looper work, or once ten seconds have passed; it does not fail in either
     * case.
     */
    public static void settle() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Background work first: whatever it posts is then seen below.
            boolean busy = pendingTasks.get() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only background loopers whose thread is alive and not idle count as busy.
                busy |= looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle();
            }
            // Recorded before the starts and the main looper are handled: the loop sleeps only
            // when the work was outside this thread, and loops again at once after work done here.
            boolean waiting = busy;
            Intent intent;
            while ((intent = application.getNextStartedService()) != null) {
                // Bind entries are matched by object identity, so an equal but separate intent is
                // still delivered as a start command.
                Integer binds = bindIntents.remove(intent);
                if (binds != null) {
                    if (binds > 1) {
                        bindIntents.put(intent, binds - 1);
                    }
                    continue;
                }
                Service service = serviceFor(intent);
                if (service != null) {
                    // Passes flags 0 and ignores the return value of onStartCommand.
                    service.onStartCommand(intent, 0, startIds.merge(service.getClass(), 1, Integer::sum));
                    busy = true;
                }
            }
            if (!main.isIdle()) {
                // Runs everything due now on the main looper; anything it posts is caught on the
                // next pass.
                main.idle();
                busy = true;
            }
            if (!busy) {
                return;
            }
            if (waiting) {
                // Waits 5 ms so that the background thread can make progress before the next
                // check.
                LockSupport.parkNanos(5_000_000);
            }
        }
    }

    /**
     * Null until an intent for that class has gone through serviceFor.
     */
    public static <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls));
    }

    private static Service serviceFor(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        Class<?> cls;
        try {
            // A class name that cannot be loaded is treated as no service.
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
        if (!Service.class.isAssignableFrom(cls)) {
            return null;
        }
        Service service = services.get(cls);
        // The service is stored before create is called, so a start or bind for the same class
        // made during onCreate finds this instance.
        if (service == null) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(cls.asSubclass(Service.class), intent);
            service = controller.get();
            services.put(cls, service);
            controller.create();
        }
        return service;
    }
}
