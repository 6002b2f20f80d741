package com.allavel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.os.Looper;

/** Waits for background work: runs the main looper until the condition holds. */
public final class Wait {

	private Wait() {
	}

	public static void until(Callable<Boolean> condition) throws Exception {
		// 15 s deadline. The main looper is idled before each check so callbacks posted by
		// background work run; a timeout fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// A short sleep lets the background threads make progress between checks.
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
