package com.renralia.securedatamobile.sdw;

/**
 * IVPCallback is the interface that the user should implement in his
 * classes which request protect operations. The return methods notify the
 * user of success or failure in case of protect.
 */
public interface IVPCallback {

    /**
     * This notifies the application user of the successful completion of protecting
     * card data. It is passed the actual protected data.
     */
    void protectCardUsingEmbeddedModeSucceeded(VPProtectedCardEmbeddedResult protectCardResult, int callbackData);

    /**
     * This notifies the application user of the successful completion of protecting
     * card data. It is passed the actual protected data.
     */
    void protectCardUsingExternalModeSucceeded(VPProtectedCardExternalResult protectCardResult, int callbackData);

    /**
     * This notifies the application user of the successful completion of protecting
     * string data. It is passed the actual protected result.
     */
    void protectStringSucceeded(VPProtectedStringResult result, int callbackData);

    /**
     * This notifies the application user of the failure to successfully protect data.
     * It is passed the raised exception.
     */
    void protectFailed(VPException e, int callbackData);

}
