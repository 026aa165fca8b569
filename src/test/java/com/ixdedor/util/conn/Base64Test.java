/*
 * Checks that Base64.encode pads with '=' to a multiple of four characters and never breaks the
 * line.
 */
package com.ixdedor.util.conn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64Test {

	@Test
	public void encodesPaddedOnOneLine() {
		assertEquals("", Base64.encode(new byte[0]));
		assertEquals("Zg==", Base64.encode("f".getBytes()));
		assertEquals("Zm9vYmFy", Base64.encode("foobar".getBytes()));
		assertEquals("+/8=", Base64.encode(new byte[] { (byte) 0xfb, (byte) 0xff }));
		// an HMAC-SHA1 digest: 28 characters, no line break
		String digest = Base64.encode(new byte[20]);
		assertEquals("AAAAAAAAAAAAAAAAAAAAAAAAAAA=", digest);
	}
}
