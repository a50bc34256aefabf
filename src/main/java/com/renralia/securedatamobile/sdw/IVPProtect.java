package com.renralia.securedatamobile.sdw;

/**
 * IVPProtect contains methods that protect data.
 * Using the provided methods, applications can protect card, string data.
 */
public interface IVPProtect {

    /**
     * 通过外部模式保护PAN,CVV数据。
     * Protects the given PAN and CVV by external mode protection and returns the
     * protected values asynchronously.
     *
     * @param PAN is the Primary Account Number of 13 to 19 digits
     * @param CVV is the Card Verification Value of 0, 3 or 4 digits
     * @param callback is the callback to provide protected data or errors to
     * @return callback data id.
     */
    int protectExternalModeWithPANandCVV( String PAN, String CVV, IVPCallback callback );

    /**
     * 通过嵌入模式保护PAN,CVV数据。
     * Protects the given PAN and CVV embedded mode and returns the
     * protected values asynchronously.
     *
     * @param PAN is the Primary Account Number of 13 to 19 digits
     * @param CVV is the Card Verification Value of 0, 3 or 4 digits
     * @param callback is the callback to provide protected data or errors to
     * @return callback data id.
     */
    int protectEmbeddedModeWithPANandCVV( String PAN, String CVV, IVPCallback callback );

    /**
     * 使用FFX加密和Base64编码产生一套可读的数据字符串。
     * Protects ASCII/UTF-8 data of at least two bytes in length. Uses FFX encryption
     * and Base64 encoding to produce result text data.
     *
     * @param string is the String to protect, 2 to 256 bytes in UTF-8
     * @param Tweak  is the String to use to further randomize the data
     * @param callback is the callback to provide protected data or errors to
     * @return callback data id.
     */
    int protectStringWithTweak( String string, String Tweak, IVPCallback callback );


    /**
     * Luhn算法外部验证PAN,若PAN数据的 Luhn checksum 是valid则返回true,否则返回false。
     * If the PAN has a valid Luhn checksum, returns true, otherwise false
     *
     * @param PAN is the Primary Account Number
     *
     * @return boolean
     */
    boolean isValidLuhnChecksumForPAN(String PAN);

    /**
     * 保存SDW setting
     * Keep the application Objects.
     */
    void keepSettings();

    /**
     * Discard any destroy any resources that might be backing the get/keep settings handlers.
     */
    void discardSettings();

    /**
     * @return the version of the library
     */
    String getVersion();

    /**
     * 设置SDW超时
     * Sets a timeout for any protection activity that could take longer than this time.
     *
     * @param timeOut is the time to wait before the request fails
     */
    void setTimeout( int timeOut );
}
