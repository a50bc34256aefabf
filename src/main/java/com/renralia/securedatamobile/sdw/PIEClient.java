package com.renralia.securedatamobile.sdw;

import com.renralia.fpe.FPEDomain;
import com.renralia.fpe.FPEValue;
import com.renralia.fpe.cipher.FPECipher;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * PIEClient is the workhorse of the library pertaining to local
 * processing of protection operations. It contains the methods
 * used to drive the protection operations on card and string
 * data respectively.
 */
public class PIEClient {

    /**
     * Serves only as the raw AES block function in cmac, which always passes exactly 16 bytes.
     */
    private static final String CIPHER_NAME = "AES/ECB/NoPadding";

    /*
     * Set mLeading = -1 for error check
     */
    private int mLeading = -1;
    private int mTrailing = -1;
    private int mPhase = -1;
    private long mKeyID = -1;
    private SecretKeySpec mPANKey = null;
    // This key is based on the PAN key, but will be different
    private SecretKeySpec mStringKey = null;

    public void setLeading(int d) { mLeading = d; }

    public void setTrailing(int d) { mTrailing = d; }

    public void setPhase(int p) { mPhase = p; }

    public void setKeyID(long id) { mKeyID = id; }

    public void setPANKey(SecretKeySpec k) { mPANKey = k; }

    public void setStringKey(SecretKeySpec k) { mStringKey = k; }

    public void setPIESettings( PIESettings settings ){
        mLeading = settings.getLeadingDigits();
        mTrailing = settings.getTrailingDigits();
        mPhase = settings.getPhase();
        mKeyID = settings.getKeyId();
        mPANKey = settings.getPANEncryptionKey();
        mStringKey = settings.getStringEncryptionKey();
    }

