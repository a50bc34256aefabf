/*
 * Pairs a BigInteger with the FPEDomain it belongs to; two values are equal only when both their
 * domains and their numbers match.
 */
package com.renralia.fpe;

import java.math.BigInteger;

/**
 * A value within an FPEDomain.
 * 
 */
public class FPEValue
{

	private FPEDomain m_domain;
	private BigInteger m_value;

	public FPEValue(FPEDomain dom, BigInteger val)
	{
		m_value = val;
		m_domain = dom;
	}

	public FPEDomain getDomain()
	{
		return m_domain;
	}

	public BigInteger getValue()
	{
		return m_value;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Goes through FPEDomain.equals, which returns false for a domain built with radix -1.
		if (obj instanceof FPEValue && ((FPEValue) obj).getDomain().equals(m_domain) && ((FPEValue) obj).getValue().equals(m_value))
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		return m_domain.toString() + ": " + m_value.toString();
	}
}
