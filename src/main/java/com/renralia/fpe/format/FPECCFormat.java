package com.renralia.fpe.format;

import com.renralia.fpe.FPEDomain;
import com.renralia.fpe.FPEValue;

import java.math.BigInteger;
import java.util.logging.Logger;

/**
 * This is a basic, stock implementation of the FPEFormat interface. It
 * currently supports (and is builtin to support) credit card formats, but
 * should work for virtually any numeric-only domain. This particular
 * implementation has supporting code for CCs, particularly acceleration of
 * handling those domains.
 * 
 */
public class FPECCFormat implements FPEFormat
{

	/**
	 * The first six and last four digits stay in clear and form the tweak; only the digits between
	 * them are enciphered.
	 */
	private int m_leading = 6;
	private int m_trailing = 4;

	private static final Logger LOG = Logger.getLogger(FPECCFormat.class.getName());

	public FPECCFormat()
	{

	}

	public void setLeading(int leading)
	{
		m_leading = leading;
	}

	public void setTrailing(int trailing)
	{
		m_trailing = trailing;
	}

	@Override
	public String distill(String input)
	{

		StringBuffer distilled = new StringBuffer();
		char c;
		for (int i = 0; i < input.length(); i++)
		{
			c = input.charAt(i);
			// Only ASCII digits count; separators and any other character are dropped here and put
			// back by reformat.
			if (c >= '0' && c <= '9')
				distilled.append(c);
		}

		return distilled.toString();

	}

	@Override
	public byte[] getTweak(String input)
	{
		// tweak is the leading digits followed by the trailing digits
		byte[] tweak = new byte[m_leading + m_trailing];
		int i;
		for (i = 0; i < m_leading; i++)
			tweak[i] = (byte) input.charAt(i);

		for (i = 0; i < m_trailing; i++)
			tweak[m_leading + i] = (byte) input.charAt(input.length() - m_trailing + i);

		return tweak;
	}

	@Override
	public FPEValue pack(String distilled)
	{
		// Example: 16 digits leave 6 middle digits, packed as one radix-10 value; leading zeros
		// are kept by the digit count, not the number.
		int len = distilled.length() - m_leading - m_trailing;
		BigInteger v = BigInteger.ZERO;
		BigInteger ten = BigInteger.valueOf(10);
		char c;
		for (int i = 0; i < len; i++)
		{
			c = distilled.charAt(m_leading + i);
			v = v.multiply(ten);
			v = v.add(BigInteger.valueOf(c - '0'));
		}
		return new FPEValue(new FPEDomain(10, len), v);
	}

	@Override
	public String unpack(String originalDistilled, FPEValue val)
	{
		StringBuffer ret = new StringBuffer();
		BigInteger v = val.getValue();
		BigInteger ten = BigInteger.valueOf(10);
		int n = originalDistilled.length() - m_leading - m_trailing;
		// Writes exactly n digits, zero-padded on the left, so the middle keeps its width.
		for (int i = 0; i < n; i++)
		{
			int d = v.mod(ten).intValue();
			ret.insert(0, d);
			v = v.divide(ten);
		}
		ret.insert(0, originalDistilled.substring(0, m_leading));
		ret.append(originalDistilled.substring(n + m_leading));
		return ret.toString();
	}

	@Override
	public String reformat(String originalInput, String unpacked)
	{
		StringBuffer result = new StringBuffer();
		int j = 0;
		for (int i = 0; i < originalInput.length(); i++)
		{
			char c = originalInput.charAt(i);
			// Each digit position in the original takes the next unpacked digit, so both must hold
			// the same number of digits.
			if (c >= '0' && c <= '9')
				result.append(unpacked.charAt(j++));
			else
				result.append(c);
		}

		return result.toString();
	}

	/**
	 * this is a simple test client for FPECCFormat. It is maintained as an example.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{

		FPEFormat fmt = new FPECCFormat();

		String distilled = fmt.distill("1111-2222-3333-4444");
		LOG.info("distilled: " + distilled);

	}

}