    public PANandCVV ProtectPANandCVV( String pan, String cvv, boolean external ) throws VPException {
        // cvv must not be null, since distill reads it. Leading plus trailing digits must leave
        // room for the skipped digit, or substring throws.
        int d;

        if (pan == null) {
            throw new VPException(VPException.CODE_PAN_NOT_SET,
                                  VPException.PAN_NOT_SET);
        }

        if (mLeading < 0) {
            throw new VPException( VPException.CODE_LEADING_NOT_SET, VPException.LEADING_NOT_SET );
        }
        if (mTrailing < 0) {
            throw new VPException( VPException.CODE_TRAILING_NOT_SET, VPException.TRAILING_NOT_SET );
        }
        if (mPANKey == null) {
            throw new VPException( VPException.CODE_KEY_NOT_SET, VPException.KEY_NOT_SET );
        }
        if (mKeyID < 0) {
            throw new VPException( VPException.CODE_KEYID_NOT_SET, VPException.KEYID_NOT_SET );
        }
        if (mPhase < 0) {
            throw new VPException( VPException.CODE_PHASE_NOT_SET, VPException.PHASE_NOT_SET );
        }

        PANandCVV ret = new PANandCVV();

        // Make sure we only have numbers
        String P = distill( pan );
        // Separators are dropped; a CVV of 0, 3 or 4 digits then passes the check below, 0 meaning
        // no CVV.
        String C = distill( cvv );

        // Validate length of PAN
        if ( P.length() < 13 || P.length() > 19 ) {
            throw new VPException( VPException.CODE_PAN_VALIDATION_ERROR,
                                   VPException.PAN_VALIDATION_ERROR );
        }

        // Validate length of CVV
        if ( C.length() > 4 || C.length() == 1 || C.length() == 2 ) {
            throw new VPException( VPException.CODE_CVV_VALIDATION_ERROR,
                                   VPException.CVV_VALIDATION_ERROR );
        }

        // The tweak is the leading and trailing digits; the middle skips
        // the first digit after the leading ones
        FPECipher ffx = FPECipher.getInstance( "FFX" );
        ffx.init( Cipher.ENCRYPT_MODE, mPANKey );

        // Example, 16-digit PAN with 6 leading and 4 trailing digits: T has 10 digits, R is
        // indices 7 to 11, and index 6 is left out.
        String T = P.substring(0, mLeading ) + P.substring( P.length() - mTrailing );
        String R =  P.substring(mLeading + 1, P.length() - mTrailing);
        // Original Luhn remainder; external mode reproduces it in the output, embedded mode
        // requires it to be 0.
        int H = luhn( P );

        FPEDomain dom;
        StringBuffer B;
        // External mode keeps the output as digits; Embedded mode
        // encodes it into Base62 characters.
        if ( external ) {
            // In external mode, encrypt the middle plus the CVV; the checksum
            // digit will be computed at the end.
            String S = R + C;
            dom = new FPEDomain( 10, S.length() );
            FPEValue U = ffx.doFinal( new FPEValue( dom, new BigInteger( S, 10 ) ),
                    T.getBytes() );
            if ( U == null ){
                throw new VPException(VPException.CODE_ENCRYPTION_ERROR, VPException.ENCRYPTION_ERROR);
            }
            // Extract and reformat
            B = new StringBuffer( U.getValue().toString( 10 ) );
            // BigInteger drops leading zeros; padding back keeps the CVV digits at the end, where
            // they are split off.
            while ( B.length() < S.length() ) { B.insert( 0, '0' ); }
            // The digit after the leading digits is 0 in External Mode
            String Y = P.substring(0, mLeading ) + '0' + B.substring(0, B.length() - C.length()) +
                    P.substring( P.length() - mTrailing );

            // Have the encrypted PAN and CVV, so fix PAN's checksum (and assign results)
            ret.setPAN( reformat( fixluhn( Y, mLeading, H ), pan ) );
            ret.setCVV( reformat(  B.substring( B.length() - C.length() ), cvv ) );

            // Tag the protected PAN and CVV
            ret.setIntegrity (integrity(ret.getPAN(), ret.getCVV()));

        } else { // Embedded mode
            // Validate the PAN checksum (can't embed the CVV if it's not valid).
            if ( H != 0 ) {
                throw new VPException( VPException.CODE_LUHN_VALIDATION_ERROR,
                                       VPException.LUHN_VALIDATION_ERROR );
            }

            // Number of Base62 characters in the output
            int m = 23 - mLeading - mTrailing;
            String S = R + C;

            // The number of padding digits is chosen so that the padded
            // decimal value still fits into m Base62 characters along with
            // the phase bit and the 32-bit key ID.
            //
            // The padding digits are all 1; the last one is
            // ('0' + 2 * C.length()), which records the CVV length.
            int n = (int) Math.floor((m * Math.log( 62.0 ) - 34.0 * Math.log( 2.0 ))/Math.log( 10.0 )) - S.length() - 1;

            // With m = 13, (13 ln 62 - 34 ln 2) / ln 10 is about 13.07, so 13 digits fit; a
            // 5-digit middle and 3-digit CVV give S of 8 and n = 4.
            StringBuffer pad = new StringBuffer("11111111111111111111111".substring(0, n));
            // The marker digit is 0, 6 or 8 for a CVV of 0, 3 or 4 digits.
            pad.append( (char)('0' + 2*C.length()) );
            S = pad.append( S ).toString();

            dom = new FPEDomain( 10, S.length() );
            FPEValue U = ffx.doFinal( new FPEValue( dom, new BigInteger( S, 10 ) ),
                                              T.getBytes() );
            if ( U == null ){
                throw new VPException(VPException.CODE_ENCRYPTION_ERROR, VPException.ENCRYPTION_ERROR);

            }
            B = new StringBuffer( U.getValue().toString( 10 ) );
            while ( B.length() < S.length() ) { B.insert( 0, '0' ); }

            // For m = 13 the seeded 14-digit value is below 2·10^13, so after the 33-bit shift it
            // stays below 10^13·2^34, within 62^13: these are the 34 bits counted in n.
            B.insert( 0, '1' ); // Add a seed to prevent the leading zeroes from being truncated

            // Now put in the phase bit and the Key ID
            BigInteger W = new BigInteger( B.toString(), 10 );
            W = W.shiftLeft( 1 );
            if ( mPhase > 0 ) { W = W.add( BigInteger.ONE ); }
            // W = seeded·2^33 + phase·2^32 + key ID, so the key ID must be below 2^32 to keep the
            // phase bit; any positive phase counts as 1.
            W = W.shiftLeft( 32 ); W = W.add( BigInteger.valueOf( mKeyID ) );

            StringBuffer X = new StringBuffer();
            for ( d = 0 ; d < m ; d++ ) {  // Base62 encode
                X.insert( 0, base62.charAt( W.mod( BigInteger.valueOf( 62 ) ).intValue() ) );
                W = W.divide( BigInteger.valueOf( 62 ) );
            }
            // Insert the resulting Base62 middle into the PAN.
            ret.setPAN( P.substring(0, mLeading ) +
                                X.substring( 0, m - 4 ) + P.substring( P.length() - mTrailing ));
            // The last four Base62 characters take the place of the CVV
            ret.setCVV( X.substring( m - 4 ) );

            ret.setIntegrity (integrity(ret.getPAN(), ret.getCVV()));
        }

        return ret;
    }

