/*
 * Checks TimingIndex lookups over five key and time entries: the latest time at or before a time
 * (0 when none, even when empty), the time of a key with case ignored, and the key that follows a
 * time.
 */
package org.renvaren.app.lib.reader.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimingIndexTest
{
	@Test
	public void lookUpTimesAndKeys()
	{
		TimingIndex index = new TimingIndex();
		assertEquals(0, index.findTimeAtOrBefore(500));
		index.addEntry("In", 100);
		index.addEntry(",", 400);
		index.addEntry("12", 500);
		index.addEntry("light", 700);
		index.addEntry("in", 900);

		assertEquals(0, index.findTimeAtOrBefore(50));
		assertEquals(400, index.findTimeAtOrBefore(499));
		assertEquals(500, index.findTimeAtOrBefore(500));
		// The later of In and in wins, giving 900.
		assertEquals(900, index.findTimeOfKey("IN"));
		assertEquals(-1, index.findTimeOfKey("dark"));
		assertEquals(",", index.findKeyAfter(100, false));
		// With true, the comma and 12 entries are passed over to reach light.
		assertEquals("light", index.findKeyAfter(100, true));
		assertNull(index.findKeyAfter(900, false));
		assertTrue(index.containsKey("LIGHT"));
		assertFalse(index.containsKey("ligh"));
	}
}
