package com.jalrorel.sharedproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrorel.game.MainActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class s4eSharedPropertiesTest {

	@Test
	public void writeMergesIntoWhatAnotherInstanceReads() {
		Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// Nothing is stored under id 2 yet.
		assertNull(new s4eSharedProperties().s4eSharedPropertiesRead(2));
		// Each call uses a new instance, so the values must outlive it.
		new s4eSharedProperties().s4eSharedPropertiesWrite(2, "level=3;coins=10;name=ann");
		// New values replace stored ones; the delete marker removes a key.
		new s4eSharedProperties().s4eSharedPropertiesWrite(2, "coins=25;sound=;name=" + s4eSharedProperties.sharedPropertiesDeleteKey);

		s4eSharedProperties props = new s4eSharedProperties();
		assertEquals(new HashSet<String>(Arrays.asList("level=3", "coins=25", "sound=")),
				new HashSet<String>(Arrays.asList(props.s4eSharedPropertiesRead(2).split(";"))));
		// The pairs as stored: each key and value with a 2-byte length.
		assertEquals(10 + 11 + 9, props.s4eSharedPropertiesGetBufSize(2));
		// Ids are separate; 3 was never written.
		assertNull(props.s4eSharedPropertiesRead(3));
	}
}
