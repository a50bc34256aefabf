/*
 * Holds the protected PAN, CVV and integrity strings of a card result; the setters are protected,
 * so only code in this package or a subclass fills them, and toString prints one label:value line
 * per field.
 */
package com.renralia.securedatamobile.sdw;

public class VPProtectedCardEmbeddedResult extends VPProtectedResult
{
	protected String PAN;
	protected String CVV;
	private String Integrity;
	
	public String getPAN()
	{
		return PAN;
	}
	
	protected void setPAN(String pAN)
	{
		PAN = pAN;
	}

	public String getCVV()
	{
		return CVV;
	}

	protected void setCVV(String cVV)
	{
		CVV = cVV;
	}

	public String getIntegrity()
	{
		return Integrity;
	}

	protected void setIntegrity(String integrity)
	{
		Integrity = integrity;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("PAN:").append(PAN).append("\n");
		sb.append("CVV:").append(CVV).append("\n");
		sb.append("Integrity:").append(Integrity).append("\n");
		return sb.toString();
	}
}
