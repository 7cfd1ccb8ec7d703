package com.jalrorel.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.HCFont;

/**
 * The program's start: runs MainActivity on Robolectric, as Android would launch it, with the
 * engine stand-in loaded. Not destroyed, since onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		controller.create().start().resume();
		// The engine starts the game once the activity runs.
		ApplicationDemo.startDemo();
		System.out.println("MainActivity running: " + controller.get() + " in " + controller.get().getPackageName());
		// Android gives every installed package its signing certificate; this one is made up.
		shadowOf(controller.get().getPackageManager()).getInternalMutablePackageInfo(controller.get().getPackageName())
				.signatures = new Signature[] { new Signature("MainActivity's certificate".getBytes()) };
		// The engine checks the licence through HCFont; the check runs on a thread of its own.
		HCFont font = new HCFont();
		// The activity's package signature is set above, before the check runs against it.
		font.setActivity(controller.get());
		font.HCFontActivate("", font.HCFontGet());
		// Nothing joins the check's thread. The half second gives it time to run before pause and
		// stop.
		Thread.sleep(500);
		controller.pause().stop();
	}
}
