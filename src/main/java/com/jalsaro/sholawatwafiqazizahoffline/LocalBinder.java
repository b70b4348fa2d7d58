package com.jalsaro.sholawatwafiqazizahoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for in-process clients: it hands them the service object itself.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so clients holding the binder do not keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