    /**
     * s must not be null and must encode to 2 to 256 UTF-8 bytes; a null Tweak acts as an empty
     * one. Only the string key, key ID and phase are checked here.
     */
    public String ProtectString( String s, String Tweak ) throws VPException {
        FPEDomain dom; byte[] U; byte[] T;

        if ( mStringKey == null ) {
            throw new VPException( VPException.CODE_KEY_NOT_SET, VPException.KEY_NOT_SET );
        }
        if ( mKeyID < 0 ) {
            throw new VPException( VPException.CODE_KEYID_NOT_SET, VPException.KEYID_NOT_SET );
        }
        if ( mPhase < 0 ) {
            throw new VPException( VPException.CODE_PHASE_NOT_SET, VPException.PHASE_NOT_SET );
        }

        byte[] P = null;
        try {
            P = s.getBytes("UTF-8");
            // Check the length of the string
            if ( P.length < 2 || P.length > 256 ) {
                throw new VPException( VPException.CODE_STRING_VALIDATION_ERROR, VPException.STRING_VALIDATION_ERROR );
            }
            // Parse the tweak into a byte array
            if ( Tweak == null ) {
                T = new byte[0];
            } else {
                T = Tweak.getBytes("UTF-8");
                // Check the length of the tweak
                if ( T.length > 256 ) {
                    throw new VPException( VPException.CODE_TWEAK_VALIDATION_ERROR, VPException.TWEAK_VALIDATION_ERROR );
                }
            }
        } catch ( UnsupportedEncodingException e1 ) {
            throw new VPException( VPException.CODE_PARSE_STRING_ERROR, VPException.PARSE_STRING_ERROR );
        }

        FPECipher ffx = FPECipher.getInstance( "FFX" );
        ffx.init( Cipher.ENCRYPT_MODE, mStringKey );

        dom = new FPEDomain( 256, P.length );
        FPEValue U1 = ffx.doFinal( new FPEValue( dom, new BigInteger( 1, P ) ), T );
        if ( U1 == null ){
            throw new VPException(VPException.CODE_ENCRYPTION_ERROR, VPException.ENCRYPTION_ERROR);
        }
        U = U1.getValue().toByteArray();
        // Strip the leading zero sign byte that toByteArray may add
        if ( U[0] == 0 ) {
            U = Arrays.copyOfRange(U, 1, U.length);
        }
        // Put back the leading zero bytes that toByteArray drops, so the output keeps the input's length
        if ( U.length < P.length ) {
            byte[] padded = new byte[P.length];
            System.arraycopy( U, 0, padded, P.length - U.length, U.length );
            U = padded;
        }
        return VoltageBase64.encode( U );
    }

