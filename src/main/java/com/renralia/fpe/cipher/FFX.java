/*
 * Format-preserving encryption over AES as a ten-round Feistel network on a number's digits. init
 * stores the mode and keys the shared AES instance, so it must run before doFinal. doFinal splits
 * the value into a left and a right half of digits and alternates rounds between them. Each round
 * calls F, which builds a block from the tweak, the round number and one half, runs a CBC-MAC over
 * it starting from the precompF parameter block, and returns bytes that doFinal reduces modulo the
 * other half's size. Decryption replays the same rounds in reverse order, subtracting instead of
 * adding.
 */
package com.renralia.fpe.cipher;

import com.renralia.fpe.FPEValue;
import com.renralia.securedatamobile.sdw.VPException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Thin wrapper for FFX encryption, built on an AES block cipher.
 * 
 */
class FFX extends FPECipher
{

	/**
	 * Must be even, because each pass of either doFinal loop uses two round numbers.
	 */
	private static final byte FFX_ROUNDS = 10;

	/**
	 * Each doFinal call here must be given exactly one 16-byte block, since there is no padding.
	 */
	private static final String CIPHER_NAME = "AES/ECB/NoPadding";

	private int m_mode;
	private Cipher m_cipher;

	private static final Logger LOG = Logger.getLogger(FFX.class.getName());

	public FFX() throws VPException
	{
		try
		{
			m_cipher = Cipher.getInstance(CIPHER_NAME);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new VPException(VPException.CODE_CIPHER_INITIALIZATION_ERROR, "Unable to initialize cryptographic component for  " + CIPHER_NAME, e);
		}
		catch (NoSuchPaddingException e)
		{
			throw new VPException(VPException.CODE_CIPHER_WITH_PADDING_INITIALIZATION_ERROR, "Unable to initialize cryptographic component with padding for  " + CIPHER_NAME, e);
		}
	}

	@Override
	public void init(int mode, Key key) throws VPException
	{
		m_mode = mode;
		// whatever the mode, the AES engine is used for encryption only
		try
		{
			m_cipher.init(Cipher.ENCRYPT_MODE, key);
		}
		catch (InvalidKeyException e)
		{
			throw new VPException(VPException.CODE_INVALID_KEY_FFX, VPException.INVALID_KEY_FFX, e);
		}

	}

	/**
	 * Encrypts the parameter block (radix, rounds, lengths) used as the CBC-MAC starting block.
	 * 
	 * @param n
	 *            digit count
	 * @param tweak
	 *            the tweak
	 * @param radix
	 *            the number base
	 * @return the encrypted parameter block
	 */
	private byte[] precompF(int n, byte[] tweak, int radix) throws VPException
	{
		// One 16-byte block of big-endian fields; for n=10, radix 10 and a 10-byte tweak it is
		// 1,2,1,0,0,10,10,5,0,0,0,10,0,0,0,10.
		byte[] P = new byte[] { 1, 2, 1, (byte) ((radix >> 16) & 0xFF), (byte) ((radix >> 8) & 0xFF), (byte) (radix & 0xFF), FFX_ROUNDS, (byte) ((n/2) & 0xFF),
				(byte) ((n >> 24) & 0xFF), (byte) ((n >> 16) & 0xFF), (byte) ((n >> 8) & 0xFF), (byte) (n & 0xFF), (byte) ((tweak.length >> 24) & 0xFF), (byte) ((tweak.length >> 16) & 0xFF),
				(byte) ((tweak.length >> 8) & 0xFF), (byte) (tweak.length & 0xFF) };

		byte[] ret;
		try
		{
			ret = m_cipher.doFinal(P);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new VPException(VPException.CODE_ILLEGAL_BLOCK_SIZE, VPException.ILLEGAL_BLOCK_SIZE, e);
		}
		catch (BadPaddingException e)
		{
			throw new VPException(VPException.CODE_BAD_PADDING, VPException.BAD_PADDING, e);
		}
		return ret;
	}

	// number of bytes needed to hold a value of (n+1)/2 digits in the given radix
	private static int computeB(int radix, int n)
	{
		// beta is the digit count of the larger (right) half; for radix 10 and n=6, f goes 10,
		// 100, then 1000 becomes 3.9 with b=1, and the leftover gives b=2.
		int beta = (n+1)/2;
		int b = 0;
		float f = 1;
		while (beta > 0)
		{
			f *= radix;
			--beta;
			if (f >= 256)
			{
				f /= 256;
				++b;
			}
		}
		if (f > 1)
			++b;

		return b;
	}

	/**
	 * @param P
	 *            - first AES block
	 * @param Q
	 *            - the remaining stuff -> pad(P,Q)
	 * @return the final MAC block
	 */
	private byte[] cbcmac(byte[] P, byte[] Q) throws VPException
	{
		// Works on a copy so the caller's IV is not changed by the in-place XOR; Q's length must
		// be a multiple of 16.
		byte[] B1 = new byte[16];
		System.arraycopy(P, 0, B1, 0, 16);
		for (int i = 0; i < Q.length; i += 16)
		{
			for (int j = 0; j < 16; ++j)
				B1[j] ^= Q[i + j];

			try
			{
				B1 = m_cipher.doFinal(B1);
			}
			catch (IllegalBlockSizeException e)
			{
				throw new VPException(VPException.CODE_ILLEGAL_BLOCK_SIZE, VPException.ILLEGAL_BLOCK_SIZE, e);
			}
			catch (BadPaddingException e)
			{
				throw new VPException(VPException.CODE_BAD_PADDING, VPException.BAD_PADDING, e);
			}
		}

		return B1;
	}

