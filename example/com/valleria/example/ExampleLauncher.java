package com.valleria.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts ExampleActivity under Robolectric, the Android host here, with its log on the console.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void start() {
		// Without a stream, ShadowLog only records log lines; this prints them as they are
		// written.
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(ExampleActivity.class).setup();
	}
}
