package com.taltevo.awing.jaipongsunda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its in-process client. The reference is weak so that a client holding
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
