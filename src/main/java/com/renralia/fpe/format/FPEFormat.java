package com.renralia.fpe.format;

import com.renralia.fpe.FPEValue;

/**
 * The format is a utility class capable of turning strings into FPEValues in their domain, based on a defined set of rules, such as details about the domain's radix or other particulars. It
 * should be able to pull FPEValues out of strings, and plug them back in. The strings to be plugged back in must have been emitted from the same FPEFormat; any details that can't be
 * resolved from string-to-set, and back, must be accessible from the source string.
 * 
 */
public interface FPEFormat
{

	/**
	 * Removes all non-significant elements from the input and returns what is left.
	 * 
	 * @param input
	 * @return
	 */
	public String distill(String input);

	/**
	 * Given an incoming distilled string, extract and emit the tweak data.
	 * 
	 * @param distilled
	 * @return
	 */
	public byte[] getTweak(String distilled);

	/**
	 * Given a distilled value, pack it into an FPEValue of the proper domain.
	 * 
	 * @param distilled
	 * @return
	 */
	public FPEValue pack(String distilled);

	/**
	 * Given the original distilled value, and the new FPEValue, put the number back into the format.
	 * 
	 * @param originalDistilled
	 * @param val
	 * @return
	 */
	public String unpack(String originalDistilled, FPEValue val);

	/**
	 * Given the original input (undistilled), and the input distilled (but unpacked back to the original format), return the reformatted string.
	 * 
	 * @param originalInput
	 * @param unpacked
	 * @return
	 */
	public String reformat(String originalInput, String unpacked);

}
