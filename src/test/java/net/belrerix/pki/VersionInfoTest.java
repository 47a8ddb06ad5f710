/*
 * Captures what VersionInfo.main prints, restores System.out in finally even if main throws, and
 * compares the trimmed text with the expected version.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionInfoTest {
	@Test
	public void mainPrintsVersion() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			VersionInfo.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("5.2.0.4", out.toString().trim());
	}
}
