package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.os.Binder;

/**
 * Hands a bound client the service that it wraps.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Every bound client gets this same service instance.
     */
    public T getService() {
        return service;
    }
}
