package com.jalvenia.transportation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Does the host's part in tests: runs the services the app starts (Robolectric only records
 * startService) and lets loaders and tasks post their results to the main looper.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	public static void idleUntil(Callable<Boolean> condition) {
		// Polls every 20 ms and idles the main looper after each sleep, so results posted from
		// background threads are delivered between checks.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					// fail throws an AssertionError, an Error, which the catch below does not
					// wrap.
					fail("condition not reached in time");
				}
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			// Exceptions from the condition or from sleep fail the test as AssertionError.
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until the app's background tasks are idle and their results are delivered, so that
	 * nothing a test started runs on into the next test. Tests that start screens call it last.
	 */
	public static void settle() {
		idleUntil(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// A running AsyncTask pool thread is still working. Waiting or blocked pool
				// threads count as idle.
				if (thread.getName().contains("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
					return false;
				}
			}
			return shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** Runs every service started so far, and those they start, as the OS would. */
	@SuppressWarnings("unchecked")
	public static int runStartedServices() {
		int count = 0;
		Intent intent;
		// Services started while one is handled are also queued, so whole chains run before this
		// returns.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				// Only IntentService subclasses can be run this way. Any other started service
				// throws, and the test fails.
				Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
				IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
				// onHandleIntent is protected, so it is invoked by reflection, synchronously on
				// the test thread.
				java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			count++;
		}
		// Results the services posted to the main looper are delivered before the count is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return count;
	}
}
