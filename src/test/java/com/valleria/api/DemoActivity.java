package com.valleria.api;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.Robolectric;

/**
 * An app's Activity that activates the library from onCreate. No licence ships, so the raw file
 * that it hands in is no licence and the library runs in demo mode.
 */
public class DemoActivity extends Activity {

	Setup setup;
	boolean activated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setup = new Setup();
		} catch (Exception e) {
			// A failed constructor fails the activity's creation instead of leaving setup null.
			throw new IllegalStateException(e);
		}
		activated = setup.blActivateLibrary(this, android.R.raw.loaderror);
	}

	static Setup start() {
		// setup() runs onCreate, so activation is done when the Setup is returned.
		return Robolectric.buildActivity(DemoActivity.class).setup().get().setup;
	}
}
