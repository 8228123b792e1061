/*
 * Checks that an AsyncListenableResult built with a value already present calls a success callback
 * during addCallback itself. That is why the value can be asserted right after registration, with
 * no waiting.
 */
package com.mivofen.scheduler.annotation;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class AsyncListenableResultTest {

	@Test
	public void callbackReceivesTheValue() {
		final AtomicReference<String> received = new AtomicReference<String>();
		new AsyncListenableResult<String>("value").addCallback(new ListenableFutureCallback<String>() {
			@Override
			public void onSuccess(String result) {
				received.set(result);
			}

			@Override
			public void onFailure(Throwable ex) {
			}
		});
		assertEquals("value", received.get());
	}
}
