/*
 * Checks PIEClient by undoing its output here with FFX in DECRYPT_MODE. client() configures 6
 * leading and 4 trailing digits, phase 1, a key ID and both keys, and each test recomputes the
 * expected PAN layout, CVV, integrity tag, embedded base-62 value or protected string
 * independently. Other tests check the error code behind each refused input, the CMAC against
 * fixed vectors, key derivation in PIESettings, and VPProtect's Luhn check.
 */
package com.renralia.securedatamobile.sdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renralia.fpe.FPEDomain;
import com.renralia.fpe.FPEValue;
import com.renralia.fpe.cipher.FPECipher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PIEClientTest
{
	static final SecretKeySpec PAN_KEY = key("2b3f4c92420bce57e3989dce43c2c7c5");
	/**
	 * Differs from PAN_KEY only in its last byte; settingsDeriveBothKeysAgainFromTheSameBytes
	 * expects PIESettings to derive exactly this key from PAN_KEY's bytes.
	 */
	static final SecretKeySpec STRING_KEY = key("2b9829a6d1cbfd37a0d512f21049a9b8");
	/**
	 * Fits in 32 bits, because embedded mode stores the key ID in the low 32 bits of its base-62
	 * number.
	 */
	static final long KEY_ID = 0xfedcba98L;

	static SecretKeySpec key(String hex)
	{
		return new SecretKeySpec(bytes(hex), "AES");
	}

	/**
	 * Each pair of hex characters becomes one byte; an odd trailing character is dropped by the
	 * integer division.
	 */
	static byte[] bytes(String hex)
	{
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static PIEClient client()
	{
		PIEClient c = new PIEClient();
		// The leading and trailing counts fix which digits stay in the clear and also form the
		// tweak rebuilt in the tests below.
		c.setLeading(6);
		c.setTrailing(4);
		c.setPhase(1);
		c.setKeyID(KEY_ID);
		c.setPANKey(PAN_KEY);
		c.setStringKey(STRING_KEY);
		return c;
	}

	/** FFX in DECRYPT_MODE over digits or bytes, the way PIEClient encrypts them. */
	static BigInteger decrypt(SecretKeySpec key, int radix, int length, BigInteger value, byte[] tweak) throws VPException
	{
		FPECipher ffx = FPECipher.getInstance("FFX");
		ffx.init(Cipher.DECRYPT_MODE, key);
		return ffx.doFinal(new FPEValue(new FPEDomain(radix, length), value), tweak).getValue();
	}

	static String digits(BigInteger value, int length)
	{
		// Zero-pads to the domain width, so value 123 at length 5 gives "00123".
		return String.format("%0" + length + "d", value);
	}

	@Test
	public void externalModeKeepsFormatAndLuhnRemainderAndDecryptsBack() throws Exception
	{
		PIEClient client = client();
		// 16 and 15 digits put the Luhn fix-up digit on a doubled and an undoubled position
		for (int i = 0; i < 20; i++)
		{
			String pan = i % 2 == 0 ? "4111 1111 1111 " + (1000 + i) : "3782-822463-1" + (1000 + i);
			String cvv = i % 2 == 0 ? "123" : "1234";
			PANandCVV out = client.ProtectPANandCVV(pan, cvv, true);

			String p = PIEClient.distill(pan), q = PIEClient.distill(out.getPAN());
			// Replacing every digit with 0 compares only the layout, so the spaces and hyphens
			// must stay at the same positions.
			assertEquals(pan.replaceAll("\\d", "0"), out.getPAN().replaceAll("\\d", "0"));
			assertEquals(p.substring(0, 6) + p.substring(p.length() - 4), q.substring(0, 6) + q.substring(q.length() - 4));
			// The Luhn remainder of the protected PAN must equal the input's, whether or not that
			// remainder is zero.
			assertEquals(PIEClient.luhn(p), PIEClient.luhn(q));
			assertEquals(cvv.length(), out.getCVV().length());

			// The ciphertext is read from index 7, so the digit at index 6 is left out. For a
			// 16-digit PAN, five middle digits plus a 3-digit CVV form one 8-digit value.
			String middle = q.substring(7, q.length() - 4) + out.getCVV();
			// The tweak is the clear digits, for example "411111" plus "1000" giving "4111111000"
			// when i is 0.
			byte[] tweak = (p.substring(0, 6) + p.substring(p.length() - 4)).getBytes();
			BigInteger plain = decrypt(PAN_KEY, 10, middle.length(), new BigInteger(middle), tweak);
			assertEquals(p.substring(7, p.length() - 4) + cvv, digits(plain, middle.length()));

			// the tag is the CMAC, under the PAN key with its last bit flipped, of the length-prefixed values
			byte[] tagged = ("  " + out.getPAN() + "  " + out.getCVV()).getBytes();
			tagged[0] = 0;
			// Each value is preceded by a two-byte length whose high byte is 0, since these
			// lengths fit in one byte.
			tagged[1] = (byte) out.getPAN().length();
			tagged[out.getPAN().length() + 2] = 0;
			tagged[out.getPAN().length() + 3] = (byte) cvv.length();
			byte[] integrityKey = PAN_KEY.getEncoded();
			integrityKey[15] ^= 1;
			String tag = client.toHex(client.cmac(new SecretKeySpec(integrityKey, "AES"), tagged));
			// Only the first 16 hex characters of the tag, that is its first 8 bytes, are carried
			// as the integrity value.
			assertEquals(tag.substring(0, 16), out.getIntegrity());
		}
	}

	@Test
	public void embeddedModeCarriesKeyIdPhaseAndEncryptedDigits() throws Exception
	{
		// Digits, then upper case, then lower case, so a character's index in this string is its
		// base-62 value.
		String base62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		PANandCVV out = client().ProtectPANandCVV("4111111111111111", "123", false);
		// 6 leading digits, 9 base-62 characters and 4 trailing digits make 19; the CVV's 4
		// characters continue the same base-62 number.
		assertEquals(19, out.getPAN().length());
		assertEquals(4, out.getCVV().length());
		assertTrue(out.getPAN().startsWith("411111") && out.getPAN().endsWith("1111"));

		BigInteger w = BigInteger.ZERO;
		// The 13 base-62 characters are read most significant first into a single number.
		for (char c : (out.getPAN().substring(6, 15) + out.getCVV()).toCharArray())
			w = w.multiply(BigInteger.valueOf(62)).add(BigInteger.valueOf(base62.indexOf(c)));
		// The low 32 bits hold the key ID and bit 32 holds the phase, which client() set to 1.
		assertEquals(KEY_ID, w.longValue() & 0xFFFFFFFFL);
		assertTrue("phase bit", w.testBit(32));

		// after the seed digit: padding 1s, the CVV length marker 6, the middle digits and the CVV
		BigInteger seeded = w.shiftRight(33).subtract(BigInteger.TEN.pow(13));
		BigInteger plain = decrypt(PAN_KEY, 10, 13, seeded, "4111111111".getBytes());
		// 4 padding digits, 1 marker digit, 5 middle digits and 3 CVV digits add up to the
		// 13-digit domain.
		assertEquals("1111" + "6" + "11111" + "123", digits(plain, 13));
	}

	@Test
	public void protectedStringDecryptsBackToItsBytes() throws Exception
	{
		PIEClient client = client();
		// the ciphertext of "ab137" under this key begins with a zero byte
		for (String s : new String[] { "Grüße, world", "ab137" })
		{
			String out = client.ProtectString(s, "tweak");
			// The output uses the URL-safe Base64 alphabet with no "=" padding.
			assertTrue(out, out.matches("[A-Za-z0-9_-]+"));
			byte[] in = s.getBytes(StandardCharsets.UTF_8);
			byte[] cipher = Base64.getUrlDecoder().decode(out);
			// The ciphertext has exactly as many bytes as the UTF-8 input, so a leading zero byte
			// must survive encoding; that is why "ab137" is included.
			assertEquals(in.length, cipher.length);
			// The signum argument 1 reads the bytes as unsigned, so a high first byte does not
			// turn the value negative.
			BigInteger plain = decrypt(STRING_KEY, 256, in.length, new BigInteger(1, cipher), "tweak".getBytes());
			assertEquals(new BigInteger(1, in), plain);
		}
		// A null tweak and "tweak" must produce different ciphertexts, which shows the tweak is
		// mixed into the encryption.
		assertNotEquals(client.ProtectString("ab", "tweak"), client.ProtectString("ab", null));
	}

	@Test
	public void settingsDeriveBothKeysAgainFromTheSameBytes()
	{
		byte[] served = PAN_KEY.getEncoded();
		PIESettings settings = new PIESettings();
		settings.setEncryptionKey(served);
		// Calling it a second time with the same array must still yield the same two keys.
		settings.setEncryptionKey(served);
		assertEquals(PAN_KEY, settings.getPANEncryptionKey());
		assertEquals(STRING_KEY, settings.getStringEncryptionKey());
	}

	interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Fails if the call returns normally, and puts the exception's message into the failure text
	 * when the code differs.
	 */
	static void assertCode(int code, Call call) throws Exception
	{
		try
		{
			call.run();
			fail("expected code " + code);
		}
		catch (VPException e)
		{
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	@Test
	public void refusalsCarryTheirCodes() throws Exception
	{
		PIEClient client = client();
		// A fresh client has no settings, so a card call stops at the missing leading count and a
		// string call stops at the missing key.
		assertCode(VPException.CODE_LEADING_NOT_SET, () -> new PIEClient().ProtectPANandCVV("4111111111111111", "123", true));
		assertCode(VPException.CODE_KEY_NOT_SET, () -> new PIEClient().ProtectString("ab", null));
		// 12 digits are refused as a PAN.
		assertCode(VPException.CODE_PAN_VALIDATION_ERROR, () -> client.ProtectPANandCVV("4111-1111-1111", "123", true));
		// A 2-digit CVV is refused.
		assertCode(VPException.CODE_CVV_VALIDATION_ERROR, () -> client.ProtectPANandCVV("4111111111111111", "12", true));
		// In embedded mode a PAN whose Luhn checksum fails is refused.
		assertCode(VPException.CODE_LUHN_VALIDATION_ERROR, () -> client.ProtectPANandCVV("4111111111111112", "123", false));
		// A one-character string is refused, while "ab" is accepted elsewhere in these tests.
		assertCode(VPException.CODE_STRING_VALIDATION_ERROR, () -> client.ProtectString("a", null));
		// A tweak of 257 characters is refused.
		assertCode(VPException.CODE_TWEAK_VALIDATION_ERROR, () -> client.ProtectString("ab", "t".repeat(257)));
	}

	@Test
	public void cmacMatchesRfc4493() throws Exception
	{
		PIEClient client = client();
		String m = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";
		// The messages are 0, 16, 40 and 64 bytes long, since each byte is two hex characters.
		String[][] vectors = { { "", "bb1d6929e95937287fa37d129b756746" }, { m.substring(0, 32), "070a16b46b4d4144f79bdd9dd04a287c" },
				{ m.substring(0, 80), "dfa66747de9ae63030ca32611497c827" }, { m, "51f0bebf7e3b9d92fc49741779363cfe" } };
		for (String[] v : vectors)
			assertEquals(v[1], client.toHex(client.cmac(PAN_KEY, bytes(v[0]))));
	}

	@Test
	public void luhnChecksumOfPAN()
	{
		VPProtect vp = new VPProtect("localhost", "merchant");
		assertTrue(vp.isValidLuhnChecksumForPAN("4111-1111-1111-1111"));
		assertFalse(vp.isValidLuhnChecksumForPAN("4111-1111-1111-1112"));
		// An empty PAN is not accepted as a valid checksum.
		assertFalse(vp.isValidLuhnChecksumForPAN(""));
	}
}
