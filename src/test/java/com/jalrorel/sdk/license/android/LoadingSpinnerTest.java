package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrorel.game.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** LoadingSpinner's queue of alerts and forms on Android dialogs, and its overlay and spinner. */
@RunWith(RobolectricTestRunner.class)
public class LoadingSpinnerTest {
	private final List<Object> answers = new ArrayList<Object>();
	private LoadingSpinner spinner;

	@Before
	public void start() {
		new AppContext(Robolectric.buildActivity(MainActivity.class).create().start().resume().get());
		// Installed as Sdk.handle with running set, so queued requests are shown through it.
		Sdk.handle = spinner = new LoadingSpinner(Sdk.app);
		Sdk.running = true;
		StateHolder.initialize(3, 0);
		SdkHelper.resetState();
	}

	/** The view of the latest dialog whose text or hint is the given one. */
	static <T extends TextView> T shown(String text) {
		// Idled first, so dialogs posted to the main looper exist before the search.
		shadowOf(Looper.getMainLooper()).idle();
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	@SuppressWarnings("unchecked")
	private static <T extends TextView> T find(View view, String text) {
		// Matches text or hint. A missing hint becomes "null" here rather than throwing.
		if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
				|| text.equals("" + ((TextView) view).getHint())))
			return (T) view;
		// Depth-first; the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void alertThenFormShowInTurnAndTheChosenButtonsReachTheirCallbacks() {
		spinner.queueChunkedRequest(new StringValue("Quit"), new StringValue("Sure?"),
				new Param[] {new Param("Yes", null, null, null), new Param("No", null, null, null)}, 1, answers::add);
		ValueList.Item[] fields = {new ValueList.Item("Login", "ann", true, false, null, null, 24),
				new ValueList.Item("Password", "", true, true, null, null, 8)};
		spinner.queueRequestWithFiles(new StringValue("Sign in"), null, fields,
				new Param("OK", null, null, null), new Param("Back", null, null, null), answers::add);
		// The form waits behind the alert and is shown only after the alert is answered.
		shown("No").performClick();
		assertEquals("[]", answers.toString());
		Sdk.processEvents();
		assertEquals("[1]", answers.toString());
		EditText password = shown("Password");
		password.setText("secret-password");
		shown("OK").performClick();
		Sdk.processEvents();
		// The callback gets the same fields array, with the values written into it.
		assertSame(fields, answers.get(1));
		assertEquals("ann secret-p", fields[0].value + " " + fields[1].value);
		assertFalse(spinner.hasPending());
	}

	@Test
	public void overlayAndSpinnerDrawOnTheScreensSize() {
		Sdk.screenWidth = 200;
		Sdk.screenHeight = 100;
		Task task = SdkHelper.beginTask();
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		SdkHelper.paintFrame(new Renderer(canvas));
		String drawn = shadowOf(canvas).getDescription();
		// 21 columns and 11 rows of 10 x 10 tiles, 231 in all, one more than 200 / 10 and 100 / 10
		// each way.
		assertEquals(11 * 21, drawn.split("Bitmap \\(10 x 10\\)").length - 1);
		assertTrue(drawn.endsWith("at (200,100)"));
		assertEquals(2, shadowOf(canvas).getArcPaintHistoryCount());
		// Arcs centred on the screen at (100, 50), 10 across: 95 to 105 and 45 to 55.
		assertEquals(new RectF(95, 45, 105, 55), shadowOf(canvas).getDrawnArc(0).oval);
		SdkHelper.releaseTask(task);
		// Releasing the task brings loadingCount back to 0.
		assertEquals(0, LoadingSpinner.loadingCount);
	}
}
