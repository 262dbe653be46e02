package com.duowan.gamevision.activitys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the backend stand-in's answers arrive (on the main looper) until the condition holds. */
final class Idle {
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}
}
