package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;

import com.jalrorel.game.MainActivity;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstTest {

	@Test
	public void loadStringManagerReadsTheAssetTable() {
		Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// test_strings.bin holds the records "buy= Buy now" and "quit= Quit game".
		Hashtable<String, String> strings = Const.loadStringManager("test_strings.bin", '=');
		assertEquals(2, strings.size());
		// The space after '=' is not part of the value.
		assertEquals("Buy now", strings.get("buy"));
		assertEquals("Quit game", strings.get("quit"));
	}
}
