/*
 * Exercises format-preserving encryption end to end. run obtains the FFX cipher, initialises it
 * with the mode and key, binds it with FPECCFormat in an FPEContext set to the same mode, and
 * passes one formatted string through. The tests check four things: only the middle digits change,
 * the separators and outer digits survive, and decryption inverts encryption. They also check that
 * cipher names are looked up exactly as registered, and what FPECCFormat logs when run as a
 * program.
 */
package com.renralia.fpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renralia.fpe.cipher.FPECipher;
import com.renralia.fpe.format.FPECCFormat;
import com.renralia.securedatamobile.sdw.VPException;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class FPEContextTest
{
	/**
	 * A fixed 16-byte AES key makes results repeatable, so a ciphertext made in one run call can
	 * be decrypted in another.
	 */
	static final Key KEY = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "AES");

	/**
	 * The mode is given twice, once to the cipher and once to the context, and both calls must
	 * agree for the round trips below to hold.
	 */
	static String run(int mode, Key key, String input) throws Exception
	{
		FPECipher cipher = FPECipher.getInstance("FFX");
		cipher.init(mode, key);
		FPEContext ctx = new FPEContext();
		ctx.init(mode, new FPECCFormat(), cipher);
		return ctx.doFinal(input);
	}

	@Test
	public void formattedCardNumberEncryptsInPlaceAndDecryptsBack() throws Exception
	{
		String input = "4111-1111-0011-1234";
		String enc = run(Cipher.ENCRYPT_MODE, KEY, input);
		// With 6 leading and 4 trailing digits kept, "4111-11" and "1234" stay fixed and only the
		// six middle digits, 11-0011, may change.
		assertTrue(enc, enc.matches("4111-11\\d\\d-\\d\\d\\d\\d-1234"));
		assertNotEquals(input, enc);
		assertEquals(input, run(Cipher.DECRYPT_MODE, KEY, enc));
		// another key gives another result
		Key other = new SecretKeySpec(new byte[16], "AES");
		assertNotEquals(enc, run(Cipher.ENCRYPT_MODE, other, input));
	}

	@Test
	public void oddMiddleWithLeadingZerosKeepsItsWidth() throws Exception
	{
		// 19 digits leave a 9-digit middle, split unevenly, whose value has leading zeros
		String input = "1234560000000019876";
		String enc = run(Cipher.ENCRYPT_MODE, KEY, input);
		// The middle "000000001" has value 1, so decryption only restores the input if the result
		// is written back at its full nine-digit width.
		assertTrue(enc, enc.matches("123456\\d{9}9876"));
		assertEquals(input, run(Cipher.DECRYPT_MODE, KEY, enc));
	}

	/**
	 * Test cipher that ignores the key and tweak and reverses the decimal digits of the value,
	 * which makes the expected output easy to work out by hand.
	 */
	public static class Reverse extends FPECipher
	{
		@Override
		public void init(int mode, Key key)
		{
		}

		@Override
		public FPEValue doFinal(FPEValue in, byte[] tweak)
		{
			String digits = new StringBuilder(in.getValue().toString()).reverse().toString();
			return new FPEValue(in.getDomain(), new java.math.BigInteger(digits));
		}
	}

	@Test
	public void algorithmsAreLookedUpByRegisteredName() throws Exception
	{
		try
		{
			// Only "FFX" is registered under that spelling, so the lower-case name must raise
			// VPException.
			FPECipher.getInstance("ffx");
			fail("names are case-sensitive");
		}
		catch (VPException expected)
		{
		}
		// Registration maps the name to the class, and getInstance hands back an object of exactly
		// that class.
		FPECipher.registerAlgorithm("REVERSE", Reverse.class);
		FPECipher reverse = FPECipher.getInstance("REVERSE");
		assertSame(Reverse.class, reverse.getClass());
		FPEContext ctx = new FPEContext();
		ctx.init(Cipher.ENCRYPT_MODE, new FPECCFormat(), reverse);
		// The middle "654321" reverses to "123456", while the leading "111111", the trailing
		// "1111" and the spaces pass through untouched.
		assertEquals("111111 123456 1111", ctx.doFinal("111111 654321 1111"));
	}

	@Test
	public void exampleClientLogsTheDistilledDigits()
	{
		List<String> logged = new ArrayList<>();
		// A handler added to the logger named after FPECCFormat's class receives whatever is
		// logged under that name while main runs.
		Logger log = Logger.getLogger(FPECCFormat.class.getName());
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				logged.add(record.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		log.addHandler(handler);
		try
		{
			FPECCFormat.main(new String[0]);
		}
		finally
		{
			// Removed in finally so the handler stays off the shared logger for later tests even
			// when main throws.
			log.removeHandler(handler);
		}
		// Exactly one message is expected, with the separators stripped from the example card
		// number.
		assertEquals(List.of("distilled: 1111222233334444"), logged);
	}
}
