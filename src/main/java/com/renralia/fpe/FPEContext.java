package com.renralia.fpe;

import com.renralia.fpe.cipher.FPECipher;
import com.renralia.fpe.format.FPEFormat;

/**
 * High level interface for FPE operations - allows for construction of full encryption/decryption components, from parsing to final encryption.
 * 
 */
public class FPEContext
{

	int m_mode;
	FPEFormat m_format;
	FPECipher m_cipher;

	/**
	 * Does the one-time initialization of the FPEContext.
	 * 
	 * @param mode
	 *            Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param fmt
	 *            the FPEFormat instance describing the text format to parse
	 * @param cipher
	 *            the FPECipher instance used to encrypt/decrypt
	 */
	public void init(int mode, FPEFormat fmt, FPECipher cipher)
	{
		m_mode = mode;
		m_format = fmt;
		m_cipher = cipher;
	}

	/**
	 * End-to-end encryption/decryption of parsed input.
	 * 
	 * @param input
	 *            the input
	 * @return the encrypted / decrypted input.
	 * @throws Exception
	 *             if formatting or the cipher operation fails
	 */
	public String doFinal(String input) throws Exception
	{
		// Tweak, packing and unpacking all work on the distilled digits, never the raw input; only
		// reformat sees the original, to put its separators back.
		String distilled = m_format.distill(input);
		byte[] tweak = m_format.getTweak(distilled);
		FPEValue plaintext = m_format.pack(distilled);

		// Whether this encrypts or decrypts is set by the mode passed to the cipher's own init.
		FPEValue ciphertext = m_cipher.doFinal(plaintext, tweak);

		String unpacked = m_format.unpack(distilled, ciphertext);
		return m_format.reformat(input, unpacked);
	}

}
