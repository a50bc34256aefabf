/*
 * Extends the card result with the key ID and phase that came with the encryption settings, so the
 * receiver knows which key and phase produced the protected PAN and CVV.
 */
package com.renralia.securedatamobile.sdw;

public class VPProtectedCardExternalResult extends VPProtectedCardEmbeddedResult
{
	private long keyId;
	private int phase;
	private String keyIDHex;
	
	public long getKeyID()
	{
		return keyId;
	}

	public String getKeyIdAsHexString()
	{
		return keyIDHex;
	}

	/**
	 * Caches the hex form once, e.g. 255 gives "ff" (lowercase, no leading zeros); negative IDs
	 * print as their unsigned two's complement value.
	 */
	protected void setKeyID(long key)
	{
		keyId = key;
		keyIDHex = Long.toHexString(keyId);
	}

	public int getPhase()
	{
		return phase;
	}

	protected void setPhase(int p)
	{
		phase = p;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("KEY ID: ").append(Long.toHexString(keyId)).append("\n");
		sb.append("KEY ID HEX: ").append(keyIDHex).append("\n");
		sb.append("Phase: ").append(phase).append("\n");
		return sb.toString();
	}
}
