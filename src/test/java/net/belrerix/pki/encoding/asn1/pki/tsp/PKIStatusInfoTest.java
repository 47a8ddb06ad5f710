/*
 * Checks PKIStatusInfo's encoding byte for byte against BouncyCastle's, its decoding of both the
 * full form and the status-only form, and its refusal of a wrong type where the status belongs.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import static org.junit.Assert.*;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.pki.PKIFreeText;

public class PKIStatusInfoTest {

	@Test
	public void encodeDecodeAndReadTheFields() throws Exception {
		SequenceOf text = new SequenceOf(PKIFreeText.getASN1Type());
		text.add(new UTF8String("bad algorithm".getBytes("UTF-8")));
		// failInfo badAlg is bit 0.
		PKIStatusInfo info = new PKIStatusInfo(PKIStatusInfo.REJECTION, new PKIFreeText(text), new BitString(new boolean[] {true}));
		byte[] encode = info.getASN1Object().encode();
		// The encoding must equal BouncyCastle's exactly, so the bit string's length and the free
		// text's UTF8String form both have to agree.
		assertArrayEquals(new org.bouncycastle.asn1.cmp.PKIStatusInfo(PKIStatus.rejection, new org.bouncycastle.asn1.cmp.PKIFreeText("bad algorithm"),
				new PKIFailureInfo(PKIFailureInfo.badAlg)).getEncoded(), encode);

		PKIStatusInfo decoded = PKIStatusInfo.decode(encode);
		assertEquals(PKIStatusInfo.REJECTION, decoded.getStatus());
		// The decoded status string is compared as the whole SEQUENCE OF built above.
		assertEquals(text, decoded.getStatusString().getASN1Object());
		assertTrue(decoded.getFailInfo().isSet(0));

		// Only the status: the optional fields are absent, not the failInfo taken for text.
		decoded = PKIStatusInfo.decode(new PKIStatusInfo(PKIStatusInfo.GRANTED, null, null).getASN1Object().encode());
		assertEquals(PKIStatusInfo.GRANTED, decoded.getStatus());
		assertNull(decoded.getStatusString());
		// Both optional fields decode to null.
		assertNull(decoded.getFailInfo());
		try {
			// A SEQUENCE of length 3 holding a one-byte OCTET STRING where the INTEGER status
			// belongs; decode must throw PkiException.
			PKIStatusInfo.decode(new byte[] {0x30, 0x03, 0x04, 0x01, 0x00});
			fail("an OCTET STRING for the status");
		} catch (PkiException e) {
		}
	}
}
