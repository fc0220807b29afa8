/*
 * Wraps a service instance in a Binder so that a client binding in the same process can reach that
 * instance through getService.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.os.Binder;

/**
 * The binder a bound client gets from a local service; it hands the service itself back.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
