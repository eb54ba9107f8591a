package com.dranelix.LaguRepublikOffline;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the app under Robolectric, which runs no services by itself: it
 * creates each service the app binds or starts, hands the bound ones their binders, delivers every
 * started intent to its service's onStartCommand, and runs the main looper.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, so binding and starting reach the same object, as a single
     * process would.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts up across all services, so the first delivered intent gets start id 1 and no two
     * deliveries share an id.
     */
    private int startId;

    public Device() {
        // As in a new process: the support library's LocalBroadcastManager is one per process,
        // and screens or services left by an earlier test must not hear this one's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A device finds the length of each song by decoding it; here every source lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindable(AudioService.class, "com.dranelix.LaguRepublikOffline.audio.action.START");
        bindable(AudioService.class, "com.dranelix.LaguRepublikOffline.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.dranelix.LaguRepublikOffline.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String action) {
        // The component and action must match the intents the app binds with, or Robolectric hands
        // out no binder. Calling service() here creates the service before any screen binds to it.
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, type), service(type).onBind(intent));
    }

    /** The running instance of the service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service s = services.get(type);
        if (s == null) {
            s = Robolectric.buildService(type).create().get();
            services.put(type, s);
        }
        return (T) s;
    }

    /** Runs the main looper once and delivers the intents started so far; true if there were any. */
    public boolean step() {
        // Idle first, so that startService calls made by posted work are queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            delivered = true;
            try {
                // The started intent names its service by class. The first delivery to a class
                // that is not bound creates that service.
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                    .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // onStartCommand may post work or start further services, so idle again; the loop then
            // delivers those as well.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }

    /** Steps until the condition holds; false when it still fails after timeoutMillis. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean busy = step();
            // The condition is checked after every step, before the deadline, so it is tested at
            // least once even with a zero timeout.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Sleep only when nothing was delivered, giving background threads time. While intents
            // keep arriving, step again at once.
            if (!busy) {
                sleep(10);
            }
        }
    }

    /** Steps for the given wall-clock time, for background work that nothing signals. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the given time pass on the main looper (player progress, completion, timers). */
    public void advance(long millis) {
        // Runs pending work at the current looper time, so the time advanced starts from a settled
        // state.
        step();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Delivers intents that timers started during the advanced time.
        step();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set. runUntil still loops until its deadline.
            Thread.currentThread().interrupt();
        }
    }
}
