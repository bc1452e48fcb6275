package com.zalrotro.pethealth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Shared steps of the tests: run the main looper, wait for background work. */
final class TestSupport {

	private TestSupport() {
	}

	/** Runs what is queued on the main looper (clicks, dialogs, AsyncTask results). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (AsyncTask work on its own thread); fails after 20 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 20000000000L;
		idle();
		while (!condition.call()) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			idle();
		}
	}
}
