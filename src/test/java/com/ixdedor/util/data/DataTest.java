/*
 * Checks under Robolectric that values written through one Data object are read back by another
 * built on the same application and by the default shared preferences, and that absent or deleted
 * keys give defaults or a MissingDataException. It also checks the order that
 * LabelValue.Alphabetizer gives a MyList of labels and values.
 */
package com.ixdedor.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.ixdedor.util.Date;
import com.ixdedor.util.MyList;
import com.ixdedor.util.exception.MissingDataException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test
	public void valuesRoundTripInTheDefaultPreferences() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Data d = new Data(app);
		d.set("s", "text");
		d.set("b", true);
		d.set("i", 42);
		d.set("f", 0.25f);
		// 1L << 40 is 1099511627776, which does not fit in an int, so reading it back whole shows
		// the value is stored as a long.
		d.set("l", 1L << 40);
		Date when = new Date("2013-05-01T17:15:30");
		d.set("d", when);

		// a new Data sees the same store, and so does the preference screen
		Data e = new Data(app);
		assertEquals("text", e.getString("s"));
		assertTrue(e.is("b", false));
		assertEquals(42, e.getInt("i", -1));
		assertEquals(0.25f, e.getFloat("f", 0), 0);
		assertEquals(1L << 40, e.getLong("l", 0));
		// Epoch milliseconds are compared, so only the instant has to survive the round trip.
		assertEquals(when.getTime(), e.getDate("d", null).getTime());
		// Reading through PreferenceManager shows Data writes to the default preferences file.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("b", false));

		// defaults for absent keys
		assertNull(e.getString("none", null));
		assertEquals(-1, e.getInt("none", -1));
		assertNull(e.getDate("none", null));
		assertFalse(e.exists("none"));

		// The key is deleted through d but checked through e, so a removal made by one instance
		// shows in the other.
		d.delete("s");
		assertFalse(e.exists("s"));
		try {
			e.getString("s");
			fail();
		} catch (MissingDataException ex) {
			// The message is the key followed by " is not defined!".
			assertEquals("s is not defined!", ex.getMessage());
		}
	}

	@Test
	public void alphabetizerOrdersByLabelThenValue() {
		MyList<LabelValue> args = new MyList<LabelValue>();
		args.add(new LabelValue("page", "2"));
		args.add(new LabelValue("oauth_token", "t"));
		args.add(new LabelValue("filter", "b"));
		args.add(new LabelValue("filter", "a"));
		args.add(new LabelValue("Sort", "x"));
		// 'S' sorts before 'f' because upper-case letters come first, and the two "filter" entries
		// fall back to their values, a before b.
		args.sort(new LabelValue.Alphabetizer());
		StringBuilder sb = new StringBuilder();
		for (LabelValue lv : args)
			sb.append(lv.getLabel()).append('=').append(lv.getValue()).append('&');
		// case-sensitive: upper case first
		assertEquals("Sort=x&filter=a&filter=b&oauth_token=t&page=2&", sb.toString());
	}
}
