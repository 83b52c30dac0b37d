package com.dordavia.sling.exceptions;

/**
 * A failure to encrypt or decrypt a setting or a bot script.
 */
public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }
}
