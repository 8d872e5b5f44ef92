package com.sytenex.ztnr.interfaces;

/**
 * Turns the plain stream token into the text appended to the stream URL.
 */
public interface Encrypt {

    /**
     * Encrypts the plain text with the given key. The result must be safe to append to a URL path.
     */
    String encrypt(String plainText, String key) throws Exception;
}
