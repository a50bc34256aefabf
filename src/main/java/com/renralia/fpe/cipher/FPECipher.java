package com.renralia.fpe.cipher;

import com.renralia.fpe.FPEValue;
import com.renralia.securedatamobile.sdw.VPException;

import java.security.Key;
import java.util.HashMap;

/**
 * Public facing interface for algorithms to be used with FPE. Each implementation of this class is responsible for providing selection criteria, and for declaring supported domains. If the
 * term FPEValue is used in this class, it is assumed the FPEValue handed to an implementation of FPECipher will be of a supported domain: if higher layers are implementation specific
 * enough that they are looking for ciphers to support particular domains, that is also implementation specific.
 * 
 */
public abstract class FPECipher
{

	/**
	 * Given the totally specified initialization values, return a fully configured state that can be used for encryption and decryption
	 * 
	 * @param mode
	 *            Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE as makes sense for this object
	 * @param key
	 *            the key to initialize the object with.
	 */
	public abstract void init(int mode, Key key) throws VPException;

	/**
	 * Encrypts or decrypts a value.
	 * 
	 * @param in
	 *            the value to be encrypted or decrypted (may be any legal FPEValue)
	 * @param tweak
	 *            the tweak to use
	 * @return the encrypted or decrypted FPEValue, in the same FPEDomain as the incoming
	 * @throws VPException
	 *             if the cipher operation fails
	 */
	public abstract FPEValue doFinal(FPEValue in, byte[] tweak) throws VPException;

	// ************************** below this line is all factory foo *****************************

	static HashMap<String, Class<? extends FPECipher>> algMap = new HashMap<String, Class<? extends FPECipher>>();

	static
	{
		// FFX is package-private, so code outside this package can reach it only through this map.
		algMap.put("FFX", FFX.class);
	}

	public static FPECipher getInstance(String algorithm) throws VPException
	{
		// Lookup is by exact, case-sensitive name, such as "FFX".
		Class<? extends FPECipher> algClass = algMap.get(algorithm);
		if (algClass != null)
		{

			try
			{
				// Each call returns a new instance, which still needs init with a mode and key
				// before doFinal.
				return algClass.newInstance();
			}
			catch (InstantiationException e)
			{
				throw new VPException("Incorrectly defined algorithm " + algorithm, e);
			}
			catch (IllegalAccessException e)
			{
				throw new VPException("Incorrectly scoped algorithm " + algorithm, e);
			}
		}

		// Any name never registered ends here.
		throw new VPException("No such algorithm: " + algorithm);
	}

	/**
	 * Adds an FPECipher to the implementation map. Without this, the algorithm won't be available in the FPECipher or
	 * FPEContext layers.
	 * 
	 * @param algName
	 * @param cls
	 */
	public static void registerAlgorithm(String algName, Class<? extends FPECipher> cls)
	{
		// Registering a name again replaces the class stored earlier.
		algMap.put(algName, cls);
	}

}
