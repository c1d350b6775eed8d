/*
 * Checks the signing and encryption helpers reached through IQrDisplay: a signature made for a
 * text and key verifies only with that same text and key, and fixed inputs must give fixed
 * outputs.
 */
package Paytm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChecksumTest
{
	private static final String KEY = "0123456789abcdef";

	private final IQrDisplay qr = new QrDisplay();

	@Test
	public void signatureVerifiesOnlyWithSameTextAndKey() throws Exception
	{
		String signature = qr.generateSignature("MID123|HOME", KEY);
		assertTrue(qr.verifySignature("MID123|HOME", KEY, signature));
		assertFalse(qr.verifySignature("MID123|OFFER", KEY, signature));
		try
		{
			// A different key may return false or throw BadPaddingException; both count as
			// refusal, and any other exception fails the test.
			assertFalse(qr.verifySignature("MID123|HOME", "fedcba9876543210", signature));
		}
		catch(javax.crypto.BadPaddingException e)
		{
			// a wrong key mostly breaks the padding: the signature is refused all the same
		}
	}

	@Test
	public void knownAnswers() throws Exception
	{
		// Exact expected outputs require the encryption to be deterministic for a given text and
		// key.
		assertEquals("Wm+1Ex+JMtPVojPVE1v+jA==", qr.encrypt("hello", KEY));
		assertEquals("hello", qr.decrypt("Wm+1Ex+JMtPVojPVE1v+jA==", KEY));
		// A signature recorded beforehand must still verify, so a change in the signing scheme
		// shows up here.
		assertTrue(qr.verifySignature("MID123|HOME", KEY, "R3xyE0MBEZyESa/dxJkvJH9IOszH240LLNP5LMAaEhW8x4dcz9wXYfTRSbj5JjFF1emUIclwEcfc3I75YMBOqWUAqJekQHpSM/dwFc7jpJo="));
	}
}
