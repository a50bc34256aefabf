package com.renralia.securedatamobile.sdw;

/**
 * PANandCVV class holds the results of protection of card data.
 * Methods in this class will assist you in obtaining the results.
 */
public class PANandCVV {

    /**
     * Init with null; set to a 19-character string in embedded mode, or laid out like the caller's
     * PAN in external mode.
     */
    private String PAN;
    // Init with null, and update with protected CVV
    private String CVV;
    // Init with null, and update with the integrity tag
    private String Integrity;

    private String EncryptedString;


    /**
     * return the encrypted PAN.
     */
    public String getPAN() {
        return PAN;
    }

    /**
     * set protected PAN value.
     * @param pAN
     */
    public void setPAN(String pAN) {
        PAN = pAN;
    }

    /**
     * return the encrypted CVV.
     */
    public String getCVV(){
        return CVV;
    }

    /**
     * Holds as many digits as the input CVV in external mode, possibly none, and four Base62
     * characters in embedded mode.
     */
    public void setCVV(String cVV) {
        CVV = cVV;
    }

    /**
     * return the integrity token the protect operation produced
     * @return a hex tag over the protected PAN and CVV
     */
    public String getIntegrity() {
        return Integrity;
    }

    /**
     * set the integrity "token" for included PAN and CVV data.
     * @param integrity
     */
    public void setIntegrity(String integrity){
        Integrity = integrity;
    }

}
