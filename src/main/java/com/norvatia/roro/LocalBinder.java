/*
 * Keeps a direct reference to the service and returns it typed as T, so clients need no cast.
 */
package com.norvatia.roro;

import android.os.Binder;

/**
 * Returned by a service's onBind, so that a client bound in the same process reaches the service
 * itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
