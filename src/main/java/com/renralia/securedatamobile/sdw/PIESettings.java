package com.renralia.securedatamobile.sdw;

import javax.crypto.spec.SecretKeySpec;

/**
 * PIESettings stores the PIE settings for use by the library.
 */
public class PIESettings {

    /**
     * -1 and null mark a setting as unset; PIEClient throws the matching *_NOT_SET exception for
     * them.
     */
    int    leadingDigits      = -1;
    int    trailingDigits     = -1;
    int    phase              = -1;
    SecretKeySpec PANEncryptionKey  = null;
    SecretKeySpec StringEncryptionKey = null;
    long   keyId              = -1;
    int    status             = -1;

    VPException exception = null;


    public int getLeadingDigits() {
        return leadingDigits;
    }

    public void setLeadingDigits( int leadingDigits ){
        this.leadingDigits = leadingDigits;
    }


    public int getTrailingDigits() {
        return trailingDigits;
    }


    public void setTrailingDigits( int trailingDigits ){
        this.trailingDigits = trailingDigits;
    }


    public int getPhase() {
        return phase;
    }


    public void setPhase( int phase ) {
        this.phase = phase;
    }


    public void setPANKey() {
    }


    public SecretKeySpec getPANEncryptionKey() {
        return PANEncryptionKey;
    }


    /**
     * Derives both keys from one byte array: the string key is the same bytes with 0x02 flipped in
     * the last byte of a copy, so the caller's array and PANEncryptionKey keep the unflipped
     * bytes. An empty array makes SecretKeySpec throw IllegalArgumentException.
     */
    public void setEncryptionKey( byte[] encryptionKey ) {
        PANEncryptionKey = new SecretKeySpec( encryptionKey, "AES" );

        // Now do the string key
        byte ba[] = encryptionKey.clone();
        ba[ba.length - 1] = (byte)(ba[ba.length - 1] ^ 0x02);
        StringEncryptionKey = new SecretKeySpec( ba, "AES" );
    }


    public SecretKeySpec getStringEncryptionKey() {
        return StringEncryptionKey;
    }


    public void setStringEncryptionKey( SecretKeySpec encryptionKey ) {
        this.StringEncryptionKey = encryptionKey;
    }


    public long getKeyId() {
        return keyId;
    }


    public void setKeyId( long keyId ) {
        this.keyId = keyId;
    }

    public void setException( VPException e ) {
        exception = e;
    }

    public VPException getException() {
        return exception;
    }
}