	private BigInteger F(byte round, byte[] tweak, BigInteger val, int valLen, byte[] IV, int radix, int b) throws VPException
	{
		// Output byte count, four more than b rounded up to a multiple of four; b=2 gives d=8.
		int d = 4 * (((b + 3) / 4) + 1);

		// Pads so Q fills whole blocks; a 10-byte tweak with b=2 gives 13, so fill=3 and Q is 16
		// bytes.
		int fill = (tweak.length + b + 1) & 0xF;
		if (fill > 0)
			fill = 16 - fill;

		byte[] Q = new byte[tweak.length + fill + b + 1];
		System.arraycopy(tweak, 0, Q, 0, tweak.length);
		Q[tweak.length + fill] = round;

		// right-align the value bytes, dropping a leading sign byte
		byte[] V = val.toByteArray();
		// toByteArray may add a zero sign byte, which is skipped; the value must fit in the last b
		// bytes of Q.
		if (V[0] == 0)
			System.arraycopy(V, 1, Q, Q.length - V.length + 1, V.length - 1);
		else
			System.arraycopy(V, 0, Q, Q.length - V.length, V.length);

		byte[] Y = cbcmac(IV, Q);

		byte[] R = new byte[d];
		// Takes the first d bytes of the MAC, or all 16 if d is larger.
		if (R.length < Y.length)
			System.arraycopy(Y, 0, R, 0, R.length);
		else
			System.arraycopy(Y, 0, R, 0, Y.length);

		byte[] Fval = Arrays.copyOf(Y, Y.length);

		// When d exceeds 16, each further 16 bytes of R come from encrypting Y with the block
		// counter i>>4 XORed into its last bytes.
		if (d > 16)
		{
			for (int i = 0; i < d; ++i)
			{
				if (i > 0 && (i & 0xF) == 0)
				{
					byte[] toEnc = new byte[16];
					System.arraycopy(Y, 0, toEnc, 0, 16);
					toEnc[15] ^= ((i >> 4) & 0xFF);
					toEnc[14] ^= ((i >> 12) & 0xFF);
					toEnc[13] ^= ((i >> 20) & 0xFF);
					toEnc[12] ^= ((i >> 28) & 0xFF);

					try
					{
						Fval = m_cipher.doFinal(toEnc);
					}
					catch (IllegalBlockSizeException e)
					{
						throw new VPException(VPException.CODE_ILLEGAL_BLOCK_SIZE, VPException.ILLEGAL_BLOCK_SIZE, e);
					}
					catch (BadPaddingException e)
					{
						throw new VPException(VPException.CODE_BAD_PADDING, VPException.BAD_PADDING, e);
					}

					if (R.length - i > 16)
						System.arraycopy(Fval, 0, R, i, 16);
					else
						System.arraycopy(Fval, 0, R, i, R.length - i);
				}
			}
		}

		// Read as unsigned so the round output is never negative before doFinal's mod.
		return new BigInteger(1, R);
	}

	@Override
	public FPEValue doFinal(FPEValue plaintext, byte[] tweak) throws VPException
	{
		int n = plaintext.getDomain().getDigitCount();
		int radix = plaintext.getDomain().getRadix();
		BigInteger radixBig = BigInteger.valueOf(radix);
		// perform initial ops
		byte[] IV = precompF(n, tweak, radix);
		int b = computeB(radix, n);

		// split the n digits into a left and a right half
		int leftLen = n / 2;
		int rightLen = n - leftLen;

		// precompute the mods
		BigInteger Lmod = radixBig.pow(leftLen);
		BigInteger Rmod = radixBig.pow(rightLen);

		// split the payload into left and right
		BigInteger R = plaintext.getValue().mod(Rmod);
		BigInteger L = plaintext.getValue().divide(Rmod);

		if (m_mode == Cipher.DECRYPT_MODE)
		{
			byte r = FFX_ROUNDS;
			while (r > 0)
			{
				// Round 9 undoes the R update first, then round 8 undoes the L update, down to
				// round 0.
				--r; // rounds run in reverse order of encryption
				BigInteger Fout = F(r, tweak, L, leftLen, IV, radix, b);
				R = R.subtract(Fout).mod(Rmod);

				--r;
				Fout = F(r, tweak, R, rightLen, IV, radix, b);
				L = L.subtract(Fout).mod(Lmod);
			}
		}
		else
		{
			byte r = 0;
			while (r < FFX_ROUNDS)
			{
				// Even rounds mix R into L, odd rounds mix the new L into R.
				BigInteger Fout = F(r++, tweak, R, rightLen, IV, radix, b);
				L = L.add(Fout).mod(Lmod);

				Fout = F(r++, tweak, L, leftLen, IV, radix, b);
				R = R.add(Fout).mod(Rmod);
			}
		}

		// Stays below radix^n because L < Lmod and R < Rmod, so the digit count is kept.
		BigInteger retEnc = L.multiply(Rmod).add(R);

		// build the FPEValue
		return new FPEValue(plaintext.getDomain(), retEnc);
	}

	@SuppressWarnings("unused")
	private static void log(String msg)
	{
		LOG.info(msg);
	}
}
