package com.garnotia.dj_2021_jedag_jedug_offline;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns, giving a client in this process the service.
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
