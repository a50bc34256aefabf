/*
 * Encodes bytes into a URL-safe 64-character alphabet with no padding: each 3 input bytes give 4
 * characters, a 2-byte tail gives 3 and a 1-byte tail gives 2.
 */
package com.renralia.securedatamobile.sdw;

class VoltageBase64
{
	private static final String _chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /**
     * Java bytes are signed, so -1 becomes 255 here; otherwise the shifts below would give
     * negative indexes.
     */
    private static int unsigned(byte b)
    {
        return b >= 0 ? b : 256 + b;
    }

    public static String encode(byte[] bytes)
    {
        int current;
        int value;

        StringBuilder result = new StringBuilder();
        int i;
        for (i = 0; i < bytes.length; i++)
        {
        	current = unsigned(bytes[i]);
        	result.append(_chars.charAt(current >> 2));
        	value = (current & 3) << 4;

            i++;
            if (i < bytes.length)
            {
            	current = unsigned(bytes[i]);
            	value |= current >> 4;
            }
            
            result.append(_chars.charAt(value));
            // Stops after two characters when one byte remains, e.g. {0xFF} gives index 63 then
            // (3<<4)=48, i.e. "_w".
            if (i >= bytes.length) break;
            value = (current & 0xF) << 2;

            i++;
            if (i < bytes.length)
            {
                current = unsigned(bytes[i]);
                value |= current >> 6;
            }
            
            result.append(_chars.charAt(value));
            if (i >= bytes.length) break;
            result.append(_chars.charAt(current & 0x3F));
        }

        return result.toString();
    }
}
