package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrorel.game.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class s4ePlatformUtilsTest {
	/**
	 * The utilities are static and work through this running activity, so it must exist before
	 * each call.
	 */
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

	@Test
	public void clipboardGivesBackTheText() {
		s4ePlatformUtils.setClipboardText("score 120");
		assertEquals("score 120", s4ePlatformUtils.getClipboardText());
	}

	@Test
	public void emailClientGetsSubjectAndBody() {
		s4ePlatformUtils.openEmailClient("friend@example.com", "My score", "I got 120 & more");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("mailto", intent.getData().getScheme());
		// Subject and body are percent-encoded: spaces become %20, not "+", and "&" becomes %26 so
		// it cannot split the query.
		assertTrue(intent.getDataString().endsWith("?subject=My%20score&body=I%20got%20120%20%26%20more"));
	}
}
