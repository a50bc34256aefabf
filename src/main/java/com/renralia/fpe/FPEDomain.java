package com.renralia.fpe;

import java.math.BigInteger;

/**
 * Defines the 'domain' for FPEValues. The domain acts as the bucket for numbers; larger domains can represent numerically larger numbers within them. All numbers between 0 and the size
 * of the domain - 1 are legal values; negative numbers, and numbers outside this range are not legal (and FPE operations on them will yield undefined results). The radix indicates the
 * number base; the digit count is the maximum number of digits allowed using the indicated radix (if using a radix of 10, values from 0-99 are legal, so the max size supported is 2).
 * 
 */
public class FPEDomain
{

	private int m_radix;
	private int m_digits;

	/**
	 * For example radix 10 with 16 digits covers the values 0 through 10^16 - 1.
	 */
	public FPEDomain(int radix, int digits)
	{
		m_radix = radix;
		m_digits = digits;
	}

	public FPEDomain(BigInteger sz)
	{
		m_radix = -1;
		m_digits = -1;
	}

	public int getRadix()
	{
		return m_radix;
	}

	public int getDigitCount()
	{
		return m_digits;
	}

	@Override
	public boolean equals(Object obj)
	{
		// A domain with radix -1 never compares equal to anything, itself included; only radix and
		// digit domains can match.
		if (obj instanceof FPEDomain && m_radix != -1 && ((FPEDomain) obj).getRadix() == m_radix && ((FPEDomain) obj).getDigitCount() == m_digits)
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		return m_radix + ": " + m_digits;
	}

}
