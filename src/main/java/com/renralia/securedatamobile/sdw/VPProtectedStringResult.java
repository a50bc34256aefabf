/*
 * Carries the ciphertext of a protected string together with the key ID and phase of the settings
 * used, so the receiver can tell which key produced it.
 */
package com.renralia.securedatamobile.sdw;

public class VPProtectedStringResult extends VPProtectedResult
{
	protected long keyId;
	private int phase;
	private String ciphertext;
	private String keyIDHex;
	
	public long getKeyID()
	{
		return keyId;
	}

	/**
	 * Keeps keyIDHex in step with keyId; until this is called keyIDHex stays null.
	 */
	protected void setKeyID(long key)
	{
		keyId = key;
		keyIDHex = Long.toHexString(keyId);
	}
	
	public String getKeyIdAsHexString()
	{
		return keyIDHex;
	}

	public int getPhase()
	{
		return phase;
	}

	protected void setPhase(int p)
	{
		phase = p;
	}

	public String getCiphertext()
	{
		return ciphertext;
	}

	protected void setCiphertext(String s)
	{
		ciphertext = s;
	}

	/**
	 * Prints no PAN or CVV; the first KEY ID line is built from keyId on each call, so before
	 * setKeyID it shows 0 while the cached hex line shows null.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("KEY ID: ").append(Long.toHexString(keyId)).append("\n");
		sb.append("KEY ID HEX: ").append(keyIDHex).append("\n");
		sb.append("Phase: ").append(phase).append("\n");
		sb.append("Ciphertext: ").append(ciphertext).append("\n");
		return sb.toString();
	}
}
