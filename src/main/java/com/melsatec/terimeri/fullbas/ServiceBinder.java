/*
 * Returned from onBind; a client in the same process casts it back and calls getService to get the
 * service itself.
 */
package com.melsatec.terimeri.fullbas;

import android.os.Binder;

/**
 * Binder of a local service: hands the bound client the service itself.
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
