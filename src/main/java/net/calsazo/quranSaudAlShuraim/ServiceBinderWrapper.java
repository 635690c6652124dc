/*
 * Clients reach the service through serviceRef.get(), which returns null once the service has been
 * collected, so every read must be checked for null before use.
 */
package net.calsazo.quranSaudAlShuraim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. The weak reference lets the service be freed
 * while a client still holds the binder.
 */
public class ServiceBinderWrapper<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinderWrapper(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
