package com.taltevo.awing.jaipongsunda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around the app under Robolectric, which records service starts but runs
 * none: each service the app starts is created once and gets onStartCommand, binding to a served
 * service hands out that service's own binder, and the main looper runs as on a device.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Robolectric records each bindService as a started service too, but Android starts nothing
     * on a bind: the host's list of starts leaves out what comes from a bind.
     */
    @SuppressWarnings("unchecked")
    AndroidHost() {
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("startedServices");
            field.setAccessible(true);
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            List<Intent.FilterComparison> starts = new ArrayList<Intent.FilterComparison>() {
                @Override
                public boolean add(Intent.FilterComparison intent) {
                    for (StackTraceElement frame : new Throwable().getStackTrace()) {
                        if (frame.getMethodName().equals("bindService")) return true;
                    }
                    return super.add(intent);
                }
            };
            starts.addAll((List<Intent.FilterComparison>) field.get(shadow));
            field.set(shadow, starts);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Makes the app's bindService calls connect to this service with its own binder. */
    <T extends Service> T serveBinds(Class<T> type) {
        T service = service(type);
        IBinder binder = service.onBind(new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        return service;
    }

    /** Hands each startService intent that the app sent to its service, in order. */
    @SuppressWarnings("unchecked")
    void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type);
                services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service class for " + intent, e);
            }
        }
    }

    /** Runs the main looper and the service starts until the condition holds or the time is up. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the looper and the service starts for a while, for work that shows no end. */
    void runFor(long millis) {
        runUntil(() -> false, millis);
    }
}