    /**
     * 去除字符串中非数字的部分
     */
    public static String distill( String string ) {
        // Keeps only ASCII '0' to '9' in order; input without digits yields an empty string.
        StringBuffer b = new StringBuffer();

        for ( int i = 0; i < string.length(); ++i ) {
            char c = string.charAt(i);
            if ( (c >= '0') && (c <= '9') )  { b.append( c ); }
        }
        return b.toString();
    }

    /**
     * 重构字符串产生建立在原字符串架构基础上的新字符串
     */
     private String reformat( String based_on, String id_string ) {
        // Replaces each ASCII digit of id_string in turn with the next character of based_on,
        // keeping separators; once based_on runs out, remaining digits stay. Example: ("9876",
        // "12-34") gives "98-76".
        StringBuffer b = new StringBuffer();
        int j = 0;

        for ( int i = 0; i < id_string.length(); ++i ) {
            char c = id_string.charAt( i );
            if ( j < based_on.length() && (c >= '0') && (c <= '9') ) {
                b.append( based_on.charAt( j++ ) );
            } else {
                b.append( c );
            }
        }
        return b.toString();
    }

    /**
     * 计算Luhn校验和的余数,0表示校验通过
     */
    public static int luhn( String s ) {
        // The rightmost digit and every second one leftward count as is; the others are doubled,
        // minus 9 when above 9. Example: "79927398713" gives 0.
        int r = 0;
        for ( int n = s.length() - 1 ; n >= 0 ; n -= 2 ) {
            r += (s.charAt(n) - '0' );
        }
        for ( int n = s.length() - 2 ; n >= 0 ; n -= 2 ) {
            int d = 2 * ( s.charAt( n ) - '0' );
            if ( d < 10 ) {
                r += d;
            } else {
                r += d - 9;
            }
        }
        return r % 10;
    }

    /**
     * Returns p with the digit at index n set so that luhn of the result equals d. Assumes that
     * digit is '0', as the caller writes it; m is the excess to cancel modulo 10.
     */
    private String fixluhn( String p, int n, int d ) {
        int m = luhn( p );
        if ( m < d ) {
            m += 10 - d;
        } else {
            m -= d;
        }

        if ( m == 0 ) {
            return p;
        }

        // Set the digit at position n so that the checksum remainder becomes d;
        // digits at doubled positions need the inverse of the doubling map.
        if ( (p.length() - n) % 2 != 0) {
            // Undoubled position: digit 10 - m cancels the excess, e.g. m = 3 gives 7. Doubled
            // positions invert the doubling, e.g. m = 4 gives 3, which doubles to 6.
            m = 10 - m;
        } else if ( m % 2 == 0 ) {
            m = 5 - (m / 2);
        } else {
            m = ((9 - m) / 2) + 5;
        }
        StringBuffer ret = new StringBuffer( p );
        ret.setCharAt( n, (char) ('0' + m) );
        return ret.toString();
    }

    /**
     * Input is each value prefixed by a zero byte and its length's low byte; the tag is the first
     * 8 CMAC bytes as 16 lowercase hex characters.
     */
    private String integrity ( String encryptedPAN, String encryptedCVV ) throws VPException {
        SecretKeySpec integKey;

        // Each value is prefixed with its length as two bytes
        byte[] o = encryptedPAN.getBytes();
        byte[] p = encryptedCVV.getBytes();
        byte[] inputString = new byte[o.length + p.length + 4];

        inputString[0] = 0;
        inputString[1] = (byte)o.length;
        System.arraycopy( o, 0, inputString, 2, o.length);
        inputString[ o.length + 2 ] = 0;
        inputString[ o.length + 3 ] = (byte)(p.length);
        System.arraycopy( p, 0, inputString, o.length + 4, p.length);

        // getEncoded returns a copy, so flipping 0x01 leaves mPANKey intact; the string key flips
        // 0x02, keeping the keys distinct.
        byte[] keyBytes = mPANKey.getEncoded();
        keyBytes[keyBytes.length - 1] = (byte)(keyBytes[keyBytes.length - 1] ^ 0x01);
        integKey = new SecretKeySpec(keyBytes, "AES");
        byte[] tag = cmac( integKey, inputString );

        // Get 16 hex characters, i.e. the first eight bytes from the AES-CMAC
        return toHex(tag).substring(0, 16);
    }

