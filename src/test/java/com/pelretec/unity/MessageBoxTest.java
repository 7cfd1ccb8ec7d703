package com.pelretec.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.jalrorel.game.MainActivity;
import com.jalrorel.testing.EngineLines;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {
	@Rule public EngineLines engine = new EngineLines();

	private final Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

	private AlertDialog show(boolean cancelButton) {
		new MessageBox("Quit", "Leave the game?", "Yes", "No", activity).NativeShow(cancelButton);
		// The dialog is shown through the main looper, so it exists only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void buttonsReachTheEngine() {
		AlertDialog dialog = show(true);
		assertEquals("Leave the game?", shadowOf(dialog).getMessage());
		// Not cancelable, so only a button closes it and the engine always hears one answer.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one line, so a click reaches the engine only once.
		assertEquals(1, engine.count("engine: NativeOkListener"));

		show(true).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, engine.count("engine: NativeCancelListener"));

		// Without a cancel button only OK is offered.
		assertEquals(View.GONE, show(false).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}
}
