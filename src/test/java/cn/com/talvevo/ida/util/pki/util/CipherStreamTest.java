/*
 * Writes 100 bytes through CipherOutputStream labelled tag-1 and checks the output differs from
 * the input. Reading it back through CipherInputStream with the same label gives the original
 * bytes and then end of stream. Reading it with tag-2 gives other bytes instead of an error.
 */
package cn.com.talvevo.ida.util.pki.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.com.talvevo.ida.util.io.CipherInputStream;
import cn.com.talvevo.ida.util.io.CipherOutputStream;

import org.junit.Test;

import java.util.Arrays;

/** Job K9: the SM3-keystream obfuscating stream is undone by CipherInputStream with the same label only. */
public class CipherStreamTest {

	@Test
	public void roundTripNeedsTheSameLabel() throws Exception {
		byte[] data = new byte[100];
		// The input is all 'a', so any byte left unchanged by the output stream would stand out.
		Arrays.fill(data, (byte) 'a');
		CipherOutputStream out = new CipherOutputStream("tag-1");
		out.write(data);
		byte[] enc = out.toByteArray();
		assertFalse(Arrays.equals(data, enc));

		CipherInputStream in = new CipherInputStream(enc, "tag-1");
		// On a fresh stream, available() reports the full 100 decoded bytes, so one read fills the
		// buffer.
		byte[] back = new byte[in.available()];
		assertEquals(100, in.read(back));
		assertArrayEquals(data, back);
		assertEquals(-1, in.read());

		byte[] other = new byte[100];
		new CipherInputStream(enc, "tag-2").read(other);
		// A wrong label raises no error; it only yields bytes that differ from the original.
		assertFalse(Arrays.equals(data, other));
	}
}