    private static String base62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private boolean msbNotZero( byte b ) { return (b | 0x7F) != 0x7F; }

    /**
     * Shifts the 16-byte block left one bit, carrying each byte's top bit into the byte before it.
     */
    private void doLeftShift(byte[] ba ) {
        for ( int i = 0 ; i < 15 ; ++i ) {
            ba[i] = (byte)( ( ( ba[i] & 0x7F) << 1 ) | ( ( ba[i + 1] & 0x80) >>> 7 ) );
        }
        ba[15] = (byte)( ( ( (ba[15] & 0x7F) << 1 ) & 0X000000FF) );
    }

    private byte const_Rb = (byte) 0x87;

    /**
     * AES-CMAC: K starts as AES(key, 0), doubled once for a complete last block and twice for an
     * empty or partial one, which also gets the 0x80 pad bit.
     */
    public  byte[] cmac( Key key, byte[] in ) throws VPException {
        try {
            Cipher aes = Cipher.getInstance(CIPHER_NAME);
            aes.init( Cipher.ENCRYPT_MODE, key );
            byte[] X = new byte[16];
            // Make keys
            byte[] K = aes.doFinal( X );
            byte K0 = K[0];
            doLeftShift( K );
            if ( msbNotZero( K0 ) )  {
                K[15] ^= const_Rb;
            }

            int i;
            // Main loop
            for (i = 0 ; i < in.length ; ++i) {
                X[i & 0xf] ^= in[i];
                // The last block stays unencrypted here so the subkey can be XORed in first.
                if ( ( ( i + 1 ) & 0xF ) == 0 && ( i + 1 ) < in.length ) {
                    X = aes.doFinal( X );
                }
            }
            if ( ( i == 0 ) || ( ( i & 0xF ) != 0 ) ) {
                K0 = K[0];
                doLeftShift( K );
                if ( msbNotZero( K0 ) )  {
                    K[15] ^= const_Rb;
                }

                X[i & 0xf] ^= (byte) 0x80;
            }
            for ( i = 0 ; i < 16 ; ++i ) { X[i] ^= K[i]; }
            return aes.doFinal( X );
        } catch (NoSuchAlgorithmException e) {
            throw new VPException(VPException.CODE_CIPHER_INITIALIZATION_ERROR, VPException.CIPHER_INITIALIZATION_ERROR + CIPHER_NAME, e );
        } catch (NoSuchPaddingException e) {
            throw new VPException(VPException.CODE_CIPHER_WITH_PADDING_INITIALIZATION_ERROR, VPException.CIPHER_WITH_PADDING_INITIALIZATION_ERROR + CIPHER_NAME, e );
        } catch (InvalidKeyException e) {
            throw new VPException(VPException.CODE_INVALID_KEY_CMAC, VPException.INVALID_KEY_CMAC, e);
        } catch (IllegalBlockSizeException e) {
            throw new VPException(VPException.CODE_ILLEGAL_BLOCK_SIZE, VPException.ILLEGAL_BLOCK_SIZE, e);
        } catch (BadPaddingException e) {
            throw new VPException(VPException.CODE_BAD_PADDING, VPException.BAD_PADDING, e);
        }
    }

    final private static char[] hexArray = "0123456789abcdef".toCharArray();

    public String toHex(byte[] ba) {
        char[] hexChars = new char[ba.length * 2];
        for ( int i = 0 ; i < ba.length ; ++i ) {
            int v = ba[i] & 0xFF; // in Java the byte datatype is signed
            hexChars[i * 2] = hexArray[v >>> 4]; // unsigned right shift
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
