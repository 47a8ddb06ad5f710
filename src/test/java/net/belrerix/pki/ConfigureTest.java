/*
 * Sets options through a text and through setters, then reads them back. It checks that reset
 * clears them, that the text getConfigure returns restores the same state, and that a text with
 * one bad line changes nothing.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ConfigureTest {
	@Test
	public void setReadReset() throws Exception {
		try {
			Configure.setConfigure("PwdCacheOption=4\nSelectCertPolicy=newest\n");
			Configure.setSignAlgorithm("SM2", Signature.SM3WITHSM2);
			Configure.setSignedDataIncludeCertOption(SignedData.INCLUDE_CERT_OPTION_CERTPATH);
			assertEquals(4, Configure.getPwdCacheOption());
			assertEquals("newest", Configure.getSelectCertPolicy());
			String config = Configure.getConfigure();
			// Setter values come back in the text as key=value lines, with the constant written as
			// its number.
			assertTrue(config, config.contains("SignAlgorithm.SM2=25\n"));
			assertTrue(config, config.contains("SignedDataIncludeCertOption=3\n"));

			Configure.reset();
			assertEquals(0, Configure.getPwdCacheOption());
			assertEquals("", Configure.getSelectCertPolicy());
			assertTrue(!Configure.getConfigure().contains("SignAlgorithm"));
			// what getConfigure gave sets it all again
			Configure.setConfigure(config);
			assertEquals(config, Configure.getConfigure());
		} finally {
			Configure.reset();
		}
	}

	@Test
	public void badLineChangesNothing() throws Exception {
		try {
			// The first line is valid but the second is not a number, so the whole text is refused
			// and the option stays at its default of 0.
			Configure.setConfigure("PwdCacheOption=2\nPwdCacheOption=two");
			fail();
		} catch (PkiException e) {
		}
		assertEquals(0, Configure.getPwdCacheOption());
	}
}
