package com.dormeren.ansheedmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
