/*
 * Wraps an already computed value as a ListenableFuture; addCallback defers to AsyncResult, which
 * calls the callback at once with that value or its failure.
 */
package com.mivofen.scheduler.annotation;

import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class AsyncListenableResult<V> extends AsyncResult<V> implements ListenableFuture<V> {

    public AsyncListenableResult(V value) {
        super(value);
    }

    @Override
    public void addCallback(ListenableFutureCallback<? super V> listenableFutureCallback) {
        super.addCallback(listenableFutureCallback);
    }

}
